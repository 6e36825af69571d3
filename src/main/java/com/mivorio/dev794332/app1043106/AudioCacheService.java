/*
 * Runs an Android service, both bound and started, that keeps one current audio cache map selected
 * by a cache file name. It drives downloads, saves and loads by starting helper services with
 * intents, then reacting to their local broadcasts. Each result is matched against the current
 * file name, the save or load name in flight, or the set of pending download URIs before it
 * changes any state. Every download started here adds to downloadCount and puts the service in the
 * foreground. Each finished, cancelled or failed download counts it down, and at zero the service
 * saves if modified and leaves the foreground. Maps are shared through a static table keyed by
 * file name, and unsaved changes are found by comparing modifiedTime with savedTime.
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
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.mivorio.dev794332.app1043106.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements CacheController so that bound clients can call the public methods directly. Most of
 * those methods delegate to currentCache and return an empty, false or no-op result while it is
 * null, as it is after onDestroy.
 */
public class AudioCacheService extends Service implements CacheController {
    /**
     * The trailing dot makes every concatenated name read as the package followed by a suffix,
     * such as the package plus AudioCache.action.START.
     */
    private static final String
            PACKAGE_NAME = "com.mivorio.dev794332.app1043106.";

    /**
     * Actions that onStartCommand dispatches on. ACTION_START matches no branch and
     * ACTION_SET_ITEM has an empty branch, so both of them only start the service.
     */
    public static final String
            ACTION_START = PACKAGE_NAME + "AudioCache.action.START",
            ACTION_LOAD_CACHE = PACKAGE_NAME + "AudioCache.action.LOAD_CACHE",
            ACTION_SAVE_CACHE = PACKAGE_NAME + "AudioCache.action.SAVE_CACHE",
            ACTION_SET_ITEM = PACKAGE_NAME + "AudioCache.action.SET_ITEM",
            ACTION_DOWNLOAD = PACKAGE_NAME + "AudioCache.action.DOWNLOAD",
            ACTION_DELETE = PACKAGE_NAME + "AudioCache.action.DELETE";

    /**
     * Local broadcasts that this service sends to its clients, each with CATEGORY_DEFAULT.
     * BROADCAST_ERROR is used both for the generic error and for the error that carries a URI and
     * a message.
     */
    public static final String
            BROADCAST_DOWNLOADING = PACKAGE_NAME + "AudioCache.broadcast.DOWNLOADING",
            BROADCAST_DOWNLOADED = PACKAGE_NAME + "AudioCache.broadcast.DOWNLOADED",
            BROADCAST_ALREADY_CACHED = PACKAGE_NAME + "AudioCache.broadcast.ALREADY_IN_CACHE",
            BROADCAST_ERROR = PACKAGE_NAME + "AudioCache.broadcast.ERROR",
            BROADCAST_DELETED = PACKAGE_NAME + "AudioCache.broadcast.DELETED",
            BROADCAST_STATUS_CHANGED = PACKAGE_NAME + "AudioCache.broadcast.STATUS_CHANGE",
            BROADCAST_LOADED = PACKAGE_NAME + "AudioCache.broadcast.LOADED",
            BROADCAST_CANCELLED = PACKAGE_NAME + "AudioCache.broadcast.CANCELLED",
            BROADCAST_SAVED = PACKAGE_NAME + "AudioCache.broadcast.SAVED";

    /**
     * Extra keys for the outgoing broadcasts. Several of them, such as EXTRA_FROM_URI,
     * EXTRA_TO_PATH, EXTRA_AUTOPLAY and EXTRA_FILENAME, are also read back from the helpers'
     * broadcasts, so both sides must use the same strings.
     */
    public static final String
            EXTRA_STATUS = PACKAGE_NAME + "extra.STATUS",
            EXTRA_FILE = PACKAGE_NAME + "extra.FILE",
            EXTRA_ERROR_MESSAGE = PACKAGE_NAME + "extra.ERROR_MESSAGE",
            EXTRA_FROM_URI = PACKAGE_NAME + "extra.FROM_URI",
            EXTRA_TO_PATH = PACKAGE_NAME + "extra.TO_PATH",
            EXTRA_AUTOPLAY = PACKAGE_NAME + "extra.AUTOPLAY",
            EXTRA_FILENAME = PACKAGE_NAME + "extra.FILENAME",
            EXTRA_OVERWRITE = PACKAGE_NAME + "extra.OVERWRITE",
            EXTRA_ONLY_IF_CHANGED = PACKAGE_NAME + "extra.ONLY_IF_CHANGED",
            EXTRA_MERGE_AND_DELETE = PACKAGE_NAME + "extra.MERGE_AND_DELETE",
            EXTRA_AUTOPLAY_INTENT = PACKAGE_NAME + "extra.AUTOPLAY_INTENT";

