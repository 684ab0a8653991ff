/*
 * Downloads one URI per intent. It opens an HTTP connection, fails on a status of 400 or above or
 * on a refused MIME type, then streams the body to TO_PATH while broadcasting progress. The
 * cancelled flag, set when the worker is destroyed, ends the copy and the partial file is deleted.
 * An I/O error also deletes the file. The finally block disconnects any connection that was
 * opened.
 */
package com.fensavan.marimbaringtonesremix;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, refusing an answer whose MIME type is one of
 * UNACCEPTABLE_MIME_TYPES. Broadcasts DOWNLOADING, PROGRESS, then DOWNLOADED, ERROR or CANCELLED.
 */
public class FileDownloader extends AudioCacheWorker
{
	/**
	 * Optional extras: the Accept header is sent only when present, and the list of refused types
	 * is checked only when present.
	 */
	static final String EXTRA_ACCEPT_HEADER = "com.fensavan.marimbaringtonesremix.extra.ACCEPT_HEADER";
	static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.fensavan.marimbaringtonesremix.extra.UNACCEPTABLE_MIME_TYPES";
	static final String EXTRA_PROGRESS_BYTES = "com.fensavan.marimbaringtonesremix.extra.PROGRESS_BYTES";
	static final String EXTRA_TOTAL_BYTES = "com.fensavan.marimbaringtonesremix.extra.TOTAL_BYTES";

	/** Bytes between two PROGRESS broadcasts. */
	private static final long PROGRESS_STEP = 64 * 1024;

	public FileDownloader()
	{
		super("FileDownloader", false);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
		{
			return;
		}
		File toFile = new File(intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection) new URL(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI)).openConnection();
			String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
			if (accept != null)
			{
				connection.setRequestProperty("Accept", accept);
			}
			// Reading the response code sends the request. Any status below 400 goes on to the
			// copy.
			int status = connection.getResponseCode();
			if (status >= 400)
			{
				broadcastError(intent, "HTTP " + status + " " + connection.getResponseMessage());
				return;
			}
			String type = connection.getContentType();
			// Parameters are dropped and the type is lowercased, so "Audio/MPEG; charset=x"
			// becomes "audio/mpeg". With no content type the value is "".
			String mimeType = (type != null) ? type.split(";")[0].trim().toLowerCase(Locale.ROOT) : "";
			List<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
			if (unacceptable != null && unacceptable.contains(mimeType))
			{
				broadcastError(intent, "Unacceptable content type: " + mimeType);
				return;
			}

			broadcast(message("DOWNLOADING", intent));
			// This is -1 when the length is unknown, so done never equals total and progress is
			// reported only every 64 KiB.
			long total = connection.getContentLengthLong();
			long done = 0;
			long reported = 0;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(toFile))
			{
				byte[] buffer = new byte[8192];
				// The loop stops at end of stream or as soon as cancelled is seen between reads.
				for (int count = in.read(buffer); count != -1 && !cancelled; count = in.read(buffer))
				{
					out.write(buffer, 0, count);
					done += count;
					// With full 8192-byte reads and a total of 100000, reports go out at 65536
					// bytes and at 100000.
					if (done - reported >= PROGRESS_STEP || done == total)
					{
						reported = done;
						broadcast(message("PROGRESS", intent).putExtra(EXTRA_PROGRESS_BYTES, done).putExtra(EXTRA_TOTAL_BYTES, total));
					}
				}
			}
			if (cancelled)
			{
				// The partial file is deleted before CANCELLED is broadcast.
				toFile.delete();
				broadcast(message("CANCELLED", intent));
			}
			else
			{
				broadcast(message("DOWNLOADED", intent));
			}
		}
		catch (IOException e)
		{
			// This also runs for failures before the file was opened, such as a bad URL or a
			// failed connection.
			toFile.delete();
			broadcastError(intent, e.toString());
		}
		finally
		{
			if (connection != null)
			{
				connection.disconnect();
			}
		}
	}
}
