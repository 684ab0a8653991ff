// Stand-in for the ad service's state: there is no ad network here.
package com.fensavan.marimbaringtonesremix;

import android.app.Activity;

final class AdStateResolver
{
	/** No ads: the state of a screen without them. */
	static final int NO_ADS = 0;

	private AdStateResolver()
	{
	}

	static int resolve(Activity activity)
	{
		return NO_ADS;
	}
}
