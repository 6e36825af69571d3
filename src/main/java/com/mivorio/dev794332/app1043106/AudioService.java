package com.mivorio.dev794332.app1043106;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays a Playlist's tracks.
 */
public class AudioService extends Service {

	public enum State { Preparing, Playing, Paused, Stopped }

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}
}
