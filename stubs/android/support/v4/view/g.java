// Stand-in for a support-library helper that the code names by its shrunk name; the real class
// can't be had. It hands on to the platform's MenuItem.
package android.support.v4.view;

import android.view.MenuItem;

public final class g
{
	private g()
	{
	}

	/** Ends the item's busy look: its icon is shown again. */
	public static MenuItem a(MenuItem item)
	{
		return item.setActionView(null);
	}

	/** Gives the item its busy look: a spinning progress bar in place of its icon. */
	public static MenuItem b(MenuItem item)
	{
		return item.setActionView(com.fensavan.marimbaringtonesremix.R.layout.menu_item_progress);
	}
}
