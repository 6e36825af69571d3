/*
 * Runs as an IntentService that loads a playlist file, expands the current playlist with tracks
 * taken from string-array resources, and saves a playlist, reporting each outcome through local
 * broadcasts. Work intents are handled one at a time on the worker thread in onHandleIntent, while
 * CANCEL is caught earlier in onStartCommand on the main thread so it can flag the running loader
 * or expander at once. The loaded or expanded playlist is kept in a static field that other
 * components read through getCurrentPlaylist. Each status change is written to shared preferences
 * so readStatus and the is... helpers can check progress from any context. An expand can chain
 * into a save when a file name and the save flag are given.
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

import com.mivorio.dev794332.app1043106.Playlist.PlaylistExpander;
import com.mivorio.dev794332.app1043106.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio602009_PlaylistManager
extends IntentService
{


	/**
	 * Every action string starts with this prefix, which getActionPrefix exposes; onHandleIntent
	 * matches actions by exact string equality.
	 */
	private static String ACTION_PREFIX = "com.mivorio.dev794332.app1043106.Audio602009.PlaylistManager.";


	private static final String EXTRA_PREFIX = "com.mivorio.dev794332.app1043106.PlaylistManager.";
	private static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	/**
	 * When this extra is missing, LOAD uses one day; zero or a negative value turns off the age
	 * check in loadPlaylist.
	 */
	private static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	private static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	private static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	/**
	 * Resource IDs of four string arrays whose entries become the expanded playlist's files,
	 * titles, descriptions and track types.
	 */
	private static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	private static String BROADCAST_PREFIX = "com.mivorio.dev794332.app1043106.Audio602009.PlaylistManager.broadcast.";
	private static String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	/**
	 * Result broadcasts carry the playlist id and the PlaylistStatus enum name under these keys.
	 */
	private static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	private static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * Volatile because onStartCommand and onDestroy touch these on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistLoader playlistLoader;
	private volatile PlaylistExpander expander;

	/**
	 * Set only by CANCEL and never reset here, so later loads and expands handled by the same
	 * service instance also report as cancelled.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it is shared by every instance in the process; successful LOAD and EXPAND replace
	 * it, and EXPAND and SAVE read from it.
	 */
	private static Playlist currentPlaylist;

	static void setCurrentPlaylist(Playlist value)
	{
		currentPlaylist = value;
	}
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	private LocalBroadcastManager broadcastManager;
	public
	Audio602009_PlaylistManager()
	{
		super("Audio602009_PlaylistManager");
	}

	@Override
	public
	void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public
	void onDestroy()
	{
		// A loader doing a save is left running so the file write is not cut short; a loader doing
		// a load is marked cancelled through its state field.
		if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) && (playlistLoader.isRunning() || playlistLoader.isPending()))
		{
			playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED; // don't cancel while SAVING
		}
		if (expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public
	int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs on the main thread before the intent is queued, so CANCEL takes effect while a
		// job is still running; the intent still reaches super and is queued, and onHandleIntent
		// ignores it.
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (playlistLoader != null)
				{
					playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected
	void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (fileName == null || "".equals(fileName))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				Playlist playlist = loadPlaylist(fileName, maxAge);
				// Cancellation is checked only after the load returns, so a load cancelled midway
				// reports CANCELLED_LOADING even if it produced a playlist; a cancelled expander
				// left from an earlier EXPAND also counts.
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}
				if (playlist != null)
				{
					if (playlist != null)
					{
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// store the loaded playlist so that other components can get it
						currentPlaylist = playlist;
						// Receivers get only the file name and id and fetch the playlist itself
						// through getCurrentPlaylist.
						broadcast.putExtra(EXTRA_FILENAME, fileName);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
				else
				{
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Status here is STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist, or still
					// LOADING when the loader failed without throwing.
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(broadcast);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Takes a snapshot of the static field so that a change made elsewhere during
				// expansion does not affect this run.
				final Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				Playlist playlist = sourcePlaylist;
				final String playlistId = playlist.id;
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// False when the flag is missing or the name is empty; a null name passes this
				// test, so savePlaylist then rejects it with ERROR_SAVING and an error broadcast.
				final boolean saveAfterExpanding = (! "".equals(fileName)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					playlist = null;
					broadcastError(null, playlistId);
					return;
				}
				else if (playlist != null)
				{
					Resources resources = getResources();
					if (resources != null)
					{
						// Assigned to the field before use so that a CANCEL or onDestroy on the
						// main thread can reach it.
						expander = new PlaylistExpander(playlist.id, playlist.folder);
						if (expander != null)
						{
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							// The expanded playlist keeps its source's metadata.
							expander.description = playlist.description;
							expander.imageUrl = playlist.imageUrl;
							expander.link = playlist.link;
							expander.author = playlist.author;
							// Builds a new playlist from the four parallel arrays; the source
							// playlist object is not reused as the result.
							playlist = expander.setTracks(files, titles, descriptions, trackTypes).build();
						}
						else
						{
							playlist = null;
						}
					}
					else
					{
						playlist = null;
					}

				}
				// Checked after build, so a cancel that arrives during expansion discards the
				// result even when build succeeded.
				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else
				{
					if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService is told before the broadcast goes out and before any save.
						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// store the expanded playlist so that other components can get it
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}

						// Without a save, the status stays EXPANDED.
						if (! saveAfterExpanding)
						{
							return;
						}

						savePlaylist(playlist, fileName);

					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is current; a null playlist or a missing name ends in
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, fileName);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// deal with CANCEL in onStartCommand
			}
		}
	}

	private
	Playlist loadPlaylist(String fileName, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		playlistLoader = new PlaylistLoader();
		if (playlistLoader != null)
		{
			try
			{
				// Time is taken before the load starts, so the time spent loading is not added to
				// the file's age.
				final long now = System.currentTimeMillis();
				playlistLoader.load(this, fileName);
				// Only a load that was neither cancelled nor failed is checked for age. In every other case null
				// is returned.
				if (! playlistLoader.isCancelled() && ! playlistLoader.hasFailed())
				{
					long age = now - playlistLoader.lastModified;
					// Example: with maxAge one day (86,400,000 ms) and a file modified 25 hours
					// ago, age is 90,000,000, which is above the limit, so the status is STALE; a
					// modification time in the future gives a negative age and is also stale;
					// maxAge 0 accepts any age.
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
					{
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					}
					else
					{
						playlist = playlistLoader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// AudioService is told only about playlists that passed the age check.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException x)
			{
				// the playlist file doesn't exist
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				// FileNotFoundException is a subclass of IOException and is caught first, so only
				// other I/O failures reach here.
				setStatus(PlaylistStatus.ERROR_LOADING);
				e.printStackTrace();
			}
		}
		return playlist;
	}

	private
	void savePlaylist(Playlist playlist, String fileName)
	{
		if (playlist == null || fileName == null || "".equals(fileName))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// The saving loader replaces playlistLoader. onDestroy tells it apart from a load by the
			// SAVING status.
			playlistLoader = new PlaylistLoader(playlist);
			if (playlistLoader != null)
			{
				try
				{
					playlistLoader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(fileName);
				}
				catch (IOException e)
				{
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Updates the field used by broadcasts and also persists the value; commit writes
	 * synchronously, so readStatus sees the value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		persistStatus("STATUS", status);
	}

	private void persistStatus(String key, PlaylistStatus value)
	{
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev794332.app1043106.Audio602009.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status was ever stored; Enum.valueOf throws IllegalArgumentException
	 * if the stored name matches no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus value = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev794332.app1043106.Audio602009.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains("STATUS"))
			{
				final String name = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				value = PlaylistStatus.valueOf(name);
			}
		}
		return value;
	}
	/**
	 * These helpers read the persisted status rather than the instance field, so callers need no
	 * reference to the service and may see a value left by an earlier instance.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static
	Intent createLoadIntent(Context context, String fileName)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio602009_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// Max age 0 means loads started through this intent skip the staleness check.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private void broadcastPlaylistSaved(String fileName)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Reads the status field for its extra, so callers call setStatus first, as every caller here
	 * does; file name and id are added only when non-null.
	 */
	private void broadcastError(String fileName, String playlistId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
		{
			broadcast.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null)
		{
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	public
	static
	String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

}
