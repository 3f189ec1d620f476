/*
 * An IntentService, so requests are handled in turn on a worker thread: load builds a fresh map
 * from the file, and onHandleIntent registers it and reports the outcome by local broadcast. The
 * updater also calls load directly.
 */
package com.Telvalin;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Map;

// Reads the private file FILENAME into an AudioCacheMap registered under that name; broadcasts
// LOADED, FILE_NOT_FOUND or ERROR with FILENAME and MERGE_AND_DELETE echoed.
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.example.extra.FILENAME");
        String result = "LOADED";
        try {
            // registerCache runs only when load returns, so a missing or unreadable file leaves
            // the registry untouched.
            AudioCacheService.registerCache(filename, load(this, filename));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.example.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.extra.FILENAME", filename);
        // Defaults to false when the request lacks the extra.
        broadcast.putExtra("com.example.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.example.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @SuppressWarnings("unchecked")
    static AudioCacheMap load(Context context, String filename) throws IOException, ClassNotFoundException {
        // Starts empty with the default capacity and no delete listener. If the file holds more
        // items than that capacity, putAll evicts the eldest ones and deletes their files.
        AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(filename))) {
            cacheMap.items.putAll((Map<String, CacheItem>) in.readObject());
        }
        return cacheMap;
    }
}
