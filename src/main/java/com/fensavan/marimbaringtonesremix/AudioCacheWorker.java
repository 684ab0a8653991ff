package com.fensavan.marimbaringtonesremix;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * A worker of AudioCacheService: it handles its start intents one at a time and tells the service
 * of each result with a local broadcast, named "com.fensavan.marimbaringtonesremix.NAME.broadcast.
 * EVENT", that carries the extras of the start intent.
 */
abstract class AudioCacheWorker extends IntentService
{
	/** The id of the notification of a worker that runs in the foreground. */
	private static final int NOTIFICATION_ID = 2;

	private final String broadcastPrefix;
	private final boolean foreground;
	/** Set once the worker is stopped; work that sees it ends cancelled. */
	volatile boolean cancelled;

	/**
	 * @param foreground true for a worker that is started with startForegroundService: it calls
	 * startForeground on the "audio_cache" channel.
	 */
	AudioCacheWorker(String name, boolean foreground)
	{
		super(name);
		this.broadcastPrefix = "com.fensavan.marimbaringtonesremix." + name + ".broadcast.";
		this.foreground = foreground;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		if (foreground)
		{
			startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
					.setContentTitle(getString(R.string.app_name))
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.build());
		}
	}

	@Override
	public void onDestroy()
	{
		cancelled = true;
		super.onDestroy();
	}

	/** The broadcast of event, with the extras of startIntent. */
	final Intent message(String event, Intent startIntent)
	{
		return new Intent(broadcastPrefix + event).addCategory(Intent.CATEGORY_DEFAULT).putExtras(startIntent);
	}

	final void broadcast(Intent message)
	{
		LocalBroadcastManager.getInstance(this).sendBroadcast(message);
	}

	/** Broadcasts ERROR, with the extras of startIntent and errorMessage. */
	final void broadcastError(Intent startIntent, String errorMessage)
	{
		broadcast(message("ERROR", startIntent).putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, errorMessage));
	}
}
