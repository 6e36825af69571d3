/*
 * Keeps per-uri download state (file name, CacheState, keep flag, progress) in an access-ordered
 * LinkedHashMap, so iteration runs from least to most recently used. Every setter goes through
 * obtain, which creates a missing entry after making room. Listener calls happen after the lock is
 * released. writeTo and readFrom define the binary format that AudioCacheLoader, AudioCacheSaver
 * and AudioCacheUpdater share.
 */
package com.mivorio.dev794332.app1043106;

import android.content.Context;
import android.webkit.URLUtil;

import com.mivorio.dev794332.app1043106.CacheItem.CacheState;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The cache entries keyed by uri, in least recently used order. Once capacity is reached, adding
 * an entry evicts the oldest entry that is not kept, deleting its file and reporting that through
 * deleteCallback. Every change is reported to statusListener. All members are thread-safe.
 */
public class AudioCacheMap {
    /**
     * Told about each file removed by eviction, with whether File.delete returned true.
     */
    public interface CacheDeleteCallback {
        void onDeleteResult(String uri, String path, boolean success);
    }

    /**
     * With capacity 0, each new uri evicts every unkept entry, so this map holds only kept entries
     * plus the latest one added.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Both listener fields are volatile and are read into a local before use, so a concurrent
     * reset to null is seen between the check and the call.
     */
    volatile StatusListener statusListener;
    volatile CacheDeleteCallback deleteCallback;

    /**
     * The size at which obtain starts evicting. Kept entries are never evicted, so they can hold
     * the map above it.
     */
    private final int capacity;
    /**
     * With access order (the true flag), get and put move an entry to the end, so the iterator
     * starts at the least recently used entry.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int capacity, CacheDeleteCallback deleteCallback) {
        this.capacity = capacity;
        this.deleteCallback = deleteCallback;
    }

    /** The cache directory: "audio_cache" in the app's external files, else internal files. */
    public String getDirectory() {
        // Relies on NetworkUtils.context being set. getExternalFilesDir returns null when external
        // storage is unavailable, and the path then falls back to internal files.
        Context context = NetworkUtils.context;
        File base = context.getExternalFilesDir(null);
        return new File(base != null ? base : context.getFilesDir(), "audio_cache").getPath();
    }

    public synchronized boolean hasItem(String uri) {
        // containsKey is not an access, so this leaves the LRU order alone, unlike getItem.
        return items.containsKey(uri);
    }

