package com.fensavan.marimbaringtonesremix;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

/**
 * Opens links in other apps: store links, app links and external URLs.
 */
public final class LinkUtils
{
	/**
	 * The store link of a build made for a custom store, with {appId} standing for the app id.
	 * Empty in a build for the usual stores.
	 */
	static final String CUSTOM_STORE_URI = "";

	private LinkUtils()
	{
	}

	/** A build runs as an Amazon build on Amazon's own (Fire) devices. */
	static boolean isAmazonBuild()
	{
		return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
	}

	static boolean isCustomStoreBuild()
	{
		return CUSTOM_STORE_URI.length() > 0;
	}

	static String getCustomStoreUri(Context context, String subLink)
	{
		String appId = extractAppId(subLink);
		return appId.length() > 0 ? CUSTOM_STORE_URI.replace("{appId}", appId) : null;
	}

	/**
	 * The value of the id parameter of a store sublink such as "details?id=com.example.app",
	 * or "" when it has none.
	 */
	static String extractAppId(String subLink)
	{
		int start = subLink.indexOf("?id=");
		if (start < 0)
		{
			start = subLink.indexOf("&id=");
		}
		if (start < 0)
		{
			return "";
		}
		start += 4;
		int end = subLink.indexOf('&', start);
		return (end < 0) ? subLink.substring(start) : subLink.substring(start, end);
	}

	/**
	 * Opens link, or fallbackLink when no app takes link; a toast when neither opens.
	 */
	static void openMarketLink(Context context, String link, String fallbackLink)
	{
		try
		{
			openExternalUrl(context, link);
		}
		catch (ActivityNotFoundException e)
		{
			try
			{
				openExternalUrl(context, fallbackLink);
			}
			catch (ActivityNotFoundException e2)
			{
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/** Opens url in another app; throws ActivityNotFoundException when no app takes it. */
	static void openExternalUrl(Context context, String url)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
