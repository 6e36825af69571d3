/*
 * Records a finished download in a cache file other than the live one, running as a foreground
 * IntentService. It takes the map from AudioCacheService's store, or loads it from its file, or
 * starts an empty one, and publishes it so later requests share the same object. It then applies
 * the three setters and writes the map back with AudioCacheSaver.write.
 */
package com.mivorio.dev794332.app1043106;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev794332.app1043106.CacheItem.CacheState;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in the cache file it belongs to when that cache is not the current
 * one: marks EXTRA_KEY downloaded and kept, with the file of EXTRA_PATH, and saves that cache.
 * Answers SAVED or ERROR carrying all the request's extras. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String PACKAGE_NAME = "com.mivorio.dev794332.app1043106.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startWorkerForeground(this, R.id.audio_cache_updater_notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(PACKAGE_NAME + "extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(PACKAGE_NAME + "extra.KEY");
        String path = intent.getStringExtra(PACKAGE_NAME + "extra.PATH");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                // With no published map and no file, an empty default-capacity map is used, so the
                // first download recorded for a cache creates its file.
                map = getFileStreamPath(filename).exists()
                        ? AudioCacheLoader.read(this, filename)
                        : new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                // Published before the write, so the in-memory map keeps the update even if saving
                // fails.
                AudioCacheService.putCacheMap(filename, map);
            }
            // Only the last path segment is stored, since AudioCacheMap resolves file names
            // against its own directory. setState runs last, so a listener on the published map
            // sees DOWNLOADED after the name and keep flag are in place.
            map.setFileName(key, new File(path).getName());
            map.setKeep(key, true);
            map.setState(key, CacheState.DOWNLOADED);
            AudioCacheSaver.write(this, filename, map);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent(PACKAGE_NAME + "AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every request extra, so receivers get the filename, key and path back under the
        // same keys.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
