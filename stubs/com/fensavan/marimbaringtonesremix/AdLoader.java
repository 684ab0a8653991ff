// Stand-in for the ad loader: there is no ad network here, so it shows no ad.
package com.fensavan.marimbaringtonesremix;

import android.app.Activity;
import android.widget.LinearLayout;

final class AdLoader
{
	private AdLoader()
	{
	}

	static void loadAds(Activity activity, LinearLayout adLayout, AdSettings.AdPosition position)
	{
	}
}
