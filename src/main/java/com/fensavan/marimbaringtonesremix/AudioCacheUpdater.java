/*
 * Handles only SET_DOWNLOADED intents. It takes the cache map registered under the file name; if
 * none is registered, it loads the map from the app's file, or starts an empty one when that file
 * does not exist. It then marks KEY as downloaded at PATH's file name and writes the map back.
 */
package com.fensavan.marimbaringtonesremix;

import android.content.Intent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED records KEY as downloaded at PATH in the cache file AUDIO_CACHE_FILENAME and saves
 * that file. Broadcasts SAVED, ERROR or CANCELLED, with KEY and PATH.
 */
public class AudioCacheUpdater extends AudioCacheWorker
{
	static final String ACTION_SET_DOWNLOADED = "com.fensavan.marimbaringtonesremix.AudioCacheUpdater.action.SET_DOWNLOADED";

	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater", true);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Intents with any other action are dropped without a broadcast.
		if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction()))
		{
			return;
		}
		String filename = intent.getStringExtra("com.fensavan.marimbaringtonesremix.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.fensavan.marimbaringtonesremix.extra.KEY");
		String path = intent.getStringExtra("com.fensavan.marimbaringtonesremix.extra.PATH");
		try
		{
			AudioCacheMap map = AudioCacheService.getCache(filename);
			if (map == null)
			{
				try
				{
					map = AudioCacheMap.load(this, filename);
				}
				catch (FileNotFoundException e)
				{
					map = new AudioCacheMap(null);
				}
			}
			// Cancellation is checked after loading and before any change, so a cancelled worker
			// leaves the map and the file untouched.
			if (cancelled)
			{
				broadcast(message("CANCELLED", intent));
				return;
			}
			// Only the file's name is stored, and getPath rebuilds the full path under the cache
			// folder. setFilename deletes an older download that was kept under a different name.
			map.setFilename(key, new File(path).getName());
			map.setCached(key, true);
			map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
			// A map that was loaded or created here is saved but is not registered with the
			// service.
			map.save(this, filename);
			broadcast(message("SAVED", intent));
		}
		catch (IOException e)
		{
			broadcastError(intent, e.toString());
		}
	}
}
