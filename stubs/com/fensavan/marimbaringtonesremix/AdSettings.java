// Stand-in for the ad settings: there is no ad network here.
package com.fensavan.marimbaringtonesremix;

final class AdSettings
{
	enum AdPosition
	{
		CONTENT
	}

	private AdSettings()
	{
	}
}
