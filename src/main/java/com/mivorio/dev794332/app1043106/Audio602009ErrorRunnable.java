/*
 * Ends a failed track info lookup on an Audio602009 activity: it drops the progress dialog and
 * tells the user, with a long toast, that the track info could not be got.
 */
package com.mivorio.dev794332.app1043106;

import android.widget.Toast;

final class Audio602009ErrorRunnable implements Runnable {
	final Audio602009 activity;
	Audio602009ErrorRunnable(final Audio602009 activity)
	{this.activity = activity;}
	
	@Override
	public final void run() {
		// The getting-track-info dialog is removed and a toast is shown instead of the track info dialog.
		activity.removeDialog(Audio602009.DIALOG_ID_GETTING_TRACK_INFO);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
