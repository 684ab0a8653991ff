package com.fensavan.marimbaringtonesremix;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

/**
 * Base of the app's screens. Its action bar is the toolbar: it shows the screen's title and, when
 * the screen's parent is one of the app's screens, Up to that parent.
 */
public abstract class AndromoActivity extends Activity
{
	/**
	 * Tells whether a screen's parent, named by getParentClassNamesArray(), is a screen of this app.
	 */
	public static class ParentChecker
	{
		public boolean isReachable(AndromoActivity activity, String style)
		{
			return getParentIntent(activity) != null;
		}

		static Intent getParentIntent(AndromoActivity activity)
		{
			String[] names = activity.getParentClassNamesArray();
			if (names == null)
			{
				return null;
			}
			for (String name : names)
			{
				Intent intent = new Intent().setClassName(activity, name);
				if (activity.getPackageManager().resolveActivity(intent, 0) != null)
				{
					return intent;
				}
			}
			return null;
		}
	}

	protected abstract boolean isParentReachable();

	public abstract String[] getParentClassNamesArray();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean getHandleCustomWindowColor();

	/** Sets the screen's layout. */
	protected abstract void setContentView();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView();

		ActionBar actionBar = getActionBar();
		if (actionBar != null)
		{
			if (isToolbarEnabled())
			{
				actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
			}
			else
			{
				actionBar.hide();
			}
		}
	}

	protected void setToolbarTitle(int titleResId)
	{
		setTitle(titleResId);
	}

	/** Called by the ads once the screen is ready for them; there is no ad network here. */
	public void onDelayedAdLoad()
	{
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home && isParentReachable())
		{
			Intent parent = ParentChecker.getParentIntent(this);
			parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(parent);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
