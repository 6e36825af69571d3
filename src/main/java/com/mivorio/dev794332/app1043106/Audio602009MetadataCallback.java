/*
 * Turns a metadata lookup result into the activity's track info dialog. The item supplies the
 * title and description, and the TrackInfo supplies artist, album and year, or blanks when it is
 * null. resetTrackInfo runs before the fields are filled and applyTrackInfo after them; the dialog
 * opens last.
 */
package com.mivorio.dev794332.app1043106;

/**
 * MetadataCallback that fills the track info fields from the returned metadata.
 * 
 */
final class Audio602009MetadataCallback implements MetadataCallback {
	final Audio602009 activity; final AudioItem item;
	Audio602009MetadataCallback(final Audio602009 activity, final AudioItem item)
	{this.activity = activity; this.item = item;}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// The getting-track-info dialog is removed before the track info dialog is shown.
		activity.removeDialog(Audio602009.DIALOG_ID_GETTING_TRACK_INFO);
		activity.resetTrackInfo();
		activity.trackInfoTitle = item.title;
		// With no metadata, artist, album and year become empty so the dialog shows only the title
		// and description.
		if (null != trackInfo) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// The shoutcast field is blanked on both branches.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.applyTrackInfo();
		activity.showingTrackInfo = true;
		activity.stopRefreshSpinner();
		// All fields are set before the dialog is shown because it is built from them.
		activity.showDialog(Audio602009.DIALOG_ID_TRACK_INFO);
	}
}