    /**
     * Static, so maps stored here stay reachable after this service instance is destroyed, for as
     * long as the process lives. Created lazily by putCacheMap; until then getCacheMap returns
     * null for every name. A ConcurrentHashMap, keyed by cache file name.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * One id serves both startForeground and the progress updates, so each progress notify
     * replaces the foreground notification instead of adding a second one.
     */
    private static final int NOTIFICATION_ID = R.id.audio_download_notification;
    private static final String
            NOTIFICATION_CHANNEL = "audio_cache",
            SERVICE_PREFS_NAME = "AudioCacheService";

    /**
     * Capacity passed to every AudioCacheMap this service creates, and returned by
     * getDefaultCapacity.
     */
    private static final int DEFAULT_CACHE_SIZE = 1024;
    /**
     * Name of the cache that currentCache belongs to. While it is empty, saveIfModified and
     * persistCurrent start nothing, because startSave requires a non-empty name.
     */
    private String currentFileName = "";
    /**
     * savingFileName and loadingFileName name the save and load in flight, and results that carry
     * any other name are ignored. Both start null and are set to the empty string when onCreate
     * registers the matching receiver. A non-empty queuedFileName is loaded as soon as the current
     * save ends in any way.
     */
    private String savingFileName, loadingFileName, queuedFileName = "";
    /**
     * savedTime is set when a save is confirmed, to the time that save started (saveStartTime), so
     * changes made while it ran still count as unsaved.
     */
    private long modifiedTime, savedTime, saveStartTime;
    /**
     * URIs whose downloads this service is tracking. The set is created on the first add and set
     * back to null when its last entry is removed, so null means none; isPending accepts null.
     */
    private Set<String> pendingDownloads;
    /**
     * Downloads counted in by startDownloadForeground and not yet counted out. Every count-down
     * clamps it at zero, so surplus results cannot make it negative.
     */
    private int downloadCount;

    /**
     * Set in onCreate and used for every register, unregister and send, so no receiver or
     * broadcast works before onCreate.
     */
    LocalBroadcastManager localBroadcast;

    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and reused for the foreground notification and for
     * every progress update.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Each receiver is null before onCreate and after onDestroy. The null checks in onCreate keep
     * a receiver from being registered twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Optional external listener, told about each status change after the local broadcast has gone
     * out; null means none.
     */
    private StatusListener listener;

