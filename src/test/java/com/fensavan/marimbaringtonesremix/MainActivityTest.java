/*
 * A Robolectric test that starts the app through the launch intent its manifest declares, then
 * checks the three rows of its main list and what each row click starts.
 */
package com.fensavan.marimbaringtonesremix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	/** Starts the app as the launcher would and prints the rows that it shows (the README's start). */
	@Test
	@SuppressWarnings("unchecked")
	public void launcherListsTheThreeEntriesAndEachRowStartsItsTarget() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		// The launcher class is read from the package manager, so the test follows whichever
		// activity the manifest marks as the launcher.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

		// The list is the first child of the activity's content view.
		ListView list = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(3, list.getAdapter().getCount());
		for (int i = 0; i < list.getAdapter().getCount(); i++)
		{
			TextView row = (TextView) list.getAdapter().getView(i, null, list);
			System.out.println("row " + (i + 1) + ": " + row.getText());
		}
		assertEquals("Marimba Ringtones", list.getAdapter().getItem(0));
		assertEquals("About", list.getAdapter().getItem(1));
		assertEquals("Rate This App", list.getAdapter().getItem(2));

		// The rating row has no screen class, so its started intent is checked by its store link
		// instead.
		String[] targets = {
				app.getPackageName() + ".Audio421950",
				app.getPackageName() + ".Html106506",
				null
		};
		for (int i = 0; i < 3; i++)
		{
			// Clicks position i with a null view and id i, then takes the intent that the click
			// started.
			list.performItemClick(null, i, i);
			Intent started = shadowOf(activity).getNextStartedActivity();
			if (targets[i] != null)
			{
				assertEquals(targets[i], started.getComponent().getClassName());
			}
			else
			{
				assertEquals("market://details?id=com.fensavan.marimbaringtonesremix", started.getDataString());
			}
		}
	}
}
