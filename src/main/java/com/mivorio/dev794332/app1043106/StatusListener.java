/*
 * Callback through which a listener learns the uri of a cache entry and the state that entry has
 * just moved to.
 */
package com.mivorio.dev794332.app1043106;

/**
 * Told of every change an AudioCacheMap makes to an entry.
 */
public interface StatusListener {
    void onStatusChanged(String uri, CacheItem.CacheState state);
}
