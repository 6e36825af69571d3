/*
 * Saves a cache map to private storage on an IntentService worker thread. onStartCommand first
 * puts the service in the foreground with a low-importance worker notification, then lets
 * IntentService queue the intent. onHandleIntent looks the map up in AudioCacheService's shared
 * store by the requested name and writes it with AudioCacheMap.writeTo. AudioCacheUpdater reuses
 * the static write and startWorkerForeground.
 */
package com.mivorio.dev794332.app1043106;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the map AudioCacheService published under EXTRA_FILENAME to the app file of that name
 * and answers SAVED or ERROR with the name. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    private static final String
            PACKAGE_NAME = "com.mivorio.dev794332.app1043106.",
            WORKER_CHANNEL = "audio_cache_worker";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Done before super, which only queues the intent, so the foreground call is not held up
        // by saves already queued.
        startWorkerForeground(this, R.id.audio_cache_saver_notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // A name with no published map yields null and is reported as ERROR.
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "SAVED";
        try {
            if (map == null) {
                // Thrown so that a missing map takes the same ERROR path as a failed write.
                throw new IOException("No cache map named " + filename);
            }
            write(this, filename, map);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // The result word ends the action, for example "AudioCacheSaver.broadcast.SAVED". The name
        // goes back as EXTRA_FILENAME so a receiver can match it to its request.
        Intent broadcast = new Intent(PACKAGE_NAME + "AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    static void write(Context context, String filename, AudioCacheMap map) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, MODE_PRIVATE)))) {
            map.writeTo(out);
        }
    }

    /**
     * Called on every start, so a service started with startForegroundService is in the
     * foreground in time. Its own channel and id keep AudioCacheService's notification apart.
     */
    static void startWorkerForeground(Service service, int id) {
        // Channels exist from Android O on. Creating one with an existing id again does not add a
        // second channel, so this can run on every start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager =
                    (NotificationManager) service.getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(WORKER_CHANNEL,
                    service.getString(R.string.audio_cache_worker_channel),
                    NotificationManager.IMPORTANCE_LOW));
        }
        service.startForeground(id, new NotificationCompat.Builder(service, WORKER_CHANNEL)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle(service.getString(R.string.audio_cache_worker_status))
                .build());
    }
}
