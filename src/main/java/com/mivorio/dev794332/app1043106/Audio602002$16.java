package com.mivorio.dev794332.app1043106;

final class Audio602002$16
	implements MetadataTask.LoadListener
{

	final Audio602002 audio;
	final AudioItem item;

	Audio602002$16(Audio602002 audio1, AudioItem audioitem)
	{
		audio = audio1;
		item = audioitem;
	}

	@Override
	public final void onTrackResolved(ResolvedTrack resolvedtrack)
	{
		audio.showTrackInfo(item, resolvedtrack);
	}

	@Override
	public final void onLoadFailed(String s, int i)
	{
		// The message is kept only for codes -3 and -1. Other failures are ignored.
		if (i == -3 || i == -1)
			audio.lastMetadataHtml = s;
	}
}
