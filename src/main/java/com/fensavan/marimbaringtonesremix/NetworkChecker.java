package com.fensavan.marimbaringtonesremix;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device is online.
 */
public final class NetworkChecker
{
	private static Context context;

	private NetworkChecker()
	{
	}

	/** Hands the checker the Context that it asks ConnectivityManager through. */
	static void init(Context context)
	{
		NetworkChecker.context = context.getApplicationContext();
	}

	static boolean isConnected()
	{
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = manager.getActiveNetworkInfo();
		return network != null && network.isConnected();
	}
}
