package com.fensavan.marimbaringtonesremix;

import android.net.Uri;
import android.telephony.PhoneNumberUtils;

/**
 * Tests and display forms of the URIs that pages link to.
 */
public final class UriUtils
{
	/** Longest text that trimForDisplay keeps. */
	private static final int MAX_DISPLAY_LENGTH = 100;

	private UriUtils()
	{
	}

	/** An app link, andromo://ClassName, opens one of the app's screens. */
	static boolean isAppLink(Uri uri)
	{
		return "andromo".equals(uri.getScheme());
	}

	/** Content that the WebView shows itself: the app's files and content providers. */
	static boolean isLocalContent(Uri uri)
	{
		return "file".equals(uri.getScheme()) || "content".equals(uri.getScheme());
	}

	/** The number of a tel: URI without its separators, such as spaces, dashes and brackets. */
	static Uri normalizePhoneUri(Uri uri)
	{
		return Uri.fromParts("tel", PhoneNumberUtils.stripSeparators(uri.getSchemeSpecificPart()), null);
	}

	static String toDisplayString(Uri uri)
	{
		return Uri.decode(uri.toString());
	}

	static String trimForDisplay(String text)
	{
		return (text.length() <= MAX_DISPLAY_LENGTH) ? text : text.substring(0, MAX_DISPLAY_LENGTH - 3) + "...";
	}
}
