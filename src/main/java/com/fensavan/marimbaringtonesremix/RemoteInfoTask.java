package com.fensavan.marimbaringtonesremix;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Fetches the metadata of a track from its location. The callback, on the main thread, gets the
 * metadata (null when the file has no tag) or a failure: an HTML page (-1), no answer (-2) or an
 * HTTP error status with its body (-3).
 */
public class RemoteInfoTask extends AsyncTask<String, Void, TrackMetadata>
{
	interface Callback
	{
		void onResult(TrackMetadata trackMetadata);

		void onFailure(String result, int statusCode);
	}

	private final Callback callback;
	private String failure;
	private int failureCode;

	RemoteInfoTask(Callback callback)
	{
		this.callback = callback;
	}

	@Override
	protected TrackMetadata doInBackground(String... locations)
	{
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection) new URL(locations[0]).openConnection();
			int status = connection.getResponseCode();
			String type = connection.getContentType();
			if (status >= 400)
			{
				fail(read(connection.getErrorStream()), -3);
			}
			else if (type != null && type.toLowerCase(Locale.ROOT).startsWith("text/html"))
			{
				fail(read(connection.getInputStream()), -1);
			}
			else
			{
				try (InputStream in = connection.getInputStream())
				{
					return TrackMetadata.readId3(in);
				}
				catch (EOFException e)
				{
					// shorter than a tag header: no tag
				}
			}
		}
		catch (IOException e)
		{
			fail(e.toString(), -2);
		}
		finally
		{
			if (connection != null)
			{
				connection.disconnect();
			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(TrackMetadata trackMetadata)
	{
		if (failureCode != 0)
		{
			callback.onFailure(failure, failureCode);
		}
		else
		{
			callback.onResult(trackMetadata);
		}
	}

	private void fail(String result, int statusCode)
	{
		failure = result;
		failureCode = statusCode;
	}

	private static String read(InputStream stream) throws IOException
	{
		if (stream == null)
		{
			return "";
		}
		try (InputStream in = stream)
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int count = in.read(buffer); count != -1; count = in.read(buffer))
			{
				out.write(buffer, 0, count);
			}
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		}
	}
}
