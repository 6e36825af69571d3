/*
 * Adapts MetadataTask.LoadListener to one Audio602002 and one AudioItem. A resolved track goes to
 * showTrackInfo together with the item, and a failed load may leave its URL in lastMetadataUrl.
 */
package com.mivorio.dev794332.app1043106;

final class Audio602002LoadListener
	implements MetadataTask.LoadListener
{

	final Audio602002 audio;
	final AudioItem item;

	Audio602002LoadListener(Audio602002 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackResolved(ResolvedTrack resolvedTrack)
	{
		audio.showTrackInfo(item, resolvedTrack);
	}

	@Override
	public final void onLoadFailed(String url, int errorCode)
	{
		// The URL is kept only for a bad or missing status page. Other failures are ignored.
		if (errorCode == MetadataTask.BAD_STATUS_PAGE || errorCode == MetadataTask.NO_STATUS_PAGE)
			audio.lastMetadataUrl = url;
	}
}
