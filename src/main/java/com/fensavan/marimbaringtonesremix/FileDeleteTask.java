package com.fensavan.marimbaringtonesremix;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread, then tells its callback, on the main thread, whether it did.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
	interface Callback
	{
		void onResult(boolean success);
	}

	private final Callback callback;

	FileDeleteTask(Callback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean success)
	{
		callback.onResult(success);
	}
}
