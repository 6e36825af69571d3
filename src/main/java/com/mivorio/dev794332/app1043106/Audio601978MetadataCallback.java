/*
 * Receives metadata for one AudioItem and fills the activity's info fields. Title and description
 * come from the item, while artist, album and genre come from trackInfo, or are empty when it is
 * null. It then ends the loading state, applies the fields and shows dialog 2.
 */
package com.mivorio.dev794332.app1043106;

final class Audio601978MetadataCallback implements MetadataCallback {
	final Audio601978 activity;
	final AudioItem item;
	
	Audio601978MetadataCallback(Audio601978 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.finishTrackInfoLoading();
		activity.infoTitle = item.title;
		if (trackInfo != null) {
			activity.infoArtist = trackInfo.artist;
			activity.infoAlbum = trackInfo.album;
			activity.infoGenre = trackInfo.genre;
		} else {
			activity.infoArtist = "";
			activity.infoAlbum = "";
			activity.infoGenre = "";
		}
		activity.infoComment = "";
		activity.infoDescription = item.description;
		activity.applyTrackInfo();
		activity.trackInfoReady = true;
		activity.stopRefreshSpinner();
		activity.showDialog(2);

	}
}
