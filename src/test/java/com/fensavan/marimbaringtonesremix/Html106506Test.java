/*
 * Robolectric tests of the Html106506 web screen. JUnit creates a new instance for each test, so
 * every test gets a freshly set-up activity, WebView and WebViewClient. Tests call the client, the
 * chrome client, the download listener, the menu and the key handler directly. They then inspect
 * the started intents, the toasts and the WebView shadow's counters.
 */
package com.fensavan.marimbaringtonesremix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Html106506Test
{
	private Html106506 activity = Robolectric.buildActivity(Html106506.class).setup().get();
	private WebView webView = activity.findViewById(R.id.webView1);
	private WebViewClient client = shadowOf(webView).getWebViewClient();

	private Intent open(String url)
	{
		// open requires the client to take the URL over and returns the activity it started, or
		// null when none was started.
		assertTrue(client.shouldOverrideUrlLoading(webView, url));
		return shadowOf(activity).getNextStartedActivity();
	}

	private static void assertIntent(String action, String data, Intent intent)
	{
		assertEquals(action, intent.getAction());
		assertEquals(data, intent.getDataString());
	}

	private void takeOnlyWebLinks() throws Exception
	{
		// With activity checking on, starting an intent nothing resolves fails. The only handler
		// added is a browser for VIEW intents with http data and the default category.
		shadowOf(activity.getApplication()).checkActivities(true);
		ComponentName browser = new ComponentName("browser", "browser.Main");
		IntentFilter webLinks = new IntentFilter(Intent.ACTION_VIEW);
		webLinks.addCategory(Intent.CATEGORY_DEFAULT);
		webLinks.addDataScheme("http");
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, webLinks);
	}

	@Test
	public void loadsTheBundledPageOrTheNavigationPage()
	{
		assertEquals("file:///android_asset/Html106506/index.html", shadowOf(webView).getLastLoadedUrl());
		assertEquals("About", activity.getTitle());
		// The ParentChecker call must accept this activity for "material".
		assertTrue(new AndromoActivity.ParentChecker().isReachable(activity, "material"));

		// The page extra is appended to the screen's asset folder, so "/page2.html" loads
		// ".../Html106506/page2.html".
		Intent intent = new Intent().putExtra("com.fensavan.marimbaringtonesremix.NAVIGATION_PAGE", "/page2.html");
		Html106506 second = Robolectric.buildActivity(Html106506.class, intent).setup().get();
		assertEquals("file:///android_asset/Html106506/page2.html",
				shadowOf((WebView) second.findViewById(R.id.webView1)).getLastLoadedUrl());
	}

	@Test
	public void eachLinkKindStartsItsIntent()
	{
		// Spaces and dashes are dropped and the plus sign is encoded, so "tel:+1 555-555-0100"
		// becomes "tel:%2B15555550100" with ACTION_DIAL.
		assertIntent(Intent.ACTION_DIAL, "tel:%2B15555550100", open("tel:+1 555-555-0100"));
		// The query is cut from the sms data and its decoded body, "Hello there", travels as the
		// sms_body extra.
		Intent sms = open("sms:+15555550100?body=Hello%20there");
		assertIntent(Intent.ACTION_SENDTO, "sms:+15555550100", sms);
		assertEquals("Hello there", sms.getStringExtra("sms_body"));
		assertIntent(Intent.ACTION_SENDTO, "smsto:+15555550100", open("smsto:+15555550100"));
		assertIntent(Intent.ACTION_VIEW, "mailto:a@example.com", open("mailto:a@example.com"));
		assertIntent(Intent.ACTION_VIEW, "geo:0,0?q=Marimba", open("geo:0,0?q=Marimba"));
		assertIntent(Intent.ACTION_VIEW, "market://details?id=x", open("market://details?id=x"));
		assertIntent(Intent.ACTION_VIEW, "vnd.youtube:abc", open("vnd.youtube:abc"));

		// about:blank replays the last special link
		assertIntent(Intent.ACTION_VIEW, "vnd.youtube:abc", open("about:blank"));
		// other links load in the WebView
		assertFalse(client.shouldOverrideUrlLoading(webView, "file:///android_asset/Html106506/page2.html"));
		assertTrue(client.shouldOverrideUrlLoading(webView, "about:blank"));
		assertEquals("file:///android_asset/Html106506/page2.html", shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void linksThatNoAppTakesShowTheirToast()
	{
		// No activity handles any of these links, so each open starts nothing and shows the toast
		// for its scheme; the link is used as the assertion message to name a failing case.
		shadowOf(activity.getApplication()).checkActivities(true);
		String[][] cases = {
				{"tel:5550100", "No dialer is available."},
				{"sms:5550100", "No app was found to open this link."},
				{"mailto:a@example.com", "No email app is set up."},
				{"geo:0,0", "No app was found to open this map location."},
				{"market://details?id=x", "No app was found to open this store link."},
				{"vnd.youtube:abc", "No app was found to open this link."},
		};
		for (String[] c : cases)
		{
			assertNull(open(c[0]));
			assertEquals(c[0], c[1], ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void appLinksOpenTheAppsScreens()
	{
		// The host names the app screen to start and the path becomes its page extra.
		Intent screen = open("andromo://Html106506/page2.html");
		assertEquals(Html106506.class.getName(), screen.getComponent().getClassName());
		assertEquals("/page2.html", screen.getStringExtra("com.fensavan.marimbaringtonesremix.NAVIGATION_PAGE"));

		// An unknown screen starts nothing and shows a toast naming the link.
		assertNull(open("andromo://NoSuchScreen"));
		assertEquals("Failed to open andromo://NoSuchScreen", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void refreshReloadsAndShowsBusyWhileAPageLoads()
	{
		// Runs pending main-thread work before the refresh item is clicked.
		shadowOf(activity.getMainLooper()).idle();
		assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
		assertEquals(1, shadowOf(webView).getReloadInvocations());

		// While a page loads, the refresh item shows a ProgressBar as its action view; when
		// loading finishes, the action view is cleared to null.
		client.onPageStarted(webView, "file:///android_asset/Html106506/page2.html", null);
		assertTrue(activity.refreshItem.getActionView() instanceof ProgressBar);
		client.onPageFinished(webView, "file:///android_asset/Html106506/page2.html");
		assertNull(activity.refreshItem.getActionView());
	}

	@Test
	public void backWalksWebHistoryFirst()
	{
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		shadowOf(webView).setCanGoBack(true);
		// Back is consumed and steps the WebView back once; without history, goBack is not called
		// again, so the count stays at 1.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals(1, shadowOf(webView).getGoBackInvocations());

		shadowOf(webView).setCanGoBack(false);
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals(1, shadowOf(webView).getGoBackInvocations());
	}

	@Test
	public void downloadsOpenAViewerElseTheBrowser() throws Exception
	{
		String url = "http://example.com/a.mp3";
		// Without activity checking the typed viewer intent starts; once only the http browser
		// exists, the typed intent cannot resolve, and the screen falls back to a plain VIEW of
		// the URL with no type.
		shadowOf(webView).getDownloadListener().onDownloadStart(url, "", "", "audio/mpeg", 10);
		Intent viewer = shadowOf(activity).getNextStartedActivity();
		assertEquals("audio/mpeg", viewer.getType());
		assertEquals(url, viewer.getDataString());

		takeOnlyWebLinks();
		shadowOf(webView).getDownloadListener().onDownloadStart(url, "", "", "audio/mpeg", 10);
		Intent browser = shadowOf(activity.getApplication()).getNextStartedActivity();
		assertIntent(Intent.ACTION_VIEW, url, browser);
		assertNull(browser.getType());
	}

	@Test
	public void locationIsDeniedOrAnsweredByThePermissionResult()
	{
		final List<Boolean> answers = new ArrayList<>();
		android.webkit.GeolocationPermissions.Callback callback = (origin, allow, retain) -> answers.add(allow);
		// With location disabled, the prompt is answered false at once.
		shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://a", callback);
		assertEquals(List.of(false), answers);

		// Once enabled, the prompt waits for the permission result; request code 1 with both
		// permissions granted answers true, and the callback is held for that one answer only.
		ReflectionHelpers.setField(activity, "geolocationEnabled", true);
		shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://a", callback);
		assertEquals(1, answers.size());
		int granted = PackageManager.PERMISSION_GRANTED;
		activity.onRequestPermissionsResult(1, new String[2], new int[] {granted, granted});
		assertEquals(List.of(false, true), answers);
		// the answered callback is not called again
		activity.onRequestPermissionsResult(1, new String[2], new int[] {granted, granted});
		assertEquals(2, answers.size());
	}
}
