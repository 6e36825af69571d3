/*
 * Loads a saved cache map on the IntentService worker thread. The map is handed over through
 * AudioCacheService's shared name-to-map store before the result goes out as a local broadcast.
 * The action is the package prefix plus "AudioCacheLoader.broadcast." plus the result word, so
 * receivers filter by outcome. AudioCacheUpdater also uses read directly.
 */
package com.mivorio.dev794332.app1043106;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the app file named by EXTRA_FILENAME into a new map, publishes it with
 * AudioCacheService.putCacheMap and answers LOADED, FILE_NOT_FOUND or ERROR with the name and
 * EXTRA_MERGE_AND_DELETE echoed.
 */
public class AudioCacheLoader extends IntentService {
    private static final String PACKAGE_NAME = "com.mivorio.dev794332.app1043106.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result = "LOADED";
        // A missing or empty name is an ERROR without touching storage, and the broadcast then
        // carries that null or empty name back.
        if (filename == null || filename.length() == 0) {
            result = "ERROR";
        } else if (!getFileStreamPath(filename).exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                // published before LOADED, which makes AudioCacheService pick it up
                AudioCacheService.putCacheMap(filename, read(this, filename));
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        // For example, a missing file gives an action ending in
        // "AudioCacheLoader.broadcast.FILE_NOT_FOUND".
        Intent broadcast = new Intent(PACKAGE_NAME + "AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        broadcast.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE,
                intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    static AudioCacheMap read(Context context, String filename) throws IOException {
        File file = context.getFileStreamPath(filename);
        // readFrom adds entries through obtain. A file holding more entries than this capacity
        // therefore evicts the oldest unkept ones while loading and deletes their files, with no
        // callback because none is set here.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        // The try-with-resources block closes the stream even when readFrom throws.
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(
                new FileInputStream(file)))) {
            map.readFrom(in);
        }
        return map;
    }
}
