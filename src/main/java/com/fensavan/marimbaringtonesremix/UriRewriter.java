package com.fensavan.marimbaringtonesremix;

import android.net.Uri;

/**
 * Rewrites the URIs of a page's links before they are handed to other apps. This build rewrites
 * none: each URI is handed on as the page gives it.
 */
public final class UriRewriter
{
	private UriRewriter()
	{
	}

	static Uri rewriteUri(Uri uri, int rule)
	{
		return uri;
	}

	static Uri toExternalUri(Uri uri)
	{
		return uri;
	}
}
