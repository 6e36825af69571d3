/*
 * Answers two device questions for the cache: whether external storage is mounted, and whether a
 * connection is up. The second needs the static context set first and answers false until it is.
 */
package com.mivorio.dev794332.app1043106;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Static checks of the device state the cache depends on. AudioCacheService sets the application
 * context when it is created.
 */
public final class NetworkUtils {
    static Context context;

    private NetworkUtils() {
    }

    /** True while external storage, which holds the cached files, is mounted. */
    public static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** True while a network connection is up. */
    public static boolean isAvailable() {
        if (context == null) {
            return false;
        }
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo is null when there is no default network, which counts as offline.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
