package com.fensavan.marimbaringtonesremix;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the AudioCacheMap registered under FILENAME to the app's file of that name. Broadcasts
 * SAVED or ERROR.
 */
public class AudioCacheSaver extends AudioCacheWorker
{
	public AudioCacheSaver()
	{
		super("AudioCacheSaver", true);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
		{
			return;
		}
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		AudioCacheMap map = AudioCacheService.getCache(filename);
		try
		{
			if (map == null)
			{
				throw new IOException("No cache is registered under " + filename);
			}
			map.save(this, filename);
			broadcast(message("SAVED", intent));
		}
		catch (IOException e)
		{
			broadcastError(intent, e.toString());
		}
	}
}
