/*
 * Declares the listener told when a cached track's status changes.
 */
package com.Telvalin;

public interface AudioCacheCallback {
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheStatus status);
    }
}
