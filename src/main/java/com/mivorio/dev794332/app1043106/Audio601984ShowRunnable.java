/*
 * A Runnable that shows the info dialog for one AudioItem without metadata. It ends the loading
 * state, fills only title and description from the item, leaves the other fields empty, applies
 * them and shows dialog 2.
 */
package com.mivorio.dev794332.app1043106;

final class Audio601984ShowRunnable implements Runnable {
	final Audio601984 activity;
	final AudioItem item;
	
	Audio601984ShowRunnable(Audio601984 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.finishTrackInfoLoading();
		activity.stopRefreshSpinner();
		activity.infoTitle = item.title;
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoGenre = "";
		activity.infoComment = "";
		activity.infoDescription = item.description;
		activity.applyTrackInfo();
		activity.trackInfoReady = true;
		activity.showDialog(2);
	}
}
