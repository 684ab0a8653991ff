package com.fensavan.marimbaringtonesremix;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist: its details and its tracks.
 */
public class Playlist
{
	final String id;
	final String title;
	final String author;
	final String artwork;
	final String description;
	final String category;
	final List<AudioItem> tracks;

	private Playlist(String id, String title, String author, String artwork, String description, String category,
			List<AudioItem> tracks)
	{
		this.id = id;
		this.title = title;
		this.author = author;
		this.artwork = artwork;
		this.description = description;
		this.category = category;
		this.tracks = Collections.unmodifiableList(new ArrayList<>(tracks));
	}

	/** The playlist that serializer has loaded. */
	Playlist(Serializer serializer, Context context)
	{
		this(serializer.id, serializer.title, serializer.author, serializer.artwork, serializer.description,
				serializer.category, serializer.tracks);
	}

	/**
	 * Saves a playlist to, and loads one from, a file of the app's. A state of CANCELLED, set from
	 * another thread, stops a load between tracks.
	 */
	static class Serializer
	{
		enum State
		{
			LOADING,
			LOADED,
			SAVING,
			SAVED,
			CANCELLED,
			FAILED
		}

		volatile State state;
		/** When the loaded playlist was saved, in milliseconds since the epoch. */
		long lastSavedTime;
		private String id = "";
		private String title = "";
		private String author = "";
		private String artwork = "";
		private String description = "";
		private String category = "";
		private final List<AudioItem> tracks = new ArrayList<>();

		Serializer()
		{
		}

		Serializer(Playlist playlist)
		{
			id = playlist.id;
			title = playlist.title;
			author = playlist.author;
			artwork = playlist.artwork;
			description = playlist.description;
			category = playlist.category;
			tracks.addAll(playlist.tracks);
		}

		boolean isCancelled()
		{
			return state == State.CANCELLED;
		}

		/** Writes the playlist's details, the time of saving and its tracks. */
		void save(DataOutputStream out) throws IOException
		{
			writeStrings(out, id, title, author, artwork, description, category);
			out.writeLong(System.currentTimeMillis());
			out.writeInt(tracks.size());
			for (AudioItem track : tracks)
			{
				writeStrings(out, track.fileLocation, track.title, track.description, track.trackType);
			}
		}

		/**
		 * Reads what save wrote from the app's file; FileNotFoundException when there is none.
		 */
		void load(Context context, String filename) throws IOException
		{
			try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename))))
			{
				if (isCancelled())
				{
					return;
				}
				state = State.LOADING;
				id = in.readUTF();
				title = in.readUTF();
				author = in.readUTF();
				artwork = in.readUTF();
				description = in.readUTF();
				category = in.readUTF();
				lastSavedTime = in.readLong();
				tracks.clear();
				for (int count = in.readInt(); count > 0; count--)
				{
					if (isCancelled())
					{
						return;
					}
					tracks.add(new AudioItem(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
				}
				state = State.LOADED;
			}
			catch (IOException e)
			{
				if (state == State.LOADING)
				{
					state = State.FAILED;
				}
				throw e;
			}
		}

		private static void writeStrings(DataOutputStream out, String... values) throws IOException
		{
			for (String value : values)
			{
				out.writeUTF(value != null ? value : "");
			}
		}
	}

	/**
	 * Builds a playlist from its details and its tracks. cancel(), from another thread, stops it
	 * between tracks.
	 */
	static class PlaylistBuilder
	{
		enum State
		{
			PENDING,
			RUNNING,
			CANCELLED,
			FINISHED
		}

		volatile State state = State.PENDING;
		String author;
		String artwork;
		String description;
		String category;
		private final String id;
		private final String title;
		private final List<AudioItem> tracks = new ArrayList<>();

		PlaylistBuilder(String id, String title)
		{
			this.id = id;
			this.title = title;
		}

		void cancel()
		{
			state = State.CANCELLED;
		}

		boolean isCancelled()
		{
			return state == State.CANCELLED;
		}

		/**
		 * Adds a track for each file location, with the title, description and type at the same
		 * index ("" where one is missing).
		 */
		PlaylistBuilder addTracks(String[] fileLocations, String[] titles, String[] descriptions, String[] trackTypes)
		{
			if (state == State.PENDING)
			{
				state = State.RUNNING;
			}
			for (int i = 0; i < fileLocations.length && !isCancelled(); i++)
			{
				tracks.add(new AudioItem(fileLocations[i], itemAt(titles, i), itemAt(descriptions, i), itemAt(trackTypes, i)));
			}
			return this;
		}

		/** The playlist, or null when cancelled. */
		Playlist build()
		{
			if (isCancelled())
			{
				return null;
			}
			state = State.FINISHED;
			return new Playlist(id, title, author, artwork, description, category, tracks);
		}

		private static String itemAt(String[] items, int index)
		{
			return (items != null && index < items.length) ? items[index] : "";
		}
	}
}
