/*
 * Shows track info for one AudioItem without any lookup result. Running it ends the pending lookup
 * on the Audio602002, fills every track-info field from the item alone and switches from the
 * loading dialog to the info dialog.
 */
package com.mivorio.dev794332.app1043106;

final class Audio602002ShowRunnable
	implements Runnable
{

	final Audio602002 audio;
	final AudioItem item;

	Audio602002ShowRunnable(Audio602002 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Shows the item's title and description with artist, album, year and stream fields blank,
		// replacing dialog 3 with dialog 2.
		audio.removeDialog(3);
		audio.resetTrackInfo();
		audio.hideRefreshAction();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.applyTrackInfo();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
