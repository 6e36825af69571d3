/*
 * Turns a MetadataCallback result for one AudioItem into the Audio602002's track-info fields, then
 * opens dialog 2. The item supplies title and description, the TrackInfo supplies artist, album
 * and year, and the stream field is always blank. All fields are written before showDialog is
 * called.
 */
package com.mivorio.dev794332.app1043106;

final class Audio602002MetadataCallback
	implements MetadataCallback
{

	final Audio602002 audio;
	final AudioItem item;

	Audio602002MetadataCallback(Audio602002 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// The lookup is ended first (task and pending item cleared). A null trackInfo leaves
		// artist, album and year blank, and the item still supplies title and description.
		audio.removeDialog(3);
		audio.resetTrackInfo();
		audio.trackInfoTitle = item.title;
		if (trackInfo != null)
		{
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.applyTrackInfo();
		// Set before showDialog(2) opens the dialog.
		audio.showingTrackInfo = true;
		audio.hideRefreshAction();
		audio.showDialog(2);
	}
}
