package com.fensavan.marimbaringtonesremix;

final class Audio421950$17 implements Runnable
{
	final Audio421950 outer;
	final AudioItem item;

	Audio421950$17(Audio421950 paramAudio421950, AudioItem paramAudioItem)
	{
		outer = paramAudio421950;
		item = paramAudioItem;
	}

	@Override
    public final void run()
	{
		outer.removeDialog(3);
		Audio421950.access$3800(outer);
		Audio421950.access$4000(outer);
		// This is the no-metadata path: only the title and description come from the item.
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio421950.access$3600(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
