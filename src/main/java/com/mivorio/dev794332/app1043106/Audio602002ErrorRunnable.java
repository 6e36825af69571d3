/*
 * Runnable holding one Audio602002 reference. Running it ends a track-info lookup that produced
 * nothing, and the same object serves as the Toast's Context.
 */
package com.mivorio.dev794332.app1043106;

import android.widget.Toast;

final class Audio602002ErrorRunnable
	implements Runnable
{

	final Audio602002 audio;

	Audio602002ErrorRunnable(Audio602002 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		// Closes dialog 3 and reports by toast that no track info came.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
