package com.fensavan.marimbaringtonesremix;

/**
 * Hears of the info of a track, or of null when it has none.
 */
public interface TrackInfoListener
{
	void onTrackInfo(TrackInfo track);
}
