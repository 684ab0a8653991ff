package com.fensavan.marimbaringtonesremix;

final class Audio421950$15 implements RemoteInfoTask.Callback
{
	final Audio421950 outer;
	final AudioItem item;

	Audio421950$15(Audio421950 paramAudio421950, AudioItem paramAudioItem)
	{
		outer = paramAudio421950;
		item = paramAudioItem;
	}

	@Override
    public final void onResult(TrackMetadata trackMetadata)
	{
		outer.loadTrackInfo(item, trackMetadata);
	}

	@Override
    public final void onFailure(String result, int statusCode)
	{
		// Only status codes -3 and -1 keep the failure text. Every other failure is dropped
		// without any effect.
		if (statusCode == -3 || statusCode == -1)
		{
			outer.lastHtml = result;
		}
	}
}
