package com.fensavan.marimbaringtonesremix;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The registry of the playlists that the app has loaded, by id.
 */
public final class AudioService
{
	private static final Map<String, Playlist> playlists = new ConcurrentHashMap<>();

	private AudioService()
	{
	}

	static void addPlaylist(Playlist playlist)
	{
		playlists.put(playlist.id, playlist);
	}

	static void removePlaylist(Playlist playlist)
	{
		playlists.remove(playlist.id, playlist);
	}
}
