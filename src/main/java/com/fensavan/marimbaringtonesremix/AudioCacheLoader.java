package com.fensavan.marimbaringtonesremix;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's file FILENAME into an AudioCacheMap and registers it under that name with
 * AudioCacheService. Broadcasts LOADED, FILE_NOT_FOUND, ERROR or CANCELLED, each with the extras
 * of its start intent (MERGE_AND_DELETE among them).
 */
public class AudioCacheLoader extends AudioCacheWorker
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader", false);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
		{
			return;
		}
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		try
		{
			AudioCacheMap map = AudioCacheMap.load(this, filename);
			if (cancelled)
			{
				broadcast(message("CANCELLED", intent));
				return;
			}
			AudioCacheService.registerCache(filename, map);
			broadcast(message("LOADED", intent));
		}
		catch (FileNotFoundException e)
		{
			broadcast(message("FILE_NOT_FOUND", intent));
		}
		catch (IOException e)
		{
			broadcastError(intent, e.toString());
		}
	}
}
