package com.mivorio.dev794332.app1043106;

final class Audio602002$17
	implements MetadataCallback
{

	final Audio602002 audio;
	final AudioItem item;

	Audio602002$17(Audio602002 audio1, AudioItem audioitem)
	{
		audio = audio1;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		// Reset runs first so nothing from an earlier track remains. A null trackinfo leaves
		// artist, album and year blank, and the item still supplies title and description.
		audio.removeDialog(3);
		Audio602002.resetTrackInfo(audio);
		audio.trackInfoTitle = item.title;
		if (trackinfo != null)
		{
			audio.trackInfoArtist = trackinfo.artist;
			audio.trackInfoAlbum = trackinfo.album;
			audio.trackInfoYear = trackinfo.year;
		} else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio602002.applyTrackInfo(audio);
		// Set before showDialog(2) opens the dialog.
		audio.showingTrackInfo = true;
		audio.hideRefreshAction();
		audio.showDialog(2);
	}
}
