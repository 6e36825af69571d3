/*
 * Opens the track info dialog from the item alone, with no lookup result. It closes the progress
 * dialog, resets the fields and stops the spinner. It then fills in the item's title and
 * description with blanks for the rest, applies the fields, marks the dialog as showing and opens
 * it.
 */
package com.mivorio.dev794332.app1043106;

/**
 * Runnable that shows the track info dialog without any looked-up metadata
 * 
 */
final class Audio602009ShowRunnable implements Runnable {
	final Audio602009 activity; final AudioItem item;
	Audio602009ShowRunnable(final Audio602009 activity, final AudioItem item)
	{this.activity = activity; this.item = item;}
	
	@Override
	public final void run() {
		// Same result as the metadata callback with no TrackInfo, except that stopRefreshSpinner runs
		// before the fields are set.
		activity.removeDialog(Audio602009.DIALOG_ID_GETTING_TRACK_INFO);
		activity.resetTrackInfo();
		activity.stopRefreshSpinner();
		activity.trackInfoTitle = item.title;
		// No lookup was done, so only the item's own title and description are shown.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.applyTrackInfo();
		activity.showingTrackInfo = true;
		activity.showDialog(Audio602009.DIALOG_ID_TRACK_INFO);
	}
}
