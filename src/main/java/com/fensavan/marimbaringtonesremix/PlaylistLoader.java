package com.fensavan.marimbaringtonesremix;

/**
 * Keeps the cache states of a playlist's tracks.
 */
public interface PlaylistLoader
{
	/** Hears of each change of a track's cache state. */
	interface StatusListener
	{
		void onStatusChanged(String filename, CacheItem.CacheState state);
	}
}
