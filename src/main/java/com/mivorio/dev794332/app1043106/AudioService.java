/*
 * A started and bound Service that owns one MediaPlayer at a time. Commands arrive as intents to
 * onStartCommand or as calls through the ServiceBinder. Every change passes through setState,
 * which copies the state into the Playlist, broadcasts STATE_CHANGED and refreshes the
 * notification. A play request for a playlist the service lacks waits in the pending fields while
 * a PendingIntent asks that playlist's manager to load it; onPlaylistLoaded, posted to the main
 * thread, then completes it. The service stops itself once it is stopped, unbound and not waiting.
 */
package com.mivorio.dev794332.app1043106;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Plays the tracks of a Playlist with a MediaPlayer. Screens bind to it to read its state and
 * start it with the play, pause, stop, next and previous actions; it tells them what happens
 * through local broadcasts and shows a notification while playing.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	/**
	 * Stopped is the starting state and the one every failure returns to.
	 */
	public enum State { Preparing, Playing, Paused, Stopped }

	private static final String PACKAGE_NAME = "com.mivorio.dev794332.app1043106.";

	public static final String
			ACTION_PLAY = PACKAGE_NAME + "audio.action.PLAY",
			ACTION_PAUSE = PACKAGE_NAME + "audio.action.PAUSE",
			ACTION_STOP = PACKAGE_NAME + "audio.action.STOP",
			ACTION_NEXT = PACKAGE_NAME + "audio.action.NEXT",
			ACTION_PREVIOUS = PACKAGE_NAME + "audio.action.PREVIOUS";

	public static final String
			BROADCAST_STATE_CHANGED = PACKAGE_NAME + "broadcast.STATE_CHANGED",
			BROADCAST_POSITION_CHANGED = PACKAGE_NAME + "broadcast.POSITION_CHANGED",
			BROADCAST_NOW_PLAYING_TEXT_CHANGED = PACKAGE_NAME + "broadcast.NOW_PLAYING_TEXT_CHANGED",
			BROADCAST_TRACK_CHANGED = PACKAGE_NAME + "broadcast.TRACK_CHANGED",
			BROADCAST_ERROR = PACKAGE_NAME + "broadcast.ERROR";

	public static final String
			EXTRA_STATE = PACKAGE_NAME + "extra.STATE",
			EXTRA_PLAYER_TYPE = PACKAGE_NAME + "extra.PLAYER_TYPE",
			EXTRA_SEEK_POSITION = PACKAGE_NAME + "extra.SEEK_POSITION",
			EXTRA_NOW_PLAYING_TEXT = PACKAGE_NAME + "extra.NOW_PLAYING_TEXT",
			EXTRA_ERROR_MESSAGE = PACKAGE_NAME + "extra.ERROR_MESSAGE",
			EXTRA_TRACK_INDEX = PACKAGE_NAME + "extra.TRACK_INDEX",
			EXTRA_PLAYLIST_ID = PACKAGE_NAME + "extra.PLAYLIST_ID",
			EXTRA_PLAYLIST_MANAGER_PREFIX = PACKAGE_NAME + "extra.PLAYLIST_MANAGER_PREFIX",
			EXTRA_TITLE = PACKAGE_NAME + "extra.TITLE",
			EXTRA_PLAYLIST_LOAD_INTENT = PACKAGE_NAME + "extra.PLAYLIST_LOAD_INTENT";

	private static final String NOTIFICATION_CHANNEL = PACKAGE_NAME + "audio.playback";
	private static final int NOTIFICATION_ID = R.id.audio_service_notification;

	/**
	 * Moves the worker-thread playlist callback onto the main thread, where the service's own
	 * callbacks run.
	 */
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Weak, so the static field does not keep a destroyed service alive; after onDestroy clears
	 * it, onPlaylistLoaded finds nothing.
	 */
	private static WeakReference<AudioService> instance = new WeakReference<AudioService>(null);

	/** Where, in ms, the next track started begins; it goes back to 0 once used. */
	public int startPosition;
	private boolean resume;

	private Playlist playlist;
	private State state = State.Stopped;
	private MediaPlayer player;
	private boolean prepared;
	private AudioItem currentItem;
	private String nowPlayingText = "";
	/**
	 * Set by stop only when a prepared track was loaded, and kept across later tracks for resume.
	 */
	private AudioItem stoppedItem;
	private int stoppedPosition;
	private boolean bound;

	/**
	 * Non-null while a PLAY waits for a playlist load; it stops onStartCommand from ending a
	 * stopped, unbound service.
	 */
	private String pendingPlaylistId;
	private int pendingIndex;
	private String pendingTitle;
	private BroadcastReceiver managerReceiver;

	private LocalBroadcastManager broadcaster;
	private NotificationManager notificationManager;

	/**
	 * A playlist manager loaded p (called on its worker thread). A play request waiting for that
	 * playlist plays it now.
	 */
	public static void onPlaylistLoaded(final Playlist p) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				AudioService service = instance.get();
				// A load of any other playlist, or one that arrives after a newer request has
				// replaced the pending id, is ignored.
				if (service != null && p != null && p.id != null && p.id.equals(service.pendingPlaylistId)) {
					int index = service.pendingIndex;
					String title = service.pendingTitle;
					// Clears the pending id and the receiver before playing, so a later load of
					// the same list does nothing.
					service.stopWaiting();
					AudioItem item = p.getItem(index);
					// The list may have changed since the request: the title finds the track again.
					for (int i = 0; title != null && item != null && !title.equals(item.title) && i < p.size(); i++) {
						if (title.equals(p.getItem(i).title))
							index = i;
					}
					service.setPlaylist(p);
					// play(int) falls back to the first track if the index is still invalid.
					service.play(index);
				}
			}
		});
	}

	/**
	 * A playlist manager built the expanded list (called on its worker thread). It reaches the
	 * service through its screen's setPlaylist, so nothing changes here.
	 */
	public static void onPlaylistExpanded(Playlist expanded) {
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Replaced on each create, so onPlaylistLoaded reaches the newest instance.
		instance = new WeakReference<AudioService>(this);
		broadcaster = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Channels exist from Android O on, and IMPORTANCE_LOW keeps the ongoing playback
		// notification silent.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL,
					getString(R.string.audio_service_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setShowBadge(false);
			notificationManager.createNotificationChannel(channel);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		bound = true;
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public void onRebind(Intent intent) {
		bound = true;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		bound = false;
		// Returning true makes the system call onRebind on the next bind, which sets bound again.
		// A stopped service stops as its last client leaves; a playing one keeps running.
		if (state == State.Stopped)
			stopSelf();
		return true;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent or an unknown action only runs the stop check below.
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action))
			play(intent);
		else if (ACTION_PAUSE.equals(action))
			pause();
		else if (ACTION_STOP.equals(action))
			stop();
		else if (ACTION_NEXT.equals(action))
			next();
		else if (ACTION_PREVIOUS.equals(action))
			previous();
		// Ends a service started for a command that left it stopped, unless a screen is bound or a
		// playlist load is pending.
		if (state == State.Stopped && !bound && pendingPlaylistId == null)
			stopSelf();
		// Not sticky: a killed process does not bring the service back with a null intent.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		stopWaiting();
		releasePlayer();
		stopForeground(true);
		// Clears the reference only if no newer instance has already replaced it.
		if (instance.get() == this)
			instance.clear();
		super.onDestroy();
	}

	public String getPlayAction() { return ACTION_PLAY; }
	public String getPauseAction() { return ACTION_PAUSE; }
	public String getStopAction() { return ACTION_STOP; }
	public String getNextAction() { return ACTION_NEXT; }
	public String getPreviousAction() { return ACTION_PREVIOUS; }

	/** The list given last, the same object; the screen that gave it shares its current index. */
	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist p) {
		playlist = p;
	}

	/**
	 * When on, playing the track that was stopped last starts where it stopped instead of at
	 * startPosition.
	 */
	public void setResume(boolean resume) {
		this.resume = resume;
	}

	public State getState() { return state; }
	public boolean isStopped() { return state == State.Stopped; }
	public boolean isPaused() { return state == State.Paused; }
	public boolean isPlaying() { return state == State.Playing; }

	/** A prepared track is loaded in the player. */
	public boolean hasTrack() {
		return player != null && prepared;
	}

	/** The current track comes over the network rather than from the app's assets. */
	public boolean isStreaming() {
		// Any non-asset track counts. While preparing, hasTrack is false, so this is false too.
		return hasTrack() && currentItem != null && !currentItem.isAsset();
	}

	/** In ms; -1 without a track. */
	public int getCurrentPosition() {
		return hasTrack() ? player.getCurrentPosition() : -1;
	}

	/** In ms; -1 without a track. */
	public int getDuration() {
		return hasTrack() ? player.getDuration() : -1;
	}

	/** The current track's title, or the no-track text. */
	public String getNowPlayingText() {
		// A fresh service and stop both leave nowPlayingText empty, which shows the no-track
		// string.
		return nowPlayingText.isEmpty() ? getString(R.string.no_track) : nowPlayingText;
	}

	/** The track being played or prepared, null when stopped. */
	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public void seekTo(int ms) {
		// Ignored while preparing or stopped. The broadcast carries the requested position, not
		// one read back from the player.
		if (hasTrack()) {
			player.seekTo(ms);
			sendBroadcast(BROADCAST_POSITION_CHANGED, EXTRA_SEEK_POSITION, ms);
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		// Repeat mode lives on the Playlist object, so it is shared with anything else holding
		// that playlist, and a newly set playlist brings its own.
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null)
			playlist.repeatMode = mode;
	}

	public Playlist.PlaylistMode getPlaylistMode() {
		return playlist != null ? playlist.playlistMode : Playlist.PlaylistMode.SEQUENTIAL;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Only the current player may start; a callback from any other MediaPlayer is dropped.
		if (mp != player)
			return;
		prepared = true;
		// The resume point applies only to the same track that was stopped last; otherwise
		// startPosition is used. Example: stopped at 42000 ms with resume on, replaying that item
		// seeks to 42000, while another item seeks to startPosition.
		int offset = resume && AudioItem.areSame(currentItem, stoppedItem) ? stoppedPosition : startPosition;
		// Cleared right away, so startPosition applies to a single prepare only.
		startPosition = 0;
		if (offset > 0)
			mp.seekTo(offset);
		mp.start();
		setState(State.Playing);
		// Math.max keeps a negative startPosition out of the broadcast; such an offset also skips
		// the seek.
		sendBroadcast(BROADCAST_POSITION_CHANGED, EXTRA_SEEK_POSITION, Math.max(offset, 0));
	}

	/** The end of a track: the playlist's repeat and shuffle modes choose the next, if any. */
	@Override
	public void onCompletion(MediaPlayer mp) {
		// No playlist, or next returning false because no track follows, means stop.
		if (playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_ENDED))
			startTrack();
		else
			stop();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail(getString(R.string.audio_service_error, nowPlayingText, what + "/" + extra));
		// Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
		return true;
	}

	/** PLAY: with PLAYLIST_ID naming a list the service doesn't hold, that list is loaded first. */
	private void play(Intent intent) {
		// -1 when the extra is absent, which play(int) turns into the first track.
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
		String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
		// Without both an id and a load intent, or when the id is the current playlist's, the
		// track plays straight from the current list.
		if (id == null || loadIntent == null || (playlist != null && id.equals(playlist.id))) {
			play(index);
			return;
		}
		// Drops any earlier wait first, so only the newest request is pending and at most one
		// receiver is registered.
		stopWaiting();
		pendingPlaylistId = id;
		pendingIndex = index;
		pendingTitle = intent.getStringExtra(EXTRA_TITLE);
		String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
		if (prefix != null) {
			// A manager reporting that the list was not loaded, or an error, ends the wait, and
			// the service stops itself if nothing else keeps it.
			managerReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent i) {
					stopWaiting();
					if (state == State.Stopped && !bound)
						stopSelf();
				}
			};
			// The manager's prefix scopes the actions: prefix P listens for P +
			// "broadcast.PLAYLIST_NOT_LOADED" and P + "broadcast.ERROR".
			IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(prefix + "broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			broadcaster.registerReceiver(managerReceiver, filter);
		}
		try {
			// The answer comes back through onPlaylistLoaded or the receiver above.
			loadIntent.send();
		} catch (PendingIntent.CanceledException e) {
			// A cancelled intent will never answer, so the wait ends at once.
			stopWaiting();
		}
	}

	private void stopWaiting() {
		// Can be called repeatedly; the receiver is unregistered at most once because the field is
		// nulled.
		pendingPlaylistId = null;
		if (managerReceiver != null)
			broadcaster.unregisterReceiver(managerReceiver);
		managerReceiver = null;
	}

	/** Plays track index; the paused current track resumes. An index of -1 plays the first. */
	private void play(int index) {
		if (playlist == null || playlist.size() == 0)
			return;
		// Example: -1 or an index past the end becomes 0.
		if (!playlist.isValidIndex(index))
			index = 0;
		// Resumes in place only when the paused track matches the requested row by type, uri and
		// title; any other row starts again from scratch.
		if (state == State.Paused && hasTrack() && AudioItem.areSame(currentItem, playlist.getItem(index))) {
			playlist.setCurrentIndex(index);
			player.start();
			setState(State.Playing);
			return;
		}
		// The current index is set first because startTrack reads the track from the playlist.
		playlist.setCurrentIndex(index);
		startTrack();
	}

	private void pause() {
		if (state == State.Playing && hasTrack()) {
			player.pause();
			setState(State.Paused);
		}
	}

	private void next() {
		// next moves the playlist's index itself; false means no track follows, and playback is
		// left as it is.
		if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL))
			startTrack();
	}

	private void previous() {
		if (playlist != null && playlist.previous())
			startTrack();
	}

	/** Prepares the playlist's current track; onPrepared starts it. */
	private void startTrack() {
		// The old player is released before the new item is read, and a null item turns into a
		// stop.
		releasePlayer();
		currentItem = playlist.getCurrentItem();
		if (currentItem == null) {
			stop();
			return;
		}
		// Falls back to the uri when the title is null or empty.
		nowPlayingText = currentItem.title != null && !currentItem.title.isEmpty() ? currentItem.title : currentItem.uri;
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (currentItem.isAsset()) {
				String folder = playlist.folder;
				// Asset uris are relative to the playlist folder: folder "a" with uri "b.mp3"
				// opens "a/b.mp3", and with no folder the uri is opened as it is.
				AssetFileDescriptor afd = getAssets().openFd(folder == null || folder.isEmpty() ? currentItem.uri : folder + "/" + currentItem.uri);
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				// MediaPlayer holds its own reference after setDataSource returns, so the
				// descriptor can be closed here.
				afd.close();
			} else {
				player.setDataSource(currentItem.uri);
			}
			sendBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED, EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
			sendBroadcast(BROADCAST_TRACK_CHANGED, null, null);
			// Screens learn the new title and track before the state turns Preparing. onPrepared
			// or onError follows asynchronously.
			setState(State.Preparing);
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			fail(getString(R.string.audio_service_error, nowPlayingText, e.getMessage()));
		}
	}

	/** Stops, then reports the error, so the screens keep the message a Stopped would clear. */
	private void fail(String message) {
		stop();
		sendBroadcast(BROADCAST_ERROR, EXTRA_ERROR_MESSAGE, message);
	}

	private void stop() {
		// Only a prepared track records a resume point, so stopping while preparing keeps the
		// previous one.
		if (hasTrack()) {
			stoppedItem = currentItem;
			stoppedPosition = player.getCurrentPosition();
		}
		releasePlayer();
		currentItem = null;
		nowPlayingText = "";
		setState(State.Stopped);
		// Tells screens to reset their position display to 0.
		sendBroadcast(BROADCAST_POSITION_CHANGED, EXTRA_SEEK_POSITION, 0);
	}

	private void releasePlayer() {
		if (player != null)
			player.release();
		player = null;
		// prepared is cleared with the player, so hasTrack stays false until the next onPrepared.
		prepared = false;
	}

	private void setState(State s) {
		state = s;
		// Copies the state into the shared Playlist, so holders of that playlist can read it
		// without the service.
		if (playlist != null)
			playlist.playerState = s;
		Intent intent = new Intent(BROADCAST_STATE_CHANGED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATE, s.name());
		// This service always reports player type 0.
		intent.putExtra(EXTRA_PLAYER_TYPE, 0);
		broadcaster.sendBroadcast(intent);
		showNotification();
	}

	private void sendBroadcast(String action, String key, Object value) {
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Only Integer and String values become extras; a null value sends the bare action, as
		// TRACK_CHANGED does.
		if (value instanceof Integer)
			intent.putExtra(key, (Integer) value);
		else if (value != null)
			intent.putExtra(key, (String) value);
		broadcaster.sendBroadcast(intent);
	}

	/** In the foreground while preparing or playing; a paused player keeps its notification. */
	private void showNotification() {
		if (state == State.Stopped) {
			stopForeground(true);
			return;
		}
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(nowPlayingText)
				.setContentText(playlist != null ? playlist.name : null)
				.setCategory(Notification.CATEGORY_TRANSPORT)
				.setOnlyAlertOnce(true)
				.setShowWhen(false);
		if (playlist != null && playlist.ownerClassName != null) {
			// Tapping reopens the owning screen, reusing it when it is already on top, with a
			// fromNotification flag.
			Intent open = new Intent().setClassName(this, playlist.ownerClassName)
					.putExtra("fromNotification", true)
					.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// Request code 0 with FLAG_UPDATE_CURRENT means each refresh updates the extras of the
			// same PendingIntent.
			builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | immutable()));
		}
		Notification notification = builder.build();
		// When paused, the service leaves the foreground but keeps the notification on screen by
		// posting it again under the same id.
		if (state == State.Paused) {
			stopForeground(false);
			notificationManager.notify(NOTIFICATION_ID, notification);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
		} else {
			startForeground(NOTIFICATION_ID, notification);
		}
	}

	private static int immutable() {
		// FLAG_IMMUTABLE exists from Android M on and is required for PendingIntents from Android
		// S on.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
	}
}
