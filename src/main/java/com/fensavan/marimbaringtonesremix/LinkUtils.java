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

	/**
	 * Opens the screen of an app link, andromo://ClassName, with the link's path, if any, as the
	 * screen's NAVIGATION_PAGE. False when the app has no such screen.
	 */
	static boolean openAppUri(Context context, Uri uri)
	{
		Intent intent = new Intent().setClassName(context, context.getPackageName() + "." + uri.getHost());
		if (context.getPackageManager().resolveActivity(intent, 0) == null)
		{
			return false;
		}
		String page = uri.getPath();
		if (page != null && page.length() > 0)
		{
			intent.putExtra(context.getPackageName() + ".NAVIGATION_PAGE", page);
		}
		context.startActivity(intent);
		return true;
	}

	/**
	 * The SENDTO intent of an sms: or smsto: URI, such as sms:+15555550100?body=Hello, with the
	 * message body, if any, as its sms_body.
	 */
	static Intent createMessageIntent(Uri uri, String scheme)
	{
		String part = uri.getSchemeSpecificPart();
		int query = part.indexOf('?');
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(scheme + ":" + ((query < 0) ? part : part.substring(0, query))));
		if (query >= 0)
		{
			String body = Uri.parse(part.substring(query)).getQueryParameter("body");
			if (body != null)
			{
				intent.putExtra("sms_body", body);
			}
		}
		return intent;
	}

	/** Opens url in another app; throws ActivityNotFoundException when no app takes it. */
	static void openExternalUrl(Context context, String url)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
