/*
 * Shows an HTML page in a WebView, loaded from a bundled asset or a string resource, and sends
 * links whose scheme belongs to another app out through intents instead of loading them.
 * AppWebViewClient decides, URL by URL, whether the WebView loads an address or an intent is
 * started. It records the last handled address in lastUrl so that an about:blank navigation can be
 * replayed. It also toggles pageLoading, which startRefreshAnimation and onCreateOptionsMenu use
 * to put a progress view on the refresh menu item. AppChromeClient answers geolocation prompts,
 * parking the callback in pendingGeoCallback and pendingGeoOrigin until a dialog or
 * onRequestPermissionsResult completes it.
 */
package com.fensavan.marimbaringtonesremix;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Html106506 extends AndromoActivity
{
	WebView webView;
	MenuItem refreshItem;

	/**
	 * -1 marks the ad state as not yet resolved; onCreate resolves it only while it still holds
	 * -1.
	 */
	int adState = -1;

	private int unusedState = -1;
	/**
	 * Static, so one checker is shared by every instance of this activity.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}
	@Override
	public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Html106506_activity_title);
    }
	@Override
	protected boolean isDetailActivity()
	{
        return false;
    }
	@Override
	protected boolean isToolbarEnabled()
	{
        return true;
    }
	@Override
	protected String getActivityTypeForAnalytics()
	{
        return "HTML Archive";		
	}
	@Override
	protected boolean getHandleCustomWindowColor() 
	{
		return false;
    }
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.webview_main);
    }
    private final class AppWebViewClient extends WebViewClient
	{
        /**
         * Starts empty and is overwritten by almost every branch of handleUrl; the about:blank
         * branch reads it back to decide what to replay.
         */
        String lastUrl = "";

		@Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			// The flag is set before the animation call because the menu may not exist yet, in
			// which case onCreateOptionsMenu starts the spinner later from this flag.
			pageLoading = true;
			startRefreshAnimation();
        }
        @Override
        public void onPageFinished(WebView view, String url)
		{
			pageLoading = false;
			if (refreshItem != null)
			{
				// Clearing the action view puts the plain refresh icon back in place of the
				// progress layout.
				MenuItemCompat.setActionView(refreshItem, null);
            }

			// Flushes cookies once a page has finished loading; needs the instance created in
			// onCreate.
			CookieSyncManager.getInstance().sync();
        }
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url)
		{
			return super.shouldInterceptRequest(view, url);
		}
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// Returning true cancels the navigation, so a null or empty URL loads nothing.
			if (url == null || url.equals(""))
			{
                lastUrl = url;
                return true;
			}
			Uri	uri = Uri.parse(url);
			return handleUrl(view, uri);
		}
		/**
		 * Newer platforms call this request-based variant; it and the string variant both funnel
		 * into handleUrl, so both behave the same.
		 */
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
		{
			Uri	uri = request.getUrl();
			return handleUrl(view, uri);
		}
		@Override
		public void onLoadResource(WebView view, String url)
		{
		}
		@Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
		}
		/**
		 * Stores the URI in lastUrl before trying, so it is recorded even when no app can take it.
		 * Any exception shows the given message, or nothing when the id is 0, and yields false.
		 * handleUrl ignores this result and still consumes the link.
		 */
		private boolean startActionIntent(String action, Uri uri, int errorStringId)
		{
			lastUrl = uri.toString();
			try
			{
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			}
			catch (Exception e)
			{
				if (errorStringId != 0)
				{
					Toast.makeText(getApplicationContext(), errorStringId, Toast.LENGTH_SHORT).show();
				}

				return false;
			}
		}
		/**
		 * Like startActionIntent, but LinkUtils builds the intent from the URI and its scheme, and
		 * a failure always shows the generic no-app message.
		 */
		private boolean startIntentForUri(Uri uri, String scheme)
		{
			lastUrl = uri.toString();
			try
			{
                Intent intent = LinkUtils.createMessageIntent(uri, scheme);
				startActivity(intent);
				return true;
			}
			catch (Exception e)
			{
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
            }
		}
		/**
		 * Returns true when the navigation is consumed and the WebView must not load it, false to
		 * let the WebView load it. Checks run in a fixed order: app links first, then the special
		 * schemes, then the external-link policy. For example, "mailto:x@y" is rewritten and
		 * opened with ACTION_VIEW, and true is returned.
		 */
		private boolean handleUrl(WebView view, Uri uri)
		{
			String scheme = uri.getScheme();
			String url = uri.toString();

			// App links are tested before any scheme, so they win even if their scheme matches a
			// case below; a failed open only shows a toast and is still consumed.
			if (UriUtils.isAppLink(uri))
			{
				if (!LinkUtils.openAppUri(Html106506.this, uri))
				{
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				}

				lastUrl = uri.toString();
				return true;
			}
			if ("tel".equals(scheme))
			{
				// ACTION_DIAL only opens the dialer with the number filled in; it does not place
				// the call.
				startActionIntent(Intent.ACTION_DIAL, UriRewriter.rewriteUri(UriUtils.normalizePhoneUri(uri), 5432), R.string.dialer_not_available);
				return true;
			}
			// In external link mode SMS links skip this branch and fall through to the
			// external-link handling below.
			if (!externalLinkMode && ("sms".equals(scheme) || "smsto".equals(scheme)))
			{
				startIntentForUri(UriRewriter.rewriteUri(uri, 5432), scheme);
				return true;
			}
			if ("mailto".equals(scheme))
			{
				startActionIntent(Intent.ACTION_VIEW, UriRewriter.rewriteUri(uri, 5418), R.string.no_email_clients_configured);
				return true;
			}
			if ("geo".equals(scheme))
			{
				startActionIntent(Intent.ACTION_VIEW, UriRewriter.rewriteUri(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}
			if ("market".equals(scheme))
			{
				startActionIntent(Intent.ACTION_VIEW, UriRewriter.rewriteUri(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}
			if ("vnd.youtube".equals(scheme))
			{
				startActionIntent(Intent.ACTION_VIEW, UriRewriter.rewriteUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
            }
            // In this mode anything that is not local content is opened outside the app, and the
            // WebView never loads it.
            if (externalLinkMode)
            {
                String externalUrl = null;
                Uri externalUri = null;
                try
				{
					// Local content is the one case that stays in the WebView in this mode.
					if (UriUtils.isLocalContent(uri))
					{
						lastUrl = url;
						return false;
					}
					externalUri = UriRewriter.toExternalUri(uri);
                    externalUrl = externalUri.toString();

                    // The inner catch handles only a missing app; any other exception, including
                    // one from the rewrite above, reaches the outer catch.
                    try
					{
                        LinkUtils.openExternalUrl(view.getContext(), externalUrl);
					}
					catch (ActivityNotFoundException anfe)
					{
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
                    lastUrl = externalUrl;
					return true;
				}
                catch (Exception e)
				{
					// Picks the address for the error toast: the original URI if it is local, the
					// rewritten external URI if it was computed, otherwise the original.
					if (UriUtils.isLocalContent(uri))
					{
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.trimForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
						lastUrl = url;
					}
                    else if (externalUri != null)
					{
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(externalUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = externalUrl;
					}
					else
					{
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
						lastUrl = url;
					}

					// The link is consumed even when opening failed, so the WebView does not try
					// to load it.
					return true;
				}
			}
			else
			{
				// This asset directory URL is always handed back to the WebView to load.
				if ("file:///android_asset/webkit/".equals(url))
				{
					return false;
				}

				// Back on about:blank: re-handle the previous special-scheme link,
				// otherwise reload the previous page.
				if ("about:blank".equalsIgnoreCase(url))
				{
					// Example: after a tap on a "geo:" link, lastUrl holds it, so an about:blank
					// navigation launches the map intent again; if lastUrl holds an ordinary web
					// page, that page is reloaded instead.
					Uri src = Uri.parse(lastUrl);
					boolean shouldHandle = false;
					if (src != null)
					{
						String srcScheme = src.getScheme();
						if ("andromo".equals(srcScheme) ||
								"tel".equals(srcScheme) ||
								"mailto".equals(srcScheme) ||
								"geo".equals(srcScheme) ||
								"market".equals(srcScheme) ||
								"vnd.youtube".equals(srcScheme) ||
								"sms".equals(srcScheme) ||
								"smsto".equals(srcScheme))
						{
							shouldHandle = true;
						}
					}
					if (shouldHandle)
					{
						handleUrl(view, src);
					}
					else
					{
						view.loadUrl(lastUrl);
					}
					return true;
				}
			}

            // Ordinary addresses reach this point, are recorded, and load in the WebView.
            lastUrl = url;
			return false;
        }
    }

    private final class AppChromeClient extends WebChromeClient
	{
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
						   long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
		{
			// Grants twice the page's estimate, e.g. a 5 MB estimate receives a 10 MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
		{
			// With geolocation disabled the origin is denied at once, and the false retain flag
			// means the page is asked about again on its next request.
			if (!geolocationEnabled)
			{
				callback.invoke(origin, false, false);
				return;
			}

			// Both fine and coarse location must already be granted to allow the origin without
			// asking.
			if ((ContextCompat.checkSelfPermission(Html106506.this, Manifest.permission.ACCESS_FINE_LOCATION) ==
					PackageManager.PERMISSION_GRANTED) &&
					(ContextCompat.checkSelfPermission(Html106506.this, Manifest.permission.ACCESS_COARSE_LOCATION) ==
							PackageManager.PERMISSION_GRANTED))
			{
				callback.invoke(origin, true, false);
				return;
			}

			// Stored before any dialog or request so the dialog listeners and
			// onRequestPermissionsResult can answer the page later.
			pendingGeoCallback = callback;
			pendingGeoOrigin = origin;

			// The platform reports a rationale is due after an earlier refusal; the explanation
			// dialog is then shown before asking again.
			if (ActivityCompat.shouldShowRequestPermissionRationale(Html106506.this,
					Manifest.permission.ACCESS_FINE_LOCATION) ||
					ActivityCompat.shouldShowRequestPermissionRationale(Html106506.this,
						Manifest.permission.ACCESS_COARSE_LOCATION))
			{
				String message = getString(R.string.location_permission_request);

				final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// Request code 1 is the one onRequestPermissionsResult matches to
								// answer the pending callback.
								ActivityCompat.requestPermissions(Html106506.this, locationPermissions, 1);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
								break;
						}
					}
				};

				// Dismissing the dialog with back or an outside tap denies the origin, the same as
				// the negative button.
				final DialogInterface.OnCancelListener cancelListener= new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
					}
				};

				AlertDialog.Builder alertBuilder = new AlertDialog.Builder(Html106506.this);
				alertBuilder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener);
				alertBuilder.create().show();
			}
			else
			{
				ActivityCompat.requestPermissions(Html106506.this, locationPermissions, 1);
			}
		}
    }

	private boolean externalLinkMode = false;
	private boolean pageLoading = false;
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;

	/**
	 * Both permissions are always requested together, and both must be granted for the origin to
	 * be allowed.
	 */
	private static String locationPermissions[] = {
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION
	};

	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
				// The result is true only if the array is non-empty and every entry is granted:
				// [GRANTED, DENIED] gives false. The pending pair is then cleared so a later
				// result cannot answer the same page twice.
				if ((pendingGeoCallback != null) && (pendingGeoOrigin != null))
				{
					// An empty result means the request was cancelled
					boolean result = grantResults.length > 0;
					for (int grantResult : grantResults)
					{
						if (grantResult != PackageManager.PERMISSION_GRANTED)
						{
							result = false;
							break;
						}
					}

					pendingGeoCallback.invoke(pendingGeoOrigin, result, false);
					pendingGeoCallback = null;
					pendingGeoOrigin = null;
					break;
				}
				// With no pending callback, code 1 is passed to the superclass like any other
				// code.
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
	}

    @SuppressLint("SetJavaScriptEnabled")
	@Override
    public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (adState == -1)	{
			adState = AdStateResolver.resolve(this);
		}

		setToolbarTitle(R.string.Html106506_activity_title);

		// The cookie sync instance must exist before onPageFinished, onPause and onResume call
		// getInstance.
		CookieSyncManager.createInstance(this);
		webView = findViewById(R.id.webView1);
		webView.setWebChromeClient(new AppChromeClient());
		// WebView geolocation is switched on only when the activity flag allows it; otherwise the
		// chrome client denies prompts itself.
		if (geolocationEnabled)
		{
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new AppWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			// Lollipop and later need mixed content and third-party cookies enabled explicitly for
			// embedded pages that use them.
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
		{
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		// One flag drives pinch zoom and overview and wide-viewport layout, while the on-screen
		// zoom buttons stay hidden.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// A download is offered to any app that views its MIME type; if none exists, the URL is
		// opened externally instead.
		webView.setDownloadListener(new DownloadListener()
		{
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long size)
			{
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try
				{
					startActivity(intent);
				}
				catch (ActivityNotFoundException e)
				{
					LinkUtils.openExternalUrl(webView.getContext(), url);
				}
			}
		});

		String content = "";
        Intent launchingIntent = getIntent();
        if (launchingIntent != null)
		{
            // getStringExtra returns null when the extra is absent; the check below treats that
            // like an empty string.
            content = launchingIntent.getStringExtra("com.fensavan.marimbaringtonesremix.NAVIGATION_PAGE");
        }

        if ((content != null) && (!content.equals("")))
		{
			String filePath = "file:///android_asset/Html106506" + content;
			webView.loadUrl(filePath);
		}
		else if (savedInstanceState != null)
		{
			webView.restoreState(savedInstanceState);
		}
		else
		{
			webView.loadUrl(getString(R.string.Html106506_webview_content));
		}

        LinearLayout	contentAdLayout	= findViewById(R.id.contentAdLayout);

		AdLoader.loadAds(this, contentAdLayout, AdSettings.AdPosition.CONTENT);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Saves the WebView history so restoreState in onCreate can rebuild it when no navigation
		// extra is given.
		webView.saveState(outState);
	}

	/**
	 * Swaps the refresh icon for a progress layout; it does nothing before the menu has been
	 * inflated.
	 */
	protected final void startRefreshAnimation()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.setActionView(refreshItem, R.layout.menu_item_progress);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back first walks the WebView history; only with no history left does the default
		// handling run.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			if (webView.canGoBack())
			{
				webView.goBack();
                return true;
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}
	@Override
	protected void onStop()
	{
		super.onStop();
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		// Kept so the page callbacks can swap its action view; a page already loading gets the
		// spinner at once.
		refreshItem = menu.findItem(R.id.refresh);
		if (pageLoading)
		{
			startRefreshAnimation();
        }

 		return super.onCreateOptionsMenu(menu);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		switch (item.getItemId())
		{
		case R.id.refresh:
			if (webView != null)
			{
				webView.reload();
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	@Override
	protected void onPause()
	{
		super.onPause();
		// Pauses the WebView together with the activity, and cookie syncing stops until onResume
		// starts it again.
		callWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
	}
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
	@Override
	protected void onResume()
	{
		super.onResume();
        callWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		// Loads content ads into the same layout as onCreate once the delayed load fires.
		LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
		AdLoader.loadAds(this, contentAdLayout, AdSettings.AdPosition.CONTENT);
	}

	/**
	 * Looks up a public no-argument WebView method by name and invokes it; lookup failures and
	 * exceptions thrown by the method are all swallowed, so an absent method is simply skipped.
	 */
	private void callWebViewMethod(String methodName)
	{
		if (webView != null)
		{
			try
			{
				Method method = WebView.class.getMethod(methodName);
				method.invoke(webView);
			}
			catch (NoSuchMethodException ignored)
			{
			}
			catch (IllegalAccessException ignored)
			{
			}
			catch (InvocationTargetException ite)
			{
				/* No handling */
			}
		}
	}
}
