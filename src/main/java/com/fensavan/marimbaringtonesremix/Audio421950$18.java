package com.fensavan.marimbaringtonesremix;

import android.widget.Toast;

final class Audio421950$18 implements Runnable
{
	final Audio421950 outer;

	Audio421950$18(Audio421950 paramAudio421950)
	{
		outer = paramAudio421950;
	}

	@Override
    public final void run()
	{
		outer.removeDialog(3);
		// The value 1 is Toast.LENGTH_LONG. Dialog 3 is dismissed before the toast appears.
		Toast.makeText(outer, com.fensavan.marimbaringtonesremix.R.string.unable_to_get_track_info, 1).show();
	}
}
