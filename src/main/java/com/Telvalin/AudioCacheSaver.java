/*
 * Runs as a foreground IntentService: onCreate posts the notification, then each request's map is
 * looked up by file name, written as a snapshot, and the outcome broadcast locally. save is shared
 * with the updater.
 */
package com.Telvalin;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.ObjectOutputStream;

// Writes the AudioCacheMap registered under FILENAME to that private file; broadcasts SAVED or ERROR.
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Posted once per service instance, before any request is handled, as a service started
        // with startForegroundService must do.
        startForeground(R.id.audio_cache_notification, foregroundNotification(this));
    }

    // Started with startForegroundService: this one shows while the cache file is written.
    static Notification foregroundNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache").setSmallIcon(android.R.drawable.stat_notify_sync).setContentTitle(context.getString(R.string.audio_manager_notification_channel)).build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.example.extra.FILENAME");
        AudioCacheMap cacheMap = AudioCacheService.getCache(filename);
        // Stays ERROR when no map is registered under the name or when the write fails.
        String result = "ERROR";
        try {
            if (cacheMap != null) {
                save(this, filename, cacheMap);
                result = "SAVED";
            }
        } catch (IOException e) {
        }
        Intent broadcast = new Intent("com.example.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    static void save(Context context, String filename, AudioCacheMap cacheMap) throws IOException {
        // MODE_PRIVATE replaces any earlier content of the file.
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE))) {
            // Writes a copied LinkedHashMap, which load casts back to Map. The copy is made under
            // the map's lock, and the write happens without it.
            out.writeObject(cacheMap.snapshot());
        }
    }
}