    /** True if the entry has a file name, whether or not the file is present. */
    public synchronized boolean exists(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.fileName.length() > 0;
    }

    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // A hit moves the entry to the most recent end. A miss returns CacheItem.empty() and adds
        // nothing.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheState getState(String uri) {
        return getItem(uri).state;
    }

    public synchronized String getFileName(String uri) {
        return getItem(uri).fileName;
    }

    /** The file's path in the cache directory, or "" if the entry has no file name. */
    public String getFilePath(String uri) {
        String name = getFileName(uri);
        return name.length() > 0 ? new File(getDirectory(), name).getPath() : "";
    }

    /** A name unique to the uri that keeps the uri's own file name, e.g. "1a2b3c4d_song.mp3". */
    public String generateFileName(String uri) {
        // %08x pads the hash to eight hex digits; a negative hash prints in two's complement, so
        // -1 gives "ffffffff".
        return String.format(Locale.US, "%08x_%s", uri.hashCode(),
                URLUtil.guessFileName(uri, null, null));
    }

    /**
     * Each setter creates the entry if it is missing, which may evict others, and changes it under
     * the lock. It then notifies the listener outside the lock with the state it saw.
     */
    public void setState(String uri, CacheState state) {
        synchronized (this) {
            obtain(uri).state = state;
        }
        changed(uri, state);
    }

    /**
     * The listener only ever receives a state, so a name, keep or progress change arrives as a
     * report of the unchanged state.
     */
    public void setFileName(String uri, String name) {
        CacheState state;
        synchronized (this) {
            CacheItem item = obtain(uri);
            item.fileName = name;
            state = item.state;
        }
        changed(uri, state);
    }

    public void setKeep(String uri, boolean keep) {
        CacheState state;
        synchronized (this) {
            CacheItem item = obtain(uri);
            item.cached = keep;
            state = item.state;
        }
        changed(uri, state);
    }

    public void setProgress(String uri, int progress) {
        CacheState state;
        synchronized (this) {
            CacheItem item = obtain(uri);
            item.progress = progress;
            state = item.state;
        }
        changed(uri, state);
    }

    /**
     * One lock and one notification for both values, where setProgress followed by setState would
     * notify twice.
     */
    public void setProgressState(String uri, int progress, CacheState state) {
        synchronized (this) {
            CacheItem item = obtain(uri);
            item.progress = progress;
            item.state = state;
        }
        changed(uri, state);
    }

    /** Copies the other map's entries into this one; they replace entries of the same uri. */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> newer;
        // The other map is copied under its own lock, and the two locks are never held at once, so
        // two maps merging into each other cannot deadlock.
        synchronized (other) {
            newer = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : newer.entrySet()) {
                // obtain may evict here as with any add. Merged entries go in the other map's
                // order, and no listener is notified.
                CacheItem from = entry.getValue(), item = obtain(entry.getKey());
                item.fileName = from.fileName;
                item.state = from.state;
                item.cached = from.cached;
                item.progress = from.progress;
            }
        }
    }

    /** Writes the entries, oldest first, for readFrom. */
    public synchronized void writeTo(DataOutputStream out) throws IOException {
        // Format: an int count, then for each entry the uri, the file name and the state name as
        // modified UTF-8, the keep flag as a boolean and the progress as an int.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.fileName);
            out.writeUTF(item.state.name());
            out.writeBoolean(item.cached);
            out.writeInt(item.progress);
        }
    }

    public synchronized void readFrom(DataInputStream in) throws IOException {
        // Entries are added in file order, so the oldest-first file recreates the same LRU order.
        // Entries already present are overwritten and moved to the end, and a count of zero or
        // less reads nothing.
        for (int count = in.readInt(); count > 0; count--) {
            CacheItem item = obtain(in.readUTF());
            item.fileName = in.readUTF();
            try {
                // An unknown state name becomes an IOException, which callers treat as a failed
                // read; entries read before it stay in the map.
                item.state = CacheState.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                throw new IOException(e);
            }
            item.cached = in.readBoolean();
            item.progress = in.readInt();
        }
    }

    /** Returns the uri's entry, adding it, after evicting if the map is full, if absent. */
    private CacheItem obtain(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
            // Walks from the least recently used end and removes unkept entries until the size
            // drops below capacity. If only kept entries remain, the walk runs out and the new
            // entry is added anyway. Example: capacity 2 holding [a kept, b]; adding c skips a,
            // removes b and ends with [a, c].
            while (items.size() >= capacity && iterator.hasNext()) {
                Map.Entry<String, CacheItem> eldest = iterator.next();
                if (!eldest.getValue().cached) {
                    iterator.remove();
                    // Runs inside the caller's lock, so the delete callback is called while the
                    // map is locked.
                    deleteFile(eldest.getKey(), eldest.getValue());
                }
            }
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    private void deleteFile(String uri, CacheItem item) {
        // An entry with no file name, or whose file is already gone, is dropped with no callback.
        if (item.fileName.length() > 0) {
            File file = new File(getDirectory(), item.fileName);
            if (file.exists()) {
                boolean success = file.delete();
                CacheDeleteCallback callback = deleteCallback;
                if (callback != null) {
                    callback.onDeleteResult(uri, file.getPath(), success);
                }
            }
        }
    }

    private void changed(String uri, CacheState state) {
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(uri, state);
        }
    }
}
