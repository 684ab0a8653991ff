package com.fensavan.marimbaringtonesremix;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache: an entry for each track URI, with the file that it is downloaded to in the
 * cache folder.
 */
public class AudioCacheMap
{
	/** Hears of each file that the map itself deletes. */
	interface DeleteListener
	{
		void onDeleteResult(String fromUri, String toPath, boolean success);
	}

	/** A shared map that holds nothing; no status is ever set on it. */
	static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	DeleteListener deleteListener;
	PlaylistLoader.StatusListener statusListener;
	private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

	AudioCacheMap(DeleteListener deleteListener)
	{
		this.deleteListener = deleteListener;
	}

	private CacheItem item(String fromUri)
	{
		return items.computeIfAbsent(fromUri, uri -> CacheItem.empty());
	}

	boolean isTracked(String fromUri)
	{
		return items.containsKey(fromUri);
	}

	/** The entry of fromUri, or an empty one when it is not tracked. */
	CacheItem getItem(String fromUri)
	{
		CacheItem item = (fromUri != null) ? items.get(fromUri) : null;
		return (item != null) ? item : CacheItem.empty();
	}

	boolean isCached(String fromUri)
	{
		return getItem(fromUri).cached;
	}

	void setCached(String fromUri, boolean cached)
	{
		item(fromUri).cached = cached;
	}

	void setProgress(String fromUri, int progress)
	{
		item(fromUri).progress = progress;
	}

	/** Sets the state of fromUri and tells statusListener. */
	void setStatus(String fromUri, CacheItem.CacheState state)
	{
		item(fromUri).state = state;
		PlaylistLoader.StatusListener listener = statusListener;
		if (listener != null)
		{
			listener.onStatusChanged(fromUri, state);
		}
	}

	/**
	 * Gives fromUri the file name, in the cache folder, of its download. A file under another
	 * name that the entry had is deleted.
	 */
	void setFilename(String fromUri, String filename)
	{
		CacheItem item = item(fromUri);
		String oldPath = getPath(fromUri);
		item.filename = filename;
		if (oldPath.length() > 0 && !oldPath.equals(getPath(fromUri)) && new File(oldPath).exists())
		{
			boolean deleted = new File(oldPath).delete();
			DeleteListener listener = deleteListener;
			if (listener != null)
			{
				listener.onDeleteResult(fromUri, oldPath, deleted);
			}
		}
	}

	/** The cache folder, in the app's folder of the shared storage. */
	String getDirectory()
	{
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/" + AudioCacheMap.class.getPackage().getName() + "/cache/audio").getPath();
	}

	/** Where the download of fromUri is, or "" when it has no file name. */
	String getPath(String fromUri)
	{
		String filename = getItem(fromUri).filename;
		return (filename.length() > 0) ? new File(getDirectory(), filename).getPath() : "";
	}

	/** A file name of fromUri's own, with the extension of its last path segment. */
	String generateFilename(String fromUri)
	{
		String name = UUID.nameUUIDFromBytes(fromUri.getBytes(StandardCharsets.UTF_8)).toString();
		String segment = Uri.parse(fromUri).getLastPathSegment();
		int dot = (segment != null) ? segment.lastIndexOf('.') : -1;
		return (dot > 0) ? name + segment.substring(dot) : name;
	}

	/** Takes in the entries of other that this map lacks. */
	void merge(AudioCacheMap other)
	{
		for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
		{
			items.putIfAbsent(entry.getKey(), entry.getValue());
		}
	}

	/** Writes each entry's URI, file name and cached flag to the app's file. */
	void save(Context context, String filename) throws IOException
	{
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
				context.openFileOutput(filename, Context.MODE_PRIVATE))))
		{
			Map<String, CacheItem> entries = new HashMap<>(items);
			out.writeInt(entries.size());
			for (Map.Entry<String, CacheItem> entry : entries.entrySet())
			{
				out.writeUTF(entry.getKey());
				out.writeUTF(entry.getValue().filename);
				out.writeBoolean(entry.getValue().cached);
			}
		}
	}

	/** Reads what save wrote; FileNotFoundException when the app has no such file. */
	static AudioCacheMap load(Context context, String filename) throws IOException
	{
		AudioCacheMap map = new AudioCacheMap(null);
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename))))
		{
			for (int count = in.readInt(); count > 0; count--)
			{
				CacheItem item = map.item(in.readUTF());
				item.filename = in.readUTF();
				item.cached = in.readBoolean();
			}
		}
		return map;
	}
}
