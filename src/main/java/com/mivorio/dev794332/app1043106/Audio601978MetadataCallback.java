package com.mivorio.dev794332.app1043106;

final class Audio601978MetadataCallback implements MetadataCallback {
	final Audio601978 activity;
	final AudioItem item;
	
	Audio601978MetadataCallback(Audio601978 _activity, AudioItem _item) {
		activity = _activity;
		item = _item;
	}

	@Override
	public final void onTrackInfo(TrackInfo i) {
		// The dialog is removed first. A null TrackInfo leaves artist, album and genre empty,
		// never null.
		activity.removeDialog(3);
		activity.finishTrackInfoLoading();
		activity.infoTitle = item.title;
		if (i != null) {
			activity.infoArtist = i.artist;
			activity.infoAlbum = i.album;
			activity.infoGenre = i.genre;
		} else {
			activity.infoArtist = "";
			activity.infoAlbum = "";
			activity.infoGenre = "";
		}
		activity.infoComment = "";
		activity.infoDescription = item.description;
		activity.applyTrackInfo();
		// All fields and the ready flag are set before the dialog is prepared and shown.
		activity.trackInfoReady = true;
		activity.stopRefreshSpinner();
		activity.showDialog(2);

	}
}
