package com.fensavan.marimbaringtonesremix;

/**
 * The cache entry of a track: its file name in the cache folder, whether the file is downloaded,
 * its state and its download progress.
 */
public class CacheItem
{
	enum CacheState
	{
		READY,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		CANCELLED,
		ERROR
	}

	volatile String filename = "";
	volatile boolean cached;
	volatile CacheState state = CacheState.READY;
	volatile int progress;

	/** A new entry: no file, not cached, READY. */
	static CacheItem empty()
	{
		return new CacheItem();
	}
}
