/*
 * A Runnable that dismisses dialog 3 on an Audio601984 and shows a long toast about unavailable
 * track info.
 */
package com.mivorio.dev794332.app1043106;

import android.widget.Toast;

final class Audio601984ErrorRunnable implements Runnable {
	final Audio601984 activity;
	
	Audio601984ErrorRunnable(Audio601984 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
