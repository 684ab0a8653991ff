package com.fensavan.marimbaringtonesremix;

/**
 * What the track info dialog shows of a track's tag.
 */
public class TrackInfo
{
	final String artist;
	final String album;
	final String year;

	TrackInfo(String artist, String album, String year)
	{
		this.artist = artist;
		this.album = album;
		this.year = year;
	}
}
