/*
 * A background service that loads a playlist from a named file, expands the current playlist with
 * tracks taken from four string-array resources, and saves a playlist to a file, reporting each
 * outcome by local broadcast. onStartCommand handles CANCEL at once on the main thread, while
 * IntentService passes every other action to onHandleIntent one at a time on its worker thread. A
 * loaded or expanded playlist goes into a static field that the EXPAND and SAVE actions read back.
 * Each call to setStatus writes the status to a private preferences file, so readStatus and the
 * is... helpers can check progress without listening for broadcasts.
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

public class Audio601984_PlaylistManager extends IntentService {

    // Constants
    private static final String ACTION_PREFIX = "com.mivorio.dev794332.app1043106.Audio601984.PlaylistManager.";
    /**
     * onHandleIntent matches these names by exact equality, so an intent with any other action
     * does nothing.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String EXTRA_PREFIX = "com.mivorio.dev794332.app1043106.PlaylistManager.";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    /**
     * An ERROR broadcast carries EXTRA_STATUS, plus the filename and playlist id only when they
     * are non-null.
     */
    public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    private static final String PERMANENT_PREF_FILE = ACTION_PREFIX.substring(0,
        ACTION_PREFIX.length()-1);

    // Instance data
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * This is null until onCreate runs, and every broadcast helper depends on it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Only a CANCEL intent sets this, and nothing resets it. Once it is true, every later LOAD on
     * this instance ends in CANCELLED_LOADING and every later EXPAND ends in CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;

    // Instance data
    private volatile Playlist.PlaylistLoader loader;
    /**
     * This is volatile because the worker thread assigns it while onStartCommand and onDestroy
     * cancel it from the main thread; the same holds for loader.
     */
    private volatile Playlist.PlaylistExpander expander;
    
    // A static field to store the current playlist.
    private static Playlist currentPlaylist;

    /**
     * This static field is shared by all instances. It is set after a successful LOAD or EXPAND
     * and is read by EXPAND and SAVE.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /*
     * The service stores its status in shared preferences, so it can be read
     * back here without receiving the broadcasts.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        // If no STATUS key has been stored yet, the result stays UNKNOWN.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = context.
            getSharedPreferences(PERMANENT_PREF_FILE, MODE_PRIVATE);
        if ((null != preferences) && preferences.contains("STATUS")) {
            final String statusName = preferences.getString("STATUS", 
                PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException when the stored name matches no
            // PlaylistStatus constant.
            result = PlaylistStatus.valueOf(statusName);
        }
        return result;
    }

    /**
     * Used to check whether the stored status says the manager is expanding
     * a playlist.
     */
    static boolean isExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING ||
            status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper context) {
    	final PlaylistStatus status = readStatus(context);
    	return (status == PlaylistStatus.SAVING ||
    		status == PlaylistStatus.EXPANDING);
    }
    
    // Constructor
    
    public Audio601984_PlaylistManager() {
        super("Audio601984_PlaylistManager");
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // The loader is marked cancelled only when the status is not SAVING, but a pending or
        // running expander is cancelled whatever the status.
        if (
            (status != PlaylistStatus.SAVING) &&
            (null != loader) && 
            ((loader.isPending()) || (loader.isRunning()))
        ) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }        
        if (
            (null != expander) &&
            ((expander.isPending()) || (expander.isRunning()))
        ) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a CANCEL reaches
        // a job that is already running on the worker thread. The intent is still passed to super
        // and later reaches onHandleIntent, where it does nothing.
        if (
            (null != intent) &&
            (ACTION_CANCEL.equals(intent.getAction()))
        ) {
            this.cancelled = true;
            if (null != loader) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (null != expander) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Called by IntentService on a worker thread, once for each intent queued
     * on that thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (null == intent) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // The status is set first so that isLoadingOrExpanding reports true while the file is
            // read.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // When the extra is absent, the maximum age defaults to one day. createLoadIntent
            // passes 0, which turns the staleness check in loadPlaylist off.
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                DateUtils.DAY_IN_MILLIS);
            if ((null == filename) || ("".equals(filename))) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // A cancelled expander left over from an earlier EXPAND on this instance also makes
            // this load count as cancelled.
            if (cancelled ||
                (null != loader) && (loader.isCancelled()) ||
                (null != expander) && (expander.isCancelled())
            ) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // A null result means the file was stale, missing, unreadable or failed to load. The
            // broadcast carries the current status name, such as STALE or NOT_FOUND, so receivers
            // can tell these apart.
            if (null == playlist) {
                final Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_STATUS, status.name());
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
            } else {
                if (null != playlist) {
                    final Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The current playlist is stored before the broadcast, so a receiver that
                    // calls getCurrentPlaylist sees the new playlist.
                    setCurrentPlaylist(playlist);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
            }
        }
        else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            final Playlist originalPlaylist = getCurrentPlaylist();
            if (null == originalPlaylist) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String playlistId = originalPlaylist.id;
            // A missing extra gives 0. Resources.getStringArray then throws NotFoundException, so
            // all four ids must be supplied.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // With a null filename this test passes, because null is not equal to "". savePlaylist
            // then rejects the null name and ends with ERROR_SAVING after the EXPANDED broadcast.
            final boolean saveAfterExpanding = 
                (!"".equals(filename)) &&
                (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
            Playlist playlist = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            } else if (null != originalPlaylist) {
                final Resources resources = this.getResources();
                if (null != resources) {
                    expander = new Playlist.PlaylistExpander(
                        originalPlaylist.id, originalPlaylist.name);
                    if (null != expander) {
                        final String[] files = resources.getStringArray(filesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descriptions = resources.getStringArray(descriptionsResId);
                        final String[] trackTypes = resources.getStringArray(trackTypesResId);
                        // The constructor takes only id and name, so the other metadata is copied
                        // across by hand.
                        expander.description = originalPlaylist.description;
                        expander.imageUrl = originalPlaylist.imageUrl;
                        expander.link = originalPlaylist.link;
                        expander.author = originalPlaylist.author;
                        // The built playlist keeps the original id, name and metadata but takes
                        // its tracks from the four resource arrays.
                        playlist = expander.setTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            if (
                (null != expander) &&
                (expander.isCancelled())
            ) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            } else if (null != playlist) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is told about the playlist before any broadcast goes out.
                AudioService.onPlaylistExpanded(playlist);
                if (null != playlist) {
                    final Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    setCurrentPlaylist(playlist);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
                // When saving follows, the status moves from EXPANDED to SAVING and then to SAVED
                // or ERROR_SAVING, and the SAVED or ERROR broadcast follows the EXPANDED one.
                if (saveAfterExpanding) {
                    savePlaylist(playlist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        }
        else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
        	// If there is no current playlist or the filename is null or empty, savePlaylist ends
        	// with ERROR_SAVING.
        	savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
        }
        else if (ACTION_CANCEL.equals(action)) {
            // Already done in onStartCommand
        }
    }
    
    /**
     * A fresh loader is stored in the field so that CANCEL and onDestroy can reach it. The result
     * is non-null only when the file is fresh. On cancel or failure the method returns null and
     * leaves the status at LOADING.
     */
    private Playlist loadPlaylist(String filename, final long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();
        Playlist result = null;
        if (loader != null) {
            try {
                // The time is read before the load, so the time spent loading does not count
                // toward the file's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if ((loader.isCancelled()) || (loader.hasFailed())) {
                    return result;
                }
                // For example, with maxAgeMillis of 86,400,000 (one day) and a file last modified
                // two days ago, diff is 172,800,000, which is larger, so the status becomes STALE
                // and the method returns null. A negative diff, meaning a future timestamp, also
                // counts as stale. A maxAgeMillis of 0 or less accepts any age.
                long diff = now - loader.lastModified;
                if (
                    (maxAgeMillis > 0) &&
                    ((diff < 0) ||
                    (diff > maxAgeMillis))
                ) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    result = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(result);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        // Both the SAVE action and saving after an EXPAND pass through this check.
        if ((null == playlist) || (null == filename) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces the field with a writer, so CANCEL marks the write cancelled; onDestroy leaves
        // it alone while status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (null == loader) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            // The SAVED broadcast carries only the filename.
            broadcastSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context,
            Audio601984_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // An age of 0 disables the staleness test, so a successful load is always treated as
        // FRESH.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    private void setStatus(final PlaylistStatus status) {
        // The field must be set before any broadcast, because broadcastError and the NOT_LOADED
        // broadcast read it.
        this.status = status;
        storeStatus("STATUS", status);
    }

    private void broadcastSaved(final String filename) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // This sends whatever status was set last, so callers call setStatus before
        // broadcastError.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }
    
    private void storeStatus(final String key, final PlaylistStatus status) {
        /* 
         * PERMANENT_PREF_FILE is ACTION_PREFIX without its trailing ".", the same
         * file readStatus reads.
         */
        SharedPreferences preferences =
            getSharedPreferences(PERMANENT_PREF_FILE, MODE_PRIVATE);
        if (null != preferences) {
            SharedPreferences.Editor editor = preferences.edit();
            if (null != editor) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new value can be read through readStatus as
                // soon as setStatus returns.
                editor.commit();
            }
        }
    }
    
    public static String getActionPrefix() {
    	return ACTION_PREFIX;
    }
    
}
