/*
 * A mutable value holder for one cache entry, with public fields that callers read and write
 * directly.
 */
package com.mivorio.dev794332.app1043106;

/**
 * One entry of an AudioCacheMap: the cached file's name in the cache directory, its state, the
 * keep flag (a kept entry is never evicted) and a progress value.
 */
public class CacheItem {
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR,
        PLAYING, STREAMING, PAUSED, STOPPED
    }

    public String fileName = "";
    public CacheState state = CacheState.NONE;
    public boolean cached;
    public int progress;

    /**
     * Each call returns a new instance, so a caller may change its fields without affecting any
     * other entry.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
