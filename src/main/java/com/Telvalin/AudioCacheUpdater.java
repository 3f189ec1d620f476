/*
 * Handles one request at a time on a worker thread. It uses the registered in-memory map if there
 * is one, else loads it from the file or starts an empty one. It then marks the key valid and
 * downloaded, writes the whole map back and broadcasts the outcome.
 */
package com.Telvalin;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

// SET_DOWNLOADED: records a finished download (KEY) in the cache file AUDIO_CACHE_FILENAME, which is
// not the current one; broadcasts SAVED or ERROR with the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Other actions are dropped with no broadcast.
        if (!"com.example.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.example.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.example.extra.KEY");
        String result = "SAVED";
        try {
            AudioCacheMap cacheMap = AudioCacheService.getCache(filename);
            if (cacheMap == null) {
                // A loaded or new map is never registered, so it lives only for this request.
                cacheMap = getFileStreamPath(filename).exists() ? AudioCacheLoader.load(this, filename) : new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
            }
            cacheMap.setValid(key, true);
            cacheMap.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            AudioCacheSaver.save(this, filename, cacheMap);
        } catch (IOException | ClassNotFoundException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.example.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra of the request, so receivers get back the key, path and autoplay data
        // they sent.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
