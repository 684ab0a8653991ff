package com.fensavan.marimbaringtonesremix;

/**
 * A track of a playlist.
 */
public class AudioItem
{
	/** Where the track is, such as an http URL. */
	final String fileLocation;
	final String title;
	final String description;
	final String trackType;

	AudioItem(String fileLocation, String title, String description, String trackType)
	{
		this.fileLocation = fileLocation;
		this.title = title;
		this.description = description;
		this.trackType = trackType;
	}
}
