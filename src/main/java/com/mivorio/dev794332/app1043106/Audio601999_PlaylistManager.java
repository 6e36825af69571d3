/*
 * Runs playlist jobs on the IntentService worker thread, one intent at a time: loading a playlist
 * file, expanding the current playlist with track arrays from resources, and saving a playlist to
 * a file. The static currentPlaylist links the three jobs, since a successful load or expand
 * replaces it and SAVE and EXPAND read it. Each step records a PlaylistStatus both in a field and
 * in SharedPreferences, so the static readStatus helpers can report progress without a service
 * instance. Results go out as local broadcasts whose actions start with getActionPrefix(), while a
 * CANCEL intent is acted on at once in onStartCommand.
 */
package com.mivorio.dev794332.app1043106;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio601999_PlaylistManager extends IntentService {
	/**
	 * Of these actions, only LOAD_ACTION is built by a factory in this class (createLoadIntent);
	 * the others must be set on the intent by the caller.
	 */
	private static final String LOAD_ACTION = "com.mivorio.dev794332.app1043106.Audio601999.PlaylistManager.action.LOAD";
	private static final String EXPAND_ACTION = "com.mivorio.dev794332.app1043106.Audio601999.PlaylistManager.action.EXPAND";
	private static final String SAVE_ACTION = "com.mivorio.dev794332.app1043106.Audio601999.PlaylistManager.action.SAVE";
	private static final String CANCEL_ACTION = "com.mivorio.dev794332.app1043106.Audio601999.PlaylistManager.action.CANCEL";

	/**
	 * Static, so it outlives any one service instance and is shared with other code in this
	 * package through the package-private accessors.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * loader, expander and status are written on the worker thread and read on the main thread in
	 * onStartCommand and onDestroy; cancelled is set in onStartCommand and read on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;

	public Audio601999_PlaylistManager() {
		super("Audio601999_PlaylistManager");
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		Audio601999_PlaylistManager.currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return Audio601999_PlaylistManager.currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While a save is in progress the loader is the one doing the save, so it is not marked
		// cancelled then; any other running or pending loader or expander is stopped along with
		// the service.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so the cancel
			// reaches a job that onHandleIntent is still running; the cancelled flag then stays
			// set for this service instance.
			if (CANCEL_ACTION.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		// The CANCEL intent is still queued here, but onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (LOAD_ACTION.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra("com.mivorio.dev794332.app1043106.PlaylistManager.extra.FILENAME");
				// Without the extra, a copy up to one day old is accepted; see loadPlaylist for
				// how the age is checked.
				final long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev794332.app1043106.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// The cancel state is checked after loadPlaylist returns, so a cancel that arrives
				// during the load turns even a loaded playlist into CANCELLED_LOADING.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						final Intent doneIntent = new Intent();
						doneIntent.setAction(Audio601999_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
						doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast so a receiver that calls getCurrentPlaylist
						// finds the new playlist.
						Audio601999_PlaylistManager.currentPlaylist = playlist;
						doneIntent.putExtra("com.mivorio.dev794332.app1043106.PlaylistManager.extra.FILENAME", filename);
						doneIntent.putExtra("com.mivorio.dev794332.app1043106.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcaster.sendBroadcast(doneIntent);
					}
				} else {
					final Intent doneIntent = new Intent();
					doneIntent.setAction(Audio601999_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
					doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status left by loadPlaylist tells receivers why nothing loaded, for
					// example STALE, NOT_FOUND or ERROR_LOADING.
					doneIntent.putExtra("com.mivorio.dev794332.app1043106.PlaylistManager.extra.STATUS", status.name());
					doneIntent.putExtra("com.mivorio.dev794332.app1043106.PlaylistManager.extra.FILENAME", filename);
					broadcaster.sendBroadcast(doneIntent);
				}
			} else if (EXPAND_ACTION.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				final Playlist basePlaylist = Audio601999_PlaylistManager.currentPlaylist;
				if (basePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String baseId = basePlaylist.id;
				// The four array resource ids default to 0, and getStringArray throws
				// Resources.NotFoundException for 0, so callers must supply all four.
				final int fileResId = intent.getIntExtra("com.mivorio.dev794332.app1043106.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titleResId = intent.getIntExtra("com.mivorio.dev794332.app1043106.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descResId = intent.getIntExtra("com.mivorio.dev794332.app1043106.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypeResId = intent.getIntExtra("com.mivorio.dev794332.app1043106.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String filename = intent.getStringExtra("com.mivorio.dev794332.app1043106.PlaylistManager.extra.FILENAME");
				Playlist playlist = null;
				// An empty filename forces this to false. A null filename with the flag set stays
				// true, and savePlaylist then reports ERROR_SAVING after the expanded broadcast.
				final boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra("com.mivorio.dev794332.app1043106.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylist.id);
					return;
				} else if (basePlaylist != null) {
					final Resources resources = this.getResources();
					if (resources != null) {
						// The expander is kept in the field so onStartCommand and onDestroy can
						// cancel it while setTracks or build runs.
						expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
						if (expander != null) {
							final String[] files = resources.getStringArray(fileResId);
							final String[] titles = resources.getStringArray(titleResId);
							final String[] descriptions = resources.getStringArray(descResId);
							final String[] trackTypes = resources.getStringArray(trackTypeResId);

							// The expanded playlist keeps the base playlist's metadata.
							expander.description = basePlaylist.description;
							expander.imageUrl = basePlaylist.imageUrl;
							expander.link = basePlaylist.link;
							expander.author = basePlaylist.author;
							playlist = expander.setTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// A cancel during setTracks or build is reported instead of any playlist build
				// returned.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, baseId);
					return;
				}
				
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told about the new playlist before the broadcast goes out.
					AudioService.onPlaylistExpanded(playlist);
					
					if (playlist != null) {
						final Intent doneIntent = new Intent();
						doneIntent.setAction(Audio601999_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
						doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
						Audio601999_PlaylistManager.currentPlaylist = playlist;
						doneIntent.putExtra("com.mivorio.dev794332.app1043106.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcaster.sendBroadcast(doneIntent);
					}
					
					// The PLAYLIST_EXPANDED broadcast is already sent at this point; the save then
					// sends its own SAVED or ERROR broadcast.
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
						return;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, baseId);
				}
			} else if (SAVE_ACTION.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
						
				final String filename = intent.getStringExtra("com.mivorio.dev794332.app1043106.PlaylistManager.extra.FILENAME");
				// Saves whatever playlist the last load or expand stored; if none is stored,
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(Audio601999_PlaylistManager.currentPlaylist, filename);
			} else if (CANCEL_ACTION.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Returns the playlist only when the file loads and passes the age check; on every other path
	 * it returns null and the status says why.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// The time is read before loading, so the age is measured against the start of the
				// load and time spent loading does not count.
				final long currentTime = System.currentTimeMillis();
				loader.load(this, filename);
				// On cancel or failure the status is left as the caller set it, which is LOADING
				// on the LOAD path.
				if (loader.isCancelled() || loader.hasFailed())
					return playlist;
				final long age = currentTime - loader.lastModified;
				// A max age of 0 or less accepts any age. Otherwise, with a one-day limit, a copy
				// fetched 25 hours ago is STALE and null is returned. A negative age, with
				// lastModified after now, also counts as stale.
				if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
					playlist = loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				} else
					setStatus(PlaylistStatus.STALE);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		// Assigned to the field, so onDestroy can see it; status is SAVING during the save, and
		// onDestroy does not cancel this loader.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null)
			return;
		
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Every status change goes to both the volatile field, which this instance's broadcasts read,
	 * and SharedPreferences, which other components read through readStatus.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;
		saveStatus("STATUS", value);
	}
	
	private void saveStatus(String key, PlaylistStatus value) {
		final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev794332.app1043106.Audio601999.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit() writes before returning, so a readStatus call made right after sees the
				// new value.
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when no status has ever been stored; otherwise it returns the last value
	 * setStatus wrote, even if the service has since stopped.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev794332.app1043106.Audio601999.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(LOAD_ACTION, null, context, Audio601999_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev794332.app1043106.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 makes loadPlaylist accept a copy of any age.
		intent.putExtra("com.mivorio.dev794332.app1043106.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0);
		return intent;
	}
	
	private void broadcastSaved(String filename) {
		final Intent doneIntent = new Intent();
		doneIntent.setAction(Audio601999_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
		doneIntent.putExtra("com.mivorio.dev794332.app1043106.PlaylistManager.extra.FILENAME", filename);
		broadcaster.sendBroadcast(doneIntent);
	}
	
	/**
	 * STATUS is always added, taken from the current status field; FILENAME and PLAYLIST_ID are
	 * added only when non-null, so receivers must allow for either being absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent doneIntent = new Intent();
		doneIntent.setAction(Audio601999_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
		doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
		doneIntent.putExtra("com.mivorio.dev794332.app1043106.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			doneIntent.putExtra("com.mivorio.dev794332.app1043106.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			doneIntent.putExtra("com.mivorio.dev794332.app1043106.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcaster.sendBroadcast(doneIntent);
	}
	
	/**
	 * Broadcast actions are built as this prefix plus "broadcast." plus a name, for example the
	 * prefix followed by broadcast.ERROR.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev794332.app1043106.Audio601999.PlaylistManager.";
	}
}