    /**
     * Turns the result of a map deletion into a DELETED broadcast or an error broadcast. It is
     * attached to each map that becomes current.
     */
    private AudioCacheMap.CacheDeleteCallback mapCallback =
            new AudioCacheMap.CacheDeleteCallback() {
                @Override
                public void onDeleteResult( String uri, String path, boolean success) {
                    // On failure the localized message includes the path that could not be
                    // deleted.
                    if (success) {
                        broadcastDeleted(uri, path);
                    } else {
                        broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                    }
                }
            };
    /**
     * mapCallback is declared above this field, so it is already assigned when this initializer
     * runs. In the reverse order the map would receive null.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, mapCallback);

    /**
     * Shared by every map that becomes current, so all state changes go through one place.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String uri, CacheState state) {
            // Stamping modifiedTime makes hasUnsavedChanges true until a save that started after
            // this moment is confirmed.
            modifiedTime = System.currentTimeMillis();
            broadcastStatusChanged(uri, state);
            if (listener != null) {
                listener.onStatusChanged(uri, state);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder that wraps this instance, through which clients reach the
        // public methods.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when clients bind again after
        // all of them have unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // All broadcasts are local to the process; none leave the app.
        localBroadcast = LocalBroadcastManager.getInstance(this);
        // Stores the application context rather than the service in a static field of
        // NetworkUtils; the application context lives as long as the process.
        NetworkUtils.context = getApplicationContext();
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // Channels exist from Android O on. The channel has low importance, is hidden on the lock
        // screen and shows no badge, lights or vibration. Earlier versions ignore the channel id
        // passed to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    NOTIFICATION_CHANNEL,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Covers a null map and the EMPTY sentinel, so a usable map is current before any command
        // arrives.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, mapCallback);
        }
        // From here on, state changes in the map stamp modifiedTime and are broadcast to clients.
        currentCache.statusListener = statusListener;

        // Each filter lists exactly the actions its receiver checks for. The default category lets
        // broadcasts that carry CATEGORY_DEFAULT match.
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter( "com.mivorio.dev794332.app1043106.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction( "com.mivorio.dev794332.app1043106.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction( "com.mivorio.dev794332.app1043106.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction( "com.mivorio.dev794332.app1043106.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction( "com.mivorio.dev794332.app1043106.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory( Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcast.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter( "com.mivorio.dev794332.app1043106.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction( "com.mivorio.dev794332.app1043106.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction( "com.mivorio.dev794332.app1043106.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory( Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcast.registerReceiver(saverReceiver, saverFilter);
                // Clears any save name in flight, so a stale SAVED, CANCELLED or ERROR result
                // cannot match.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter( "com.mivorio.dev794332.app1043106.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction( "com.mivorio.dev794332.app1043106.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction( "com.mivorio.dev794332.app1043106.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction( "com.mivorio.dev794332.app1043106.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory( Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcast.registerReceiver(loaderReceiver, loaderFilter);
                // Clears any load name in flight for the same reason, so a stale loader result
                // cannot match.
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.mivorio.dev794332.app1043106.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction( "com.mivorio.dev794332.app1043106.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction( "com.mivorio.dev794332.app1043106.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory( Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcast.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // One action per intent; each branch reads only the extras it needs.
        String action = intent.getAction();

        if (action.equals(ACTION_SAVE_CACHE)) {
            // A missing or empty name falls back to the current cache name. If both are empty,
            // startSave receives a null or empty name and starts nothing.
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if (filename == null || filename.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    filename = currentFileName;
                }
            }
            // The check is inverted: with EXTRA_ONLY_IF_CHANGED absent or false, force is true and
            // the save always starts. With it true, the save starts only when modifiedTime is
            // later than savedTime.
            boolean force = !intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            if (force || hasUnsavedChanges()) {
                saveCache(filename);
            }

        } else if (action.equals(ACTION_LOAD_CACHE)) {
            // Same fallback as the save branch: an empty name means the current cache.
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if (filename == null || filename.length() == 0) {
                if (currentFileName != null && currentFileName.length()> 0) {
                    filename = currentFileName;
                }
            }
            // Another name is selected first, so that its LOADED result is applied, not dropped.
            if (filename != null && !filename.equals(currentFileName)) {
                selectCache(filename);
            } else {
                // Reached for the current name, or with null when no name is known. loadCache
                // ignores null or empty names and a name that is already loading.
                loadCache(filename);
            }

        } else if (action.equals(ACTION_SET_ITEM)) {
            // nothing to do for this action

        } else if (action.equals(ACTION_DOWNLOAD)) {
            // Missing booleans default to false, and a missing autoplay PendingIntent stays null,
            // which startDownload accepts.
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoplayIntent =
                    intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            startDownload(uri, overwrite, autoplay, autoplayIntent);

        } else if (action.equals(ACTION_DELETE)) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            // The boolean result is dropped here. Clients learn the outcome from the DELETED or
            // error broadcasts.
            deleteCachedFile(uri);
        }

        // START_NOT_STICKY keeps the system from restarting the service with a null intent after
        // it is killed while commands are pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {

        // unregister the receivers
        if (downloaderReceiver != null) {
            // Each receiver is unregistered and nulled, so a later onCreate would register it
            // again. The save and load names are cleared because results for them can no longer be
            // received.
            localBroadcast.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcast.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcast.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcast.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The save still starts after the receivers are gone. startSave first puts the map into
        // the static table, so the map stays reachable by name.
        saveIfModified();
        if (currentCache != null) {
            // The map may stay in the static table, so it is detached from the listener and
            // callback of this service before the reference is dropped.
            currentCache.statusListener = null;
            currentCache.deleteCallback = null;
        }
        currentCache = null;

        super.onDestroy();
    }

    /**
     * Handles results from the downloader. A result is applied when its download was started for
     * the current cache name, or when the current map holds the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFileName = intent.getStringExtra( "com.mivorio.dev794332.app1043106.extra.AUDIO_CACHE_FILENAME");
            // For a download started while cache a was current, isCurrent is true while a is still
            // current. After a switch to b it is false, and the result is applied only if b's map
            // has the URI.
            boolean isCurrent = (cacheFileName != null && cacheFileName.equals(currentFileName));

            if( "com.mivorio.dev794332.app1043106.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra( EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0) {
                    if (isCurrent || currentCache.hasItem(uri)) {
                        String path = intent.getStringExtra( EXTRA_TO_PATH);
                        // Marks the item downloading and tracks it as pending; a duplicate add
                        // leaves the set unchanged. downloadCount is not changed here.
                        currentCache.setState(uri, CacheState.DOWNLOADING);
                        addPending(uri);
                        broadcastDownloading( uri, path);
                    }
                }
            }

            if( "com.mivorio.dev794332.app1043106.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra( EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0) {
                    if (isCurrent || currentCache.hasItem(uri)) {
                        String path = intent.getStringExtra( EXTRA_TO_PATH);
                        // The completed file is marked to keep before its state becomes
                        // DOWNLOADED.
                        currentCache.setKeep(uri, true);
                        currentCache.setState(uri, CacheState.DOWNLOADED);
                        // For another cache the updater's SAVED starts the autoplay instead.
                        boolean autoplay =
                                intent.getBooleanExtra( EXTRA_AUTOPLAY, false);
                        // A cancelled PendingIntent is ignored, so a failed autoplay does not stop
                        // the rest of the bookkeeping.
                        if (autoplay && isCurrent) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(
                                    EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignore) {
                                }
                            }
                        }
                        // Read before the removal below, because isPending would return false
                        // afterwards. For example, a pending URI from another cache still counts
                        // down here.
                        boolean updateCount = (isCurrent || isPending(uri));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded( uri, path);
                        if (updateCount) {
                            // With two downloads started, downloadCount is 2. The first DOWNLOADED
                            // takes it to 1 and nothing more happens; the second takes it to 0,
                            // saves if modified and removes the notification with the foreground.
                            if (--downloadCount <= 0) {
                                downloadCount = 0;
                                saveIfModified();
                                stopForeground(true);
                            }
                        }
                    }
                    // a download for another cache is recorded by the updater
                    if (!isCurrent) {
                        // Needs all three of cache name, key and path non-empty. The extras of the
                        // incoming broadcast, including autoplay and its PendingIntent, are copied
                        // first, then the name, KEY and PATH are set explicitly for the updater.
                        String filename = intent.getStringExtra( "com.mivorio.dev794332.app1043106.extra.AUDIO_CACHE_FILENAME");
                        String key = intent.getStringExtra(EXTRA_FROM_URI);
                        String path = intent.getStringExtra( EXTRA_TO_PATH);
                        if (!(filename == null || filename.isEmpty()) &&
                                !(key == null || key.isEmpty()) &&
                                !(path == null || path.isEmpty())) {
                            Intent updaterIntent = new Intent("com.mivorio.dev794332.app1043106.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra( "com.mivorio.dev794332.app1043106.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra( "com.mivorio.dev794332.app1043106.extra.KEY", key);
                            updaterIntent.putExtra( "com.mivorio.dev794332.app1043106.extra.PATH", path);
                            // Started as a foreground service so it may run while the app is in
                            // the background. Its SAVED, CANCELLED and ERROR results come back to
                            // AudioCacheUpdaterReceiver.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }

            // Shows only the last path segment in the notification. The split is on the last
            // slash, or on the last backslash if there is no slash. For example, /music/a.mp3
            // gives a.mp3, and a plain a.mp3 is kept as it is.
            if( "com.mivorio.dev794332.app1043106.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra( EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0) {
                    if (isCurrent || currentCache.hasItem(uri)) {
                        long bytesRead = intent.getLongExtra(
                                "com.mivorio.dev794332.app1043106.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra(
                                "com.mivorio.dev794332.app1043106.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra( EXTRA_TO_PATH);
                        String filename = "";
                        if (path != null) {
                            int lastSeparator = path.lastIndexOf('/');
                            if (lastSeparator < 0) {
                                lastSeparator = path.lastIndexOf('\\');
                            }
                            if (lastSeparator >= 0) {
                                filename = path.substring(lastSeparator + 1);
                            } else {
                                filename = path;
                            }
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int)totalBytes, (int)bytesRead, false)
                                .build();
                        // Updates the notification in place, because it uses the same id as the
                        // foreground notification.
                        notificationManager.notify(NOTIFICATION_ID, notification);
                    }
                }
            }

            // The state is set for any matching item, but the count goes down only for the current
            // cache or a pending URI, as with DOWNLOADED. No broadcast is sent here beyond the
            // state change.
            if( "com.mivorio.dev794332.app1043106.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra( EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0) {
                    if (isCurrent || currentCache.hasItem(uri)) {
                        currentCache.setState(uri, CacheState.CANCELLED);
                        if (isCurrent || isPending(uri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(uri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            if (--downloadCount <= 0) {
                                downloadCount = 0;
                                saveIfModified();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            // A non-empty message from the downloader is passed on with the URI; otherwise the
            // generic error is sent with an empty file extra.
            if( "com.mivorio.dev794332.app1043106.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra( EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0) {
                    if (isCurrent || currentCache.hasItem(uri)) {
                        currentCache.setState(uri, CacheState.ERROR);
                        String message = intent.getStringExtra( EXTRA_ERROR_MESSAGE);
                        if (message != null && message.length() > 0) {
                            broadcastErrorMessage(uri, message);
                        } else {
                            broadcastError();
                        }
                        if (isCurrent || isPending(uri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(uri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            if (--downloadCount <= 0) {
                                downloadCount = 0;
                                saveIfModified();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Only results for savingFileName count. All three outcomes clear it and then start any queued
     * load, so a load waiting for the save is not left stuck.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if( "com.mivorio.dev794332.app1043106.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFileName)) {
                    // If a save starts at t=100 and a change at t=120 sets modifiedTime to 120,
                    // this sets savedTime to 100. Since 120 is greater than 100, the change still
                    // counts as unsaved.
                    savedTime = saveStartTime;
                    broadcastSaved(filename);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            if( "com.mivorio.dev794332.app1043106.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            if( "com.mivorio.dev794332.app1043106.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles two kinds of load. Loads started by mergeCache carry EXTRA_MERGE_AND_DELETE; loads
     * started by loadCache do not, and are matched against currentFileName and loadingFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if( "com.mivorio.dev794332.app1043106.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // For a merge, the loaded map is looked up in the static table by its name. The
                // current map is merged into it, it becomes current under the current name, and
                // its own file and table entry are removed. A load result for the current name
                // itself is ignored.
                if (mergeAndDelete) {
                    if (filename != null && filename.length() > 0 &&
                            !filename.equals(currentFileName)) {
                        AudioCacheMap loadedCache = getCacheMap(filename);
                        if (loadedCache != null) {
                            if (loadedCache != null) {
                                loadedCache.deleteCallback = mapCallback;
                                loadedCache.statusListener = statusListener;
                                if (loadedCache != currentCache && currentCache != null) {
                                    loadedCache.merge(currentCache);
                                }
                                currentCache = loadedCache;
                                putCacheMap(currentFileName, currentCache);
                            }
                            // getFileStreamPath resolves the name in the app's private files
                            // directory. The delete runs in a FileDeleteTask whose result is not
                            // acted on.
                            File file = getFileStreamPath(filename);
                            String path = file.getAbsolutePath();
                            if (file.exists()) {
                                new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                    @Override
                                    public void onResult(boolean success) {

                                    }
                                }).execute(path);
                            }

                            // The flag makes later mergeCache calls skip this name, even after a
                            // restart, because it is stored in preferences.
                            markNotFound(AudioCacheService.this, filename);
                            if (filename != null && filename.length() > 0 && cacheMaps != null) {
                                cacheMaps.remove(filename);
                            }
                            // Stamping modifiedTime makes the next saveIfModified write the merged
                            // map under the current name.
                            modifiedTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                } else {
                    // The result is applied only if the name is still current. switchCache with
                    // loadChanges true merges the previous current map into the stored map for the
                    // name. The load name is cleared only after the switch.
                    if (filename != null && filename.length() > 0 && filename.equals(currentFileName)) {
                        switchCache(filename, true);
                        if (filename.equals(queuedFileName)) {
                            queuedFileName = "";
                        }
                        modifiedTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFileName = "";
                    } else if (filename != null && filename.equals(loadingFileName)) {
                        // The dropped load is over, so a later request for the name loads again.
                        loadingFileName = "";
                    }
                }
            }
            // A cancelled load is reported only when it matches the load in flight.
            if( "com.mivorio.dev794332.app1043106.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            }
            // In merge mode a missing file is flagged so mergeCache will not try the name again,
            // and no error is broadcast. A normal load reports an error only for the load in
            // flight.
            if( "com.mivorio.dev794332.app1043106.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
            // Errors from merge loads are dropped without a broadcast. Errors from normal loads
            // are reported only for the load in flight.
            if( "com.mivorio.dev794332.app1043106.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from the updater, which FileDownloaderReceiver starts for downloads made for
     * a cache that is not current. Only keys still pending count downloadCount down.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev794332.app1043106.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev794332.app1043106.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev794332.app1043106.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    // Autoplay runs here for downloads made for another cache, where
                    // FileDownloaderReceiver skipped it.
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(
                                EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignore) {
                            }
                        }
                    }
                    // DOWNLOADED is broadcast in both branches, but only a pending key is removed
                    // from the set and counted down.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        if (--downloadCount <= 0) {
                            downloadCount = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            // A cancelled or failed update only releases the pending count; no broadcast is sent
            // to clients.
            if("com.mivorio.dev794332.app1043106.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev794332.app1043106.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if (--downloadCount <= 0) {
                            downloadCount = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                }
            }
            if("com.mivorio.dev794332.app1043106.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev794332.app1043106.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if (--downloadCount <= 0) {
                            downloadCount = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Call once per started download. Each call counts in and calls startForeground again with the
     * same id, which replaces the notification.
     */
    private void startDownloadForeground(Notification notification) {
        downloadCount++;
        startForeground(NOTIFICATION_ID, notification);
    }

