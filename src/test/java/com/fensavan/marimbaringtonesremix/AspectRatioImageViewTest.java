/*
 * Robolectric tests of how AspectRatioImageView measures itself. The view shows a GradientDrawable
 * with a set size, so the drawable's width and height give the ratio to keep. Some tests also give
 * ratio attributes that point at a 400x400 ancestor whose id is audioRoot.
 */
package com.fensavan.marimbaringtonesremix;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest
{
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	/** Measures a view with the given attributes and a drawable of the given size; gives width x height. */
	private String measure(String adjust, String ratio, int drawableWidth, int drawableHeight, int widthSpec, int heightSpec)
	{
		// The adjust attribute is always set. The width ratio, height ratio and reference view are
		// added only when a ratio is given, and both ratios then take the same value.
		Robolectric.AttributeSetBuilder attributes = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, adjust);
		if (ratio != null)
		{
			attributes.addAttribute(R.attr.widthRatio, ratio).addAttribute(R.attr.heightRatio, ratio)
					.addAttribute(R.attr.referenceView, "@id/audioRoot");
		}
		AspectRatioImageView view = new AspectRatioImageView(activity, attributes.build());
		GradientDrawable drawable = new GradientDrawable();
		drawable.setSize(drawableWidth, drawableHeight);
		view.setImageDrawable(drawable);

		FrameLayout reference = new FrameLayout(activity);
		reference.setId(R.id.audioRoot);
		reference.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
		FrameLayout parent = new FrameLayout(activity);
		// The view sits two levels below the reference: reference, then parent, then view. The
		// reference therefore has to be found as an ancestor, not as the direct parent.
		reference.addView(parent);
		parent.addView(view);
		view.measure(widthSpec, heightSpec);
		return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
	}

	private static int atMost(int size)
	{
		return MeasureSpec.makeMeasureSpec(size, MeasureSpec.AT_MOST);
	}

	private static int exactly(int size)
	{
		return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
	}

	@Test
	public void keepsTheDrawablesRatio()
	{
		// The 100x50 drawable is 2:1. A width of 300 gives a height of 150, which fits under 200.
		// In the other two cases, 100:80 with an exact width of 200, or an exact height of 160,
		// gives 200x160.
		assertEquals("300x150", measure("width|height", null, 100, 50, atMost(300), atMost(200)));
		assertEquals("200x160", measure("width", null, 100, 80, exactly(200), atMost(1000)));
		assertEquals("200x160", measure("height", null, 100, 80, atMost(1000), exactly(160)));
	}

	@Test
	public void staysWithinTheReferenceAncestorsSizeTimesTheRatios()
	{
		// Without a ratio, the 1000x1000 bound would give 1000x500. A ratio of 0.5 on the 400-wide
		// reference caps the width at 200, and the 2:1 drawable then makes the height 100.
		assertEquals("200x100", measure("width|height", "0.5", 100, 50, atMost(1000), atMost(1000)));
	}

	@Test
	public void inAWindowWithoutTheReferenceAncestorItMeasuresAsUsual()
	{
		AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "width|height")
				.addAttribute(R.attr.widthRatio, "0.5").addAttribute(R.attr.referenceView, "@id/audioRoot").build());
		GradientDrawable drawable = new GradientDrawable();
		drawable.setSize(100, 50);
		view.setImageDrawable(drawable);
		// Set directly as the content, the view has no audioRoot ancestor, so it measures to
		// 300x150, just as it would with no ratio.
		activity.setContentView(view);
		view.measure(atMost(300), atMost(200));
		assertEquals("300x150", view.getMeasuredWidth() + "x" + view.getMeasuredHeight());
	}
}
