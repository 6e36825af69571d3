/*
 * Drives AudioService directly through onStartCommand, against Robolectric's MediaPlayer shadow,
 * which knows both URLs as 5000 ms sources. State changes and errors broadcast locally are
 * recorded in heard, either as the state name or as "ERROR " plus the message, so tests compare
 * the whole sequence as one string. Playback time is advanced by idling the main looper for a
 * given duration.
 */
package com.mivorio.dev794332.app1043106;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	/**
	 * These URLs only serve as data-source keys for the media info registered in setUp.
	 */
	private static final String ONE = "http://127.0.0.1:1/one.mp3", TWO = "http://127.0.0.1:1/two.mp3";
	private final List<String> heard = new ArrayList<String>();
	private AudioService service;
	private Playlist playlist;

	@Before
	public void setUp() {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ONE), new ShadowMediaPlayer.MediaInfo(5000, 0));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TWO), new ShadowMediaPlayer.MediaInfo(5000, 0));
		service = Robolectric.buildService(AudioService.class).create().get();
		playlist = twoTracks(ONE, TWO);
		IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
		filter.addAction(AudioService.BROADCAST_ERROR);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String state = intent.getStringExtra(AudioService.EXTRA_STATE);
				// A broadcast without a state is an error broadcast.
				heard.add(state != null ? state : "ERROR " + intent.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
			}
		}, filter);
	}

	private static Playlist twoTracks(String one, String two) {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("list", "list");
		// The notification's content intent opens this class, as the first test checks.
		expander.ownerClassName = "com.mivorio.dev794332.app1043106.Audio601999";
		return expander.setTracks(new String[] {one, two}, new String[] {"One", "Two"}, new String[] {"", ""},
				new String[] {"url", "url"}).build();
	}

	private void command(String action, int index) {
		Intent intent = new Intent(action, null, service, AudioService.class);
		// A negative index sends no track-index extra.
		if (index >= 0)
			intent.putExtra(AudioService.EXTRA_TRACK_INDEX, index);
		service.onStartCommand(intent, 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void playsTrackPausesAndResumes() {
		service.setPlaylist(playlist);
		command(service.getPlayAction(), 1);
		assertEquals(AudioService.State.Playing, service.getState());
		assertEquals("Two", service.getNowPlayingText());
		assertEquals(5000, service.getDuration());
		assertEquals("[Preparing, Playing]", heard.toString());
		Intent open = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
		assertTrue(open.getBooleanExtra("fromNotification", false));
		assertEquals(playlist.ownerClassName, open.getComponent().getClassName());

		// Plays for 2000 ms before pausing; on resume the position must still be at least 2000.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		command(service.getPauseAction(), -1);
		assertEquals(AudioService.State.Paused, service.getState());
		command(service.getPlayAction(), 1);
		assertEquals(AudioService.State.Playing, service.getState());
		assertTrue(service.getCurrentPosition() >= 2000);
	}

	@Test
	public void endOfLastTrackStopsUnlessRepeatingAll() {
		service.setPlaylist(playlist);
		command(service.getPlayAction(), 1);
		// 5001 ms passes the 5000 ms end of the last track, index 1; without repeat the service
		// stops and clears its current item.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5001));
		assertEquals(AudioService.State.Stopped, service.getState());
		assertEquals(null, service.getCurrentItem());

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		// With ALL_TRACKS set, the end of the last track wraps to index 0 and playback continues.
		command(service.getPlayAction(), 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5001));
		assertEquals(AudioService.State.Playing, service.getState());
		assertEquals(0, playlist.getCurrentIndex());
		assertEquals("One", service.getNowPlayingText());
	}

	@Test
	public void failingSourceStopsThenReportsError() {
		// The registered exception makes setting ONE as the data source fail, so the service
		// reports Stopped and then the error.
		ShadowMediaPlayer.addException(DataSource.toDataSource(ONE), new IOException("no route"));
		service.setPlaylist(playlist);
		command(service.getPlayAction(), 0);
		assertEquals(AudioService.State.Stopped, service.getState());
		assertEquals("[Stopped, ERROR Cannot play One (no route)]", heard.toString());
	}

	@Test
	public void playRequestFromPendingIntentWaitsForItsPlaylist() {
		Intent load = new Intent("load", null, service, AudioService.class);
		Intent play = new Intent(AudioService.ACTION_PLAY, null, service, AudioService.class)
				.putExtra(AudioService.EXTRA_TRACK_INDEX, 0)
				.putExtra(AudioService.EXTRA_TITLE, "Two")
				.putExtra(AudioService.EXTRA_PLAYLIST_ID, "list")
				.putExtra(AudioService.EXTRA_PLAYLIST_MANAGER_PREFIX, "manager.")
				.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(service, 1, load, PendingIntent.FLAG_IMMUTABLE));
		service.onStartCommand(play, 0, 1);
		// With no playlist loaded, the service starts the load PendingIntent and stays Stopped.
		assertNotNull(shadowOf(service.getApplication()).getNextStartedService());
		assertEquals(AudioService.State.Stopped, service.getState());

		// Once the playlist arrives, the waiting request plays; although the index extra is 0, the
		// track now playing is the one titled Two, matching the title extra.
		AudioService.onPlaylistLoaded(playlist);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(playlist, service.getPlaylist());
		assertEquals("Two", service.getNowPlayingText());
		assertEquals(AudioService.State.Playing, service.getState());
	}
}