    /**
     * Saves the current map under the current name, and only when a change is newer than the last
     * confirmed save.
     */
    private void saveIfModified() {
        if (hasUnsavedChanges()) {
            startSave(currentFileName, currentCache);
        }
    }

    /**
     * Starts a save whether or not there are changes, and the name may differ from the current
     * one.
     */
    private void saveCache(final String filename) {
        startSave(filename, currentCache);
    }

    /**
     * Starts nothing for an empty name, a null map, or a name that is already being saved. Only
     * the name goes in the intent, so the map is put into the static table first. Saving another
     * name overwrites savingFileName, and results for the earlier save then no longer match.
     */
    private void startSave(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (map != null) {
                if (!filename.equals(savingFileName)) {
                    Intent intent = new Intent(this, AudioCacheSaver.class);
                    putCacheMap(filename, map);
                    intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
                    savingFileName = filename;
                    saveStartTime = System.currentTimeMillis();
                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    /**
     * Starts nothing for an empty name or a name already loading. It uses a plain startService,
     * unlike the saver and updater, and clears the queue when the queued name is the one being
     * loaded.
     */
    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, filename);
                loadingFileName = filename;
                startService(intent);
                if (filename.equals(queuedFileName)) {
                    queuedFileName = "";
                }
            }
        }
    }

    /**
     * Static, so code anywhere in the process can store maps. An empty name is ignored, and a null
     * map removes the name's entry.
     */
    public static void putCacheMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, before anything has been stored, or when the name has no
     * entry.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap instance = null;
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            instance = cacheMaps.get(filename);
        }
        return instance;
    }

    /**
     * Skips names flagged not found and the current name. It does not set loadingFileName; the
     * merge flag is what routes its LOADED result to the merge branch of the loader receiver.
     */
    public final void mergeCache(String filename) {
        if (filename.length() > 0) {
            boolean needLoad = true;
            if (isMarkedNotFound(this, filename)) {
                needLoad = false;
            }
            if (needLoad && !filename.equals(currentFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, filename);
                intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
                startService(intent);
            }
        }
    }

    /**
     * Stores the current map under its name, then saves it whether or not it changed.
     */
    private void persistCurrent() {
        putCacheMap(currentFileName, currentCache);
        saveCache(currentFileName);
    }

    /**
     * If no map is stored for the name, a fresh empty map becomes current and a load is started to
     * fill it. Otherwise the stored map gets the callbacks, optionally absorbs the previous map,
     * and becomes current. The name changes last, after the map.
     */
    private void switchCache(String selectionFileName, boolean loadChanges) {
        AudioCacheMap targetCache = getCacheMap(selectionFileName);
        if (targetCache == null) {
            currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, mapCallback);
            currentCache.statusListener = statusListener;
            putCacheMap(selectionFileName, currentCache);
            loadCache(selectionFileName);
        } else {
            targetCache.deleteCallback = mapCallback;
            targetCache.statusListener = statusListener;
            if (loadChanges && currentCache != null && targetCache != currentCache) {
                targetCache.merge(currentCache);
            }
            currentCache = targetCache;
        }
        this.currentFileName = selectionFileName;
    }

    /**
     * There are three cases. The same name returns at once. With no current name, the switch
     * merges the unnamed map's items into the selected cache. Otherwise the old cache is saved
     * under its own name before switching without merging.
     */
    public final void selectCache(String selectionFileName) {
        if (selectionFileName.length() > 0) {
            if (currentCache == null) {
                switchCache(selectionFileName, false);
            } else {
                if (selectionFileName.equals(currentFileName)) {
                    return;
                }
                if (currentFileName == null || currentFileName.length() <= 0) {
                    switchCache(selectionFileName, true);
                } else {
                    persistCurrent();
                    switchCache(selectionFileName, false);
                }
            }
        }
    }

    /**
     * Both times are in milliseconds. For example, a change at 500 after a save that started at
     * 400 leaves changes unsaved.
     */
    private boolean hasUnsavedChanges() {
        return modifiedTime > savedTime;
    }

    /**
     * The set is created lazily. ArraySet keeps a small set compact.
     */
    private void addPending(String uri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(uri);
    }

    /**
     * Returns false for a null URI or when nothing is pending.
     */
    final boolean isPending(String uri) {
        boolean result = false;
        if (pendingDownloads != null && uri != null) {
            result = pendingDownloads.contains(uri);
        }
        return result;
    }

    /**
     * A plain download with no overwrite and no autoplay.
     */
    public final boolean enqueueDownload(final String uri) {
        return startDownload(uri, false, false, null);
    }

    /**
     * The builder is shared. setOnlyAlertOnce keeps repeated progress updates from alerting again,
     * and setOngoing keeps the user from dismissing it.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    NOTIFICATION_CHANNEL)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon( android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns true when the URI is already pending, when its cached file exists, or when a
     * download was started. It returns false for a null map, an empty URI, or no available
     * network, and in those cases no state changes.
     */
    public final boolean startDownload(final String uri, boolean overwrite,
                                       boolean autoplay, PendingIntent autoplayIntent) {
        boolean result = false;
        if (isPending(uri)) {
            result = true;
        } else {
            if (currentCache != null) {
                if (uri != null && uri.length() > 0) {
                    // With overwrite false and an item whose file is still on disk, the item is
                    // marked READY, ALREADY_CACHED is broadcast and no download starts. If the
                    // file is gone, a new download is started.
                    if (!overwrite && currentCache.exists(uri)) {
                        String path = currentCache.getFilePath(uri);
                        File file = new File(path);
                        if (file.exists()) {
                            currentCache.setState(uri, CacheState.READY);
                            broadcastAlreadyCached(uri, path);
                            return true;
                        }
                    }
                    if (NetworkUtils.isAvailable()) {
                        // Only a started download enters the foreground, as only its result counts
                        // it down. This resets the shared builder's text left from earlier progress.
                        startDownloadForeground( getNotificationBuilder()
                                .setContentText("")
                                .build() );
                        // The directory is created before the download. The generated name is
                        // stored before getFilePath is read below, so the path given to the
                        // downloader uses it.
                        currentCache.setState(uri, CacheState.QUEUED);
                        new File(currentCache.getDirectory()).mkdirs();
                        String localName = currentCache.generateFileName(uri);
                        currentCache.setFileName(uri, localName);
                        Intent intent = new Intent(this, FileDownloader.class);
                        intent.putExtra(EXTRA_FROM_URI, uri);
                        intent.putExtra(EXTRA_TO_PATH, currentCache.getFilePath(uri));
                        intent.putExtra("com.mivorio.dev794332.app1043106.extra.ACCEPT_HEADER", "audio/*");
                        intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                        // Tags the download with the cache that was current when it started.
                        // Results compare this tag with currentFileName to decide isCurrent.
                        intent.putExtra("com.mivorio.dev794332.app1043106.extra.AUDIO_CACHE_FILENAME",
                                currentFileName);
                        intent.putExtra("com.mivorio.dev794332.app1043106.extra.TIMESTAMP",
                                System.currentTimeMillis());
                        if (autoplayIntent != null) {
                            intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                        }
                        intent.putExtra(EXTRA_OVERWRITE, false);
                        // The downloader is given text/html as a type to refuse, alongside the
                        // audio Accept header.
                        ArrayList<String> invalidMimeTypes = new ArrayList<>();
                        invalidMimeTypes.add("text/html");
                        intent.putStringArrayListExtra("com.mivorio.dev794332.app1043106.extra.UNACCEPTABLE_MIME_TYPES",
                                invalidMimeTypes);
                        startService(intent);
                        // The URI is marked pending right after the downloader is started; the
                        // DOWNLOADING report adds it again without effect.
                        addPending(uri);
                        result = true;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Only queued or downloading items are cancelled. The result comes back as a CANCELLED
     * broadcast, which sets the state and counts down.
     */
    public final void cancelDownload(String uri) {
        if (currentCache != null) {
            if (uri != null && uri.length() > 0) {
                CacheState state = currentCache.getState(uri);
                if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING) {
                    Intent intent = new Intent( "com.mivorio.dev794332.app1043106.FileDownloader.action.CANCEL", null,
                            getApplicationContext(), FileDownloader.class);
                    intent.putExtra( EXTRA_FROM_URI, uri);
                    intent.putExtra( "com.mivorio.dev794332.app1043106.extra.TIMESTAMP", System.currentTimeMillis());
                    intent.putExtra( "com.mivorio.dev794332.app1043106.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Requires an available network and an item in the map. A file on disk is deleted in a
     * background task that reports through broadcasts. A missing file only resets keep and state,
     * without a broadcast. Returns true whenever the item exists.
     */
    public final boolean deleteCachedFile(final String uri) {
        boolean result = false;
        if (currentCache != null && uri != null && uri.length() > 0) {
            if (NetworkUtils.isAvailable()) {
                if (currentCache.exists(uri)) {
                    final String path = currentCache.getFilePath(uri);
                    if (path != null && path.length() > 0) {
                        File file = new File(path);
                        if (file.exists()) {
                            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                @Override
                                public void onResult( boolean success) {
                                    if (success) {
                                        currentCache.setKeep(uri, false);
                                        currentCache.setState(uri, CacheState.READY);
                                        broadcastDeleted(uri, path);
                                    } else {
                                        broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            task.execute(path);
                        } else {
                            // No file is on disk, so the item is released and marked READY at
                            // once.
                            currentCache.setKeep(uri, false);
                            currentCache.setState(uri, CacheState.READY);
                        }
                    }
                    result = true;
                }
            }
        }
        return result;
    }

    public final boolean isCached(String uri) {
        boolean exists = false;
        if (currentCache != null) {
            exists = currentCache.exists(uri);
        }
        return exists;
    }

    public final void setKeep(String uri, boolean value) {
        if (currentCache != null) {
            currentCache.setKeep(uri, value);
        }
    }

    public final String getCacheDirectory() {
        // The empty string stands for no current map.
        return (currentCache != null) ? currentCache.getDirectory() : "";
    }

    /**
     * The path a cached file of that name has in the cache directory.
     */
    public final String getCacheFilePath(String fileName) {
        // With no current map the directory is empty, and java.io.File then resolves the name
        // against a system default directory instead of the cache directory.
        return new File(getCacheDirectory(), fileName).getPath();
    }

    public final CacheItem getCacheItem(String uri) {
        // Returns CacheItem.empty() rather than null when no map is current.
        return (currentCache != null) ? currentCache.getItem(uri) : CacheItem.empty();
    }

    public final boolean hasItem(String uri) {
        return (currentCache != null) ? currentCache.hasItem(uri) : false;
    }

    public final void setProgress(String uri, int value) {
        if (currentCache != null) {
            currentCache.setProgress(uri, value);
        }
    }

    public final void setState(String uri, CacheState state) {
        if (currentCache != null) {
            currentCache.setState(uri, state);
        }
    }

    public final void setProgressState(String uri, int progress, CacheState state) {
        if (currentCache != null) {
            currentCache.setProgressState(uri, progress, state);
        }
    }

    public final String getFilePath(final String uri) {
        return (currentCache != null) ? currentCache.getFilePath(uri) : "";
    }

    public final String getFileName(final String uri) {
        return (currentCache != null) ? currentCache.getFileName(uri) : "";
    }

    /**
     * Each broadcast builds a new intent with CATEGORY_DEFAULT and sends it through the local
     * manager, so only receivers in this process get it.
     */
    final void broadcastDownloading(String url, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, url);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
        localBroadcast.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String url, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, url);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
        localBroadcast.sendBroadcast(intent);
    }

    private void broadcastAlreadyCached(String url, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_CACHED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, url);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
        localBroadcast.sendBroadcast(intent);
    }

    private void broadcastStatusChanged(String uri, CacheState state) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_STATUS_CHANGED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The state travels as its enum name string under EXTRA_STATUS, with the URI under
        // EXTRA_FILE.
        intent.putExtra(AudioCacheService.EXTRA_STATUS, state.name());
        intent.putExtra(AudioCacheService.EXTRA_FILE, uri);
        localBroadcast.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        localBroadcast.sendBroadcast(intent);
    }

    final void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        localBroadcast.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        localBroadcast.sendBroadcast(intent);
    }

    final void broadcastDeleted(String url, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, url);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
        localBroadcast.sendBroadcast(intent);
    }

    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The empty EXTRA_FILE marks the generic error, as distinct from broadcastErrorMessage,
        // which carries a URI and a message.
        intent.putExtra(AudioCacheService.EXTRA_FILE, "");
        localBroadcast.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String uri, String message) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FILE, uri);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Stores a true flag under a key made of a prefix plus the cache name in the service's private
     * preferences. apply writes the change to disk in the background.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(SERVICE_PREFS_NAME,
                    MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    String key = "notfound_" + filename;
                    editor.putBoolean(key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Returns false for an empty name or an unset key, so unknown names are treated as present.
     */
    private static boolean isMarkedNotFound(Context context, String filename) {
        boolean missing = false;
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(SERVICE_PREFS_NAME,
                    MODE_PRIVATE);
            if (prefs != null) {
                String key = "notfound_" + filename;
                missing = prefs.getBoolean(key, false);
            }
        }
        return missing;
    }

    /**
     * Package-private access to the capacity used for new maps.
     */
    static int getDefaultCapacity() {
        return DEFAULT_CACHE_SIZE;
    }
}
