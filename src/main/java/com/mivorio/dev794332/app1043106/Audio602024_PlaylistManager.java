/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, with one static
 * current playlist shared across service instances and callers. Each step records a PlaylistStatus
 * both in a volatile field and in private shared preferences, so the static helpers can report
 * progress from any context. Results go out as local broadcasts built on ACTION_PREFIX. A load
 * reads a file through Playlist.PlaylistLoader and turns down files older than a maximum age. An
 * expansion builds tracks from string-array resources through Playlist.PlaylistExpander and can
 * then save. Cancel requests are acted on in onStartCommand on the main thread, before the worker
 * reaches them.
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

public class Audio602024_PlaylistManager extends IntentService {

    private static final String ACTION_PREFIX = "com.mivorio.dev794332.app1043106.Audio602024.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String LOG_PREFIX = "Audio602024";
    private static final String LOG_TAG = LOG_PREFIX + "_PlaylistManager";
    private static final String PREF_NAME = "com.mivorio.dev794332.app1043106.Audio602024.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    private static final String FILENAME = "com.mivorio.dev794332.app1043106.PlaylistManager.extra.FILENAME";
    private static final String PLAYLIST_ID = "com.mivorio.dev794332.app1043106.PlaylistManager.extra.PLAYLIST_ID";
    private static final String FILES_RES_ID = "com.mivorio.dev794332.app1043106.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RES_ID = "com.mivorio.dev794332.app1043106.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID = "com.mivorio.dev794332.app1043106.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID = "com.mivorio.dev794332.app1043106.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String MAX_AGE_MILLISECS = "com.mivorio.dev794332.app1043106.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String SAVE_AFTER_EXPANDING = "com.mivorio.dev794332.app1043106.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String STATUS = "com.mivorio.dev794332.app1043106.PlaylistManager.extra.STATUS";
    private LocalBroadcastManager localBroadcaster;
    private static final String PLAYLIST_LOADED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ERROR_ACTION = ACTION_PREFIX + "broadcast.ERROR";
    /**
     * Shared by every instance and by callers of the static accessors; broadcastPlaylistLoaded and
     * broadcastPlaylistExpanded replace it just before they broadcast.
     */
    private static Playlist currentPlaylist = null;
    /**
     * These fields are volatile: loadTask, status and expandTask are written on the worker thread
     * and read on the main thread in onStartCommand and onDestroy, and cancelled is set in
     * onStartCommand and read on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loadTask;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistExpander expandTask;
    private volatile boolean cancelled;

    public Audio602024_PlaylistManager() {
        super(LOG_TAG);
    }

    //////////////////////////////////////////////////////////////////////////
    ///
    /// Service methods
    ///
    //////////////////////////////////////////////////////////////////////////

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // loadTask also holds the PlaylistLoader that savePlaylist writes with, so the SAVING
        // check leaves a save untouched while still marking a pending or running load CANCELLED.
        if ((status != PlaylistStatus.SAVING) && (loadTask != null) && (loadTask.isPending() || loadTask.isRunning()))
            loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if ((expandTask != null) && (expandTask.isPending() || expandTask.isRunning())) {
            expandTask.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel is handled here because onStartCommand runs at once on the main thread, while
            // onHandleIntent only reaches an intent after the earlier queued ones finish.
            if (ACTION_CANCEL.equals(action)) {
                // Only ever set to true in this class, so every later load or expansion handled by
                // this instance is treated as cancelled; a save does not check it. A new service
                // instance starts with false.
                cancelled = true;
                if (loadTask != null)
                    loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expandTask != null)
                    expandTask.cancel();
                stopSelf();
            }
        }
        // The cancel intent is queued too, but onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(FILENAME);
                // An absent extra means one day; createLoadIntent passes 0, which turns off the
                // staleness check in loadPlaylist.
                final long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if ((filename != null) && (!"".equals(filename))) {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                    // Checked after the load returns because a cancel can arrive while it runs; an
                    // expansion this instance already cancelled also makes the load count as
                    // cancelled.
                    if (cancelled || ((loadTask != null) && loadTask.isCancelled()) || ((expandTask != null) && expandTask.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadedPlaylist != null) {
                        broadcastPlaylistLoaded(loadedPlaylist, filename);
                    } else {
                        broadcastPlaylistNotLoaded(filename);
                    }
                } else {
                    // Reached on a null or empty filename.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Reads the static field once, so a playlist replaced on another thread can't
                // change what this expansion works on.
                final Playlist plist = currentPlaylist;
                if (plist != null) {
                    final String playlistId = plist.id;
                    // Each id names a string-array resource that is passed to setTracks.
                    final int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(FILENAME);
                    // Needs SAVE_AFTER_EXPANDING to be true and a filename that isn't empty; a
                    // null filename still passes here, but savePlaylist then turns it down with
                    // ERROR_SAVING.
                    final boolean shouldSave = ((!"".equals(filename)) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false));
                    Playlist expandedPlaylist = null;
                    // A cancel that came before expansion starts skips the resource reads
                    // entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, plist.id);
                        return;
                    } else if (plist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // Stored in the field before building so that onStartCommand or
                            // onDestroy can cancel it while build runs; the playlist metadata is
                            // copied onto it.
                            expandTask = new Playlist.PlaylistExpander(plist.id, plist.name);
                            if (expandTask != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                expandTask.author = plist.author;
                                expandTask.description = plist.description;
                                expandTask.imageUrl = plist.imageUrl;
                                expandTask.link = plist.link;
                                expandedPlaylist = expandTask.setTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked again because a cancel can land during build.
                    if ((expandTask != null) && expandTask.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before the broadcast; the broadcast method is what
                        // makes the expanded playlist current.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        broadcastPlaylistExpanded(expandedPlaylist);
                        if (shouldSave) {
                            savePlaylist(expandedPlaylist, filename);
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
                final String filename = intent.getStringExtra(FILENAME);
                // The filename is checked inside savePlaylist, which also reports a null current
                // playlist as ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // pass. Handled in onStartCommand.
            }
        }
    }

    /**
     * Gives back a playlist only when the file loads and is fresh; otherwise it returns null, and
     * the status tells why: STALE, NOT_FOUND, ERROR_LOADING, or LOADING after a cancel or failure.
     */
    private Playlist loadPlaylist(final String filename, long maxAge) {
        Playlist plist = null;
        loadTask = new Playlist.PlaylistLoader();
        if (loadTask != null) {
            try {
                // The time is taken before loading, so the time spent reading doesn't count toward
                // the file's age.
                long curTime = System.currentTimeMillis();
                loadTask.load(this, filename);
                if (loadTask.isCancelled() || loadTask.hasFailed()) {
                    // pass. No playlist is returned.
                } else if ((maxAge > 0) && ((curTime - loadTask.lastModified < 0) || ((curTime - loadTask.lastModified) > maxAge))) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    // Only this path builds a playlist; it becomes current later, in
                    // broadcastPlaylistLoaded.
                    plist = loadTask.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(plist);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return plist;
    }

    /**
     * Writes through a PlaylistLoader that wraps the playlist and is kept in loadTask. Success
     * sets SAVED, broadcasts and returns. A null playlist, a null or empty filename, or an
     * IOException falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(final Playlist plist, final String filename) {
        if (plist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loadTask = new Playlist.PlaylistLoader(plist);
            if (loadTask == null) {
                return;
            }
            try {
                loadTask.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field first, so broadcasts built next carry the new status, and then persists it
     * for readStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatusPreference(PREF_STATUS, status);
    }

    private void writeStatusPreference(String key, PlaylistStatus value) {
        final SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(key, value.name());
                // commit writes synchronously, so a readStatus call made after this returns sees
                // the new value.
                edit.commit();
            }
        }
    }

    /**
     *
     * @param context - the Context whose shared preferences will provide the status
     * @return the stored status of the last playlist operation, or UNKNOWN if none is stored
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            final String value = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(value);
        }
        return status;
    }

    /**
     * Goes by the persisted status, not by a running instance, so it reports the last recorded
     * state even when no service is alive.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Either state means the worker is busy with the playlist in a way that changes it.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * The max age of 0 makes the loader accept a file of any age, never STALE.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent load = new Intent(ACTION_LOAD, null, context, Audio602024_PlaylistManager.class);
        load.putExtra(FILENAME, filename);
        load.putExtra(MAX_AGE_MILLISECS, 0L);
        return load;
    }

    //////////////////////////////////////////////////////////////////////////
    ///
    /// Broadcast methods
    ///
    //////////////////////////////////////////////////////////////////////////

    private void broadcastPlaylistLoaded(Playlist loadedPlaylist, final String filename) {
        if (loadedPlaylist != null) {
            final Intent intent = new Intent();
            intent.setAction(PLAYLIST_LOADED_ACTION);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before sending so that receivers calling getCurrentPlaylist get the playlist
            // named by PLAYLIST_ID.
            currentPlaylist = loadedPlaylist;
            intent.putExtra(FILENAME, filename);
            intent.putExtra(PLAYLIST_ID, loadedPlaylist.id);
            localBroadcaster.sendBroadcast(intent);
        }
    }

    /**
     * The STATUS extra carries the reason the load gave nothing, which loadPlaylist has already
     * set.
     */
    private void broadcastPlaylistNotLoaded(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(PLAYLIST_NOT_LOADED_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS, status.name());
        intent.putExtra(FILENAME, filename);
        localBroadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME, filename);
        localBroadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist expandedPlaylist) {
        if (expandedPlaylist != null) {
            final Intent intent = new Intent();
            intent.setAction(PLAYLIST_EXPANDED_ACTION);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = expandedPlaylist;
            intent.putExtra(PLAYLIST_ID, expandedPlaylist.id);
            localBroadcaster.sendBroadcast(intent);
        }
    }

    /**
     * Filename and playlist id are added only when non-null, so receivers must handle either extra
     * being absent; STATUS is always present.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(ERROR_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS, status.name());
        if (filename != null) {
            intent.putExtra(FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(PLAYLIST_ID, playlistId);
        }
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Lets receivers build their filter actions from the same prefix the broadcasts use.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
