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

public class Audio602002_PlaylistManager extends IntentService {

	/**
	 * One day.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;
	
	/**
	 * An extra fired with broadcasts to indicate the file that was referred
	 * to by a requested operation.
	 */
	static final String EXTRA_FILENAME = "com.mivorio.dev794332.app1043106.PlaylistManager.extra.FILENAME";
	
	/**
	 * An extra fired with broadcasts to identify the playlist that was
	 * loaded or expanded.
	 */
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev794332.app1043106.PlaylistManager.extra.PLAYLIST_ID";
	
	static final String EXTRA_STATUS = "com.mivorio.dev794332.app1043106.PlaylistManager.extra.STATUS";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev794332.app1043106.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev794332.app1043106.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev794332.app1043106.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev794332.app1043106.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev794332.app1043106.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev794332.app1043106.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Prefix shared by the actions handled and the broadcasts fired by this service.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev794332.app1043106.Audio602002.PlaylistManager.";
	}
	static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	public static final String ACTION_BROADCAST_PLAYLIST_LOADED =
			getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED =
			getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_BROADCAST_PLAYLIST_SAVED =
			getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED =
			getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_BROADCAST_ERROR =
			getActionPrefix() + "broadcast.ERROR";
	
	private LocalBroadcastManager broadcastManager;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;

	public Audio602002_PlaylistManager() {
		super("Audio602002_PlaylistManager");
	}

	
	/**
	 * Static, so it is shared by all instances and outlives the service. Receivers of the loaded
	 * and expanded broadcasts read it through getLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist = null;
	static void setLoadedPlaylist(Playlist p) { loadedPlaylist = p; }
	static Playlist getLoadedPlaylist() { return loadedPlaylist; }
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	// ****** Stop playlist processing as soon as this service is destroyed or stopped
	@Override
	public void onDestroy() {
		// A loader that is writing during SAVING is left running so destroying the service does
		// not interrupt the write.
		if (status != PlaylistStatus.SAVING) {
			if ((null != playlistLoader) && (playlistLoader.isRunning() || playlistLoader.isPending()))
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (null != playlistExpander && (playlistExpander.isRunning() || playlistExpander.isPending()))
			playlistExpander.cancel();
		
		super.onDestroy();
	}
	
	// ****** Handle calls to this service
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread while onHandleIntent may be busy on the worker thread.
		// Acting here stops a running load or expand at once instead of after the queue drains.
		// The fields are volatile so the worker sees the change.
		if (null != intent && ACTION_CANCEL.equals(intent.getAction())) {
			// cancelled is never cleared, so every later LOAD or EXPAND on this service instance
			// reports cancelled.
			cancelled = true;
			if (null != playlistLoader)
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (null != playlistExpander)
				playlistExpander.cancel();
			stopSelf();
		}
		// The intent is still passed on and queued; onHandleIntent does nothing with
		// ACTION_CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Handles a new loading, expanding, or saving request
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (null != intent) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs =
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				
				// .............................
				// Load the specified filename
				// .............................
				if ((null == filename) || ("".equals(filename))) {
					
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					
				} else {
					
					final Playlist p =
							loadPlaylist(filename, maxAgeMillisecs);
	
					// Was the playlist loaded successfully?
					if (cancelled || ((null != playlistLoader) && playlistLoader.isCancelled()) || ((null != playlistExpander) && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (null != p) {
						broadcastPlaylistLoaded(filename, p);	
					} else {
						broadcastPlaylistNotLoaded(filename);
					}
					
				}
				
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// The broadcasts below replace loadedPlaylist, so this local keeps the playlist
				// being expanded.
				Playlist previousPlaylist = loadedPlaylist; // need a local copy in case loadedPlaylist is 
				// updated with the new playlist from this service during the expansion process below
				if (null != previousPlaylist) {
					String playlistId = previousPlaylist.id;
					// These ids default to 0, which names no resource, so callers must supply all
					// four.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					final boolean saveAfterExpanding = (!"".equals(filename)) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
					
					// ..............................
					// Expand the provided playlist
					// ..............................
					Playlist p = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, previousPlaylist.id);
						return;
					} else if (null != previousPlaylist) {
						Resources res = getResources();
						if (null != res) {
							playlistExpander = new Playlist.PlaylistExpander(previousPlaylist.id, previousPlaylist.name);
							if (null != playlistExpander) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								playlistExpander.description = previousPlaylist.description;
								playlistExpander.imageUrl = previousPlaylist.imageUrl;
								playlistExpander.link = previousPlaylist.link;
								playlistExpander.author = previousPlaylist.author;
								p = playlistExpander
									.setTracks(files, titles, descriptions, trackTypes)
									.build();
							}
						}
					}
					
					// Was the playlist expanded successfully?
					if ((null != playlistExpander) && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (null != p) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(p);
						broadcastPlaylistExpanded(p);
						if (saveAfterExpanding) {
							savePlaylist(p, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				// ..................................
				// Save the currently loaded playlist
				// ..................................
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(loadedPlaylist, filename);
				
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}
	
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist p = null;
		
		playlistLoader = new Playlist.PlaylistLoader();
		if (null != playlistLoader) {
			try {
				final long currentMillis = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// load may be cancelled or fail without throwing; p then stays null, and the caller
				// reports a cancel as CANCELLED_LOADING and a failure with a not-loaded broadcast.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					final long ageMillis = currentMillis - playlistLoader.lastModified;
					// A max age of 0 or less turns off the age check, which is why
					// createLoadIntent passes 0. A negative age (lastModified later than now) counts
					// as stale. Example with the default: fetched 25 h ago gives 90,000,000 >
					// 86,400,000, so STALE and p stays null.
					if ((maxAgeMillisecs > 0) && ((ageMillis < 0) || (ageMillis > maxAgeMillisecs))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						p = playlistLoader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Status turns FRESH only after the playlist is read, so a throwing load leaves
						// NOT_FOUND or ERROR_LOADING instead.
						AudioService.onPlaylistLoaded(p);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return p;
	}
	
	private void savePlaylist(final Playlist p, final String filename) {
		// A null playlist, null filename or empty filename falls through to ERROR_SAVING and an
		// error broadcast carrying the filename.
		if ((null != p) && (null != filename) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(p);
			if (null == playlistLoader) return;
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// A successful save returns here, so the error code below runs only on failure.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Responsible for storing the current status of the playlist manager,
	 * both in this service and in shared preferences.
	 * @param s
	 */
	private void setStatus(PlaylistStatus s) {
		// Every change is persisted so clients can query state through readStatus without binding
		// to the service.
		status = s;
		storeStatusPref("STATUS", status);
	}
	
	/**
	 * Stores the current playlist status into shared preferences for this
	 * application so that it can be read at anytime by activity clients
	 * @param key
	 * @param status
	 */
	private void storeStatusPref(final String key, final PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev794332.app1043106.Audio602002.PlaylistManager",
				Context.MODE_PRIVATE);
		if (null != prefs) {
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a readStatus right after setStatus sees the new
				// value.
				editor.commit();
			}
		}
	}
	
	/**
	 * Reads and returns the most recent playlist status that
	 * has been written to shared preferences for this application.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(
				"com.mivorio.dev794332.app1043106.Audio602002.PlaylistManager",
				Context.MODE_PRIVATE);
		if (null != prefs) {
			// Without a stored value the result stays UNKNOWN.
			if (prefs.contains("STATUS")) {
				String status = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(status);
			}
		}
		
		return result;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING)
				);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING)
				);
	}
	
	/**
	 * Creates an intent that Audio602002_PlaylistManager can use to load the 
	 * specified playlist, regardless of its age
	 * 
	 * @param context
	 * @param filename
	 * @return the load intent
	 */
	static Intent createLoadIntent(final Context context,
			final String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio602002_PlaylistManager.class);
		intent.putExtra(Audio602002_PlaylistManager.EXTRA_FILENAME, filename);
		// 0 disables the age check in loadPlaylist, so the file is loaded however old it is.
		intent.putExtra(Audio602002_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Broadcasts the loaded playlist to anyone listening
	 * 
	 * @param filename The filename from which the playlist was loaded
	 * @param p The resulting playlist
	 */
	private void broadcastPlaylistLoaded(String filename, Playlist p) {
		if (null != p) {
			Intent intent = new Intent();
			intent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before sending so receivers that call getLoadedPlaylist get this playlist.
			setLoadedPlaylist(p);
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, p.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	/**
	 * Broadcasts that a new playlist has been expanded to anyone listening
	 * 
	 * @param playlist The new playlist
	 */
	private void broadcastPlaylistExpanded(final Playlist playlist) {
		if (null != playlist) {
			Intent intent = new Intent();
			intent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Replaces the loaded playlist before listeners are told.
			setLoadedPlaylist(playlist);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	/**
	 * Broadcasts that a playlist has been saved to anyone listening
	 * 
	 * @param filename The filename of the playlist that was saved
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Broadcasts that a playlist failed to load to anyone listening
	 * 
	 * @param filename The filename of the playlist that failed to load
	 */
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Tells receivers why nothing was loaded: STALE, NOT_FOUND, ERROR_LOADING, or LOADING when
		// the loader failed without throwing.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Broadcasts a playlist problem to the listening activity
	 * 
	 * @param filename the file that was being loaded or saved
	 * @param playlistId the playlist that was being expanded
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is always sent. The filename and playlist id are added only when known, so
		// receivers must allow either to be absent.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (null != filename)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (null != playlistId)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

}
