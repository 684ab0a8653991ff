package com.fensavan.marimbaringtonesremix;

final class Audio421950$16 implements TrackInfoListener
{
	final Audio421950 outer;
	final AudioItem item;

	Audio421950$16(Audio421950 paramAudio421950, AudioItem paramAudioItem)
	{
		outer = paramAudio421950;
		item = paramAudioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo track)
	{
		outer.removeDialog(3);
		Audio421950.access$3800(outer);
		outer.trackInfoTitle = item.title;
		// Without metadata, artist, album and year are blanked so values from an earlier track are
		// not shown.
		if (track != null)
		{
			outer.trackInfoArtist = track.artist;
			outer.trackInfoAlbum = track.album;
			outer.trackInfoYear = track.year;
		}
		else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// This is cleared every time, whatever metadata arrived.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio421950.access$3600(outer);
		// The flag is set before dialog 2 is shown.
		outer.showingTrackInfo = true;
		Audio421950.access$4000(outer);
		outer.showDialog(2);
	}
}
