package com.fensavan.marimbaringtonesremix;

/**
 * The attributes of the app's own views.
 */
public final class ViewResources
{
	private ViewResources()
	{
	}

	public static final class Styleable
	{
		/** adjust, heightRatio, referenceView, widthRatio, in that order. */
		public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

		private Styleable()
		{
		}
	}
}
