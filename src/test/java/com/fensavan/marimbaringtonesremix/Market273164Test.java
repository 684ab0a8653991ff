/*
 * Robolectric tests of the rating entry, checking which store link Market273164 opens, plus the
 * app id parsing in LinkUtils.
 */
package com.fensavan.marimbaringtonesremix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class Market273164Test
{
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Build.MANUFACTURER is static, so its value is kept when the test instance is made and
	 * restored after each test.
	 */
	private final String manufacturer = Build.MANUFACTURER;

	@After
	public void restoreManufacturer()
	{
		ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", manufacturer);
	}

	private String runAndGetOpenedLink()
	{
		new Market273164().runIntent(app);
		return shadowOf(app).getNextStartedActivity().getDataString();
	}

	@Test
	public void opensTheMarketLink()
	{
		assertEquals("market://details?id=com.fensavan.marimbaringtonesremix", runAndGetOpenedLink());
	}

	@Test
	public void fallsBackToTheWebLinkWhenNoStoreAppIsThere()
	{
		// With activity checking on, only the web store link resolves, to the browser added here,
		// so the market link fails and the web link opens.
		shadowOf(app).checkActivities(true);
		String web = "http://play.google.com/store/apps/details?id=com.fensavan.marimbaringtonesremix";
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new android.content.pm.ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "browser.Main";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);

		assertEquals(web, runAndGetOpenedLink());
	}

	@Test
	public void opensTheAmazonLinkOnAFireDevice()
	{
		// An "Amazon" manufacturer switches the link to the amzn scheme.
		ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Amazon");
		assertEquals("amzn://apps/com.fensavan.marimbaringtonesremix", runAndGetOpenedLink());
	}

	@Test
	public void extractAppIdFindsTheIdOrGivesEmpty()
	{
		// extractAppId returns the id parameter's value and stops at the next parameter; with no
		// id it gives an empty string.
		assertEquals("com.example.app", LinkUtils.extractAppId("details?id=com.example.app&hl=en"));
		assertEquals("", LinkUtils.extractAppId("developer?name=Someone"));
	}
}
