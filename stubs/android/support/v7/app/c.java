// Stand-in for the support library's alert dialog, which the code names by its shrunk name; the
// real class can't be had. Its builder hands on to the platform's AlertDialog.Builder.
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class c
{
	public static class a
	{
		private final AlertDialog.Builder builder;

		public a(Context context)
		{
			builder = new AlertDialog.Builder(context);
		}

		/** The message. */
		public a b(CharSequence message)
		{
			builder.setMessage(message);
			return this;
		}

		/** The positive (OK) button. */
		public a a(DialogInterface.OnClickListener listener)
		{
			builder.setPositiveButton(android.R.string.ok, listener);
			return this;
		}

		/** The negative (Cancel) button. */
		public a b(DialogInterface.OnClickListener listener)
		{
			builder.setNegativeButton(android.R.string.cancel, listener);
			return this;
		}

		public a a(DialogInterface.OnCancelListener listener)
		{
			builder.setOnCancelListener(listener);
			return this;
		}

		/** Creates the dialog. */
		public AlertDialog a()
		{
			return builder.create();
		}
	}
}
