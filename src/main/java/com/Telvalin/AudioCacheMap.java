/*
 * Keeps an insertion-ordered map from track URI to CacheItem, bounded by the LinkedHashMap's
 * eviction hook. Public methods lock on the map object, and obtain creates items lazily so every
 * setter also works on untracked keys. File paths derive from a hash of the URI. Status changes
 * reach statusListener on the caller's thread, and evicted files' deletions reach deleteListener
 * on the main thread.
 */
package com.Telvalin;

import android.net.Uri;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

// The cached tracks of one cache file, keyed by track URI. Past its capacity the oldest item
// is dropped and its file deleted. Files live in audio_cache/ under the app's temporary-files
// folder (java.io.tmpdir, which Android sets to the app's cache folder).
public class AudioCacheMap {
    /**
     * With capacity 0, each put evicts the entry it just added.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public interface DeleteListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    public AudioCacheCallback.StatusListener statusListener;
    public DeleteListener deleteListener;
    final Map<String, CacheItem> items;
    private final String folder = new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();

    public AudioCacheMap(final int capacity, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        this.items = new LinkedHashMap<String, CacheItem>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after each insertion: with capacity 2, a third key makes the size 3, so the
                // oldest entry is removed and its file deleted.
                if (size() <= capacity) {
                    return false;
                }
                deleteFile(eldest.getKey(), eldest.getValue().path);
                return true;
            }
        };
    }

    private void deleteFile(final String key, final String path) {
        // A file that does not exist gets no delete and no listener call. The delete itself runs
        // on a background task.
        if (new File(path).exists()) {
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onDeleteFinished(boolean deleted) {
                    if (AudioCacheMap.this.deleteListener != null) {
                        AudioCacheMap.this.deleteListener.onFileDeleted(key, path, deleted);
                    }
                }
            }).execute(path);
        }
    }

    /**
     * Not synchronized itself, since every caller holds the map's lock. A new item takes the path
     * getPath computes before it is added, and the put may evict the eldest item.
     */
    private CacheItem obtain(String key) {
        CacheItem item = this.items.get(key);
        if (item == null) {
            item = new CacheItem();
            item.path = getPath(key);
            this.items.put(key, item);
        }
        return item;
    }

    synchronized Map<String, CacheItem> snapshot() {
        // Copies the entries, not the CacheItem objects, so callers can iterate without the lock
        // but still share the items.
        return new LinkedHashMap<>(this.items);
    }

    public String getFolder() {
        return this.folder;
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = this.items.get(key);
        // An untracked key gets a new empty item each time, so writing to it changes nothing in
        // the map.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean isTracked(String key) {
        return this.items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = this.items.get(key);
        return item != null && item.valid;
    }

    public synchronized CacheItem.CacheStatus getStatus(String key) {
        return getItem(key).status;
    }

    public synchronized void setValid(String key, boolean valid) {
        obtain(key).valid = valid;
    }

    public synchronized void setSize(String key, int size) {
        obtain(key).size = size;
    }

    // Status changes (not repeats) reach the statusListener.
    public void setStatus(String key, CacheItem.CacheStatus status) {
        synchronized (this) {
            CacheItem item = obtain(key);
            if (item.status == status) {
                return;
            }
            item.status = status;
        }
        // Called outside the lock, so listener code never runs while holding this map's monitor.
        if (this.statusListener != null) {
            this.statusListener.onStatusChanged(key, status);
        }
    }

    public void setStatusAndSize(String key, int size, CacheItem.CacheStatus status) {
        setSize(key, size);
        setStatus(key, status);
    }

    // The item's file; for an untracked key, the file it would get.
    public synchronized String getPath(String key) {
        CacheItem item = this.items.get(key);
        return item != null ? item.path : pathFor(key, getExtension(key));
    }

    public String getTempPath(String key) {
        return getPath(key) + ".tmp";
    }

    // The extension of the item's file, else of the last segment of the URI ("" if none).
    public synchronized String getExtension(String key) {
        CacheItem item = this.items.get(key);
        // Example: an untracked key ending in /song.mp3 gives .mp3, one ending in /live gives "",
        // and a URI with no path segment gives "".
        String name = item != null ? new File(item.path).getName() : Uri.parse(key).getLastPathSegment();
        int dot = name == null ? -1 : name.lastIndexOf('.');
        return dot >= 0 ? name.substring(dot) : "";
    }

    public synchronized void setExtension(String key, String extension) {
        obtain(key).path = pathFor(key, extension);
    }

    private String pathFor(String key, String extension) {
        // The name-based UUID depends only on the key's bytes, so a key always maps to the same
        // file name.
        return new File(this.folder, UUID.nameUUIDFromBytes(key.getBytes()) + extension).getPath();
    }

    // Takes in the items of another map; its items win.
    public void merge(AudioCacheMap other) {
        // The snapshot is taken before this map is locked, so the two maps' locks are never held
        // together. putAll may then evict this map's eldest items.
        Map<String, CacheItem> otherItems = other.snapshot();
        synchronized (this) {
            this.items.putAll(otherItems);
        }
    }
}
