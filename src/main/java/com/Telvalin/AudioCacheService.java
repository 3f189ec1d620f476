/*
 * Keeps one in-memory audio cache map as the current one and runs background workers that download
 * files, save and load cache files, and record downloads made for other cache files. Requests
 * arrive through onStartCommand actions or direct calls from bound clients. Each worker reports
 * back through local broadcasts, and the service re-announces the results under its own actions.
 * Download results update item status in the current map, the set of queued URLs and a count of
 * active downloads. When that count reaches zero, the service saves the map if it changed and
 * leaves the foreground. Maps are published in a static registry keyed by file name, so a save,
 * load or merge can find a map by its name alone.
 */
package com.Telvalin;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * onCreate registers the four result receivers and hooks the listeners into the current map.
 * onDestroy unregisters the receivers, saves if the map changed and unhooks the listeners, so the
 * class depends on the normal service lifecycle order.
 */
public class AudioCacheService extends Service implements AudioCacheCallback {
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheCallback.StatusListener statusListener;
    /**
     * Static, so it outlives a single service instance. registerCache creates it on the first
     * registration, and until then getCache returns null for every name.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Empty until selectCache or switchCache picks a file. Save and load requests without a
     * FILENAME extra fall back to this name, and startSaver and startLoader ignore an empty name.
     */
    private String currentFilename = "";
    /**
     * Stamped by every status change in the adopted map and by each successful load or merge.
     * hasUnsavedChanges compares it with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Advanced only when the saver reports SAVED for the file named in pendingSaveFile.
     */
    private long lastSaveTime;

    LocalBroadcastManager localBroadcastManager;

    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * A file whose load waits for the running save to end. Every saver outcome (saved, cancelled
     * or error) starts that load and clears the name. startLoader also clears it when it loads the
     * same name itself.
     */
    private String pendingFilename = "";
    /**
     * URLs whose download this service is tracking. It is created lazily and set back to null once
     * it empties, which is why isQueued checks for null.
     */
    private Set<String> queuedUrls;
    /**
     * Incremented once for each download started through startDownload. It is decremented when a
     * counted download finishes, is cancelled or fails, and is clamped at zero in
     * decrementActiveDownloads.
     */
    private int activeDownloads;
    /**
     * Name of the save in flight, or empty. It drops repeated save requests for the same file and
     * filters saver broadcasts so that only the matching result is handled.
     */
    private String pendingSaveFile;
    /**
     * Name of the load in flight, or empty. It drops repeated load requests and filters the
     * loader's CANCELLED, FILE_NOT_FOUND and ERROR results.
     */
    private String pendingLoadFile;
    /**
     * Turns a map's delete result into a DELETED broadcast or into an ERROR broadcast carrying a
     * localized message. The listener is attached to each map the service adopts.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onFileDeleted(String key, String path, boolean success) {
            if (success) {
                AudioCacheService.this.broadcastDeleted(key, path);
            } else {
                AudioCacheService.this.broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Built at field initialization with the same capacity value getDefaultCapacity returns.
     * onCreate replaces it only if it is null or the shared EMPTY map.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(1024, deleteListener);

    /**
     * Each status change in the adopted map stamps lastChangeTime first, which is what makes
     * hasUnsavedChanges true. It then broadcasts the change and forwards it to statusListener when
     * one is set.
     */
    private AudioCacheCallback.StatusListener cacheListener = new AudioCacheCallback.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheStatus status) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            AudioCacheService.this.broadcastStatusChange(key, status);
            if (AudioCacheService.this.statusListener != null) {
                AudioCacheService.this.statusListener.onStatusChanged(key, status);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist from API 26 on. The id "audio_cache" must match the channel
        // id used in getNotificationBuilder, or the download notification has no channel on those
        // versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", name, NotificationManager.IMPORTANCE_LOW);
            // Low importance, hidden on the lock screen, with no badge, lights or vibration, so
            // repeated progress updates stay silent.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            this.notificationManager.createNotificationChannel(notificationChannel);
        }
        // Guarantees a usable map before any command arrives. Hooking cacheListener here means
        // status changes count as unsaved changes from the start.
        if (this.currentCache == null || this.currentCache == AudioCacheMap.EMPTY) {
            this.currentCache = new AudioCacheMap(1024, this.deleteListener);
        }
        this.currentCache.statusListener = this.cacheListener;
        // Each receiver is registered only while its field is null. onDestroy unregisters and
        // nulls each one, so a receiver is never registered twice on the same manager.
        if (this.downloaderReceiver == null) {
            // The downloader reports five outcomes: downloaded, downloading, progress, cancelled
            // and error. All of them go to FileDownloaderReceiver.
            IntentFilter filter = new IntentFilter("com.example.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.downloaderReceiver, filter);
            }
        }
        if (this.saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.saverReceiver, filter);
                // Reset so that the first save request cannot be mistaken for a duplicate of an
                // earlier one.
                this.pendingSaveFile = "";
            }
        }
        if (this.loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.loaderReceiver, filter);
                // Reset so that the first load request is never dropped as a repeat.
                this.pendingLoadFile = "";
            }
        }
        if (this.updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.updaterReceiver, filter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START only brings the service up and SET_ITEM is accepted without effect. Every branch
        // returns START_NOT_STICKY, so the system does not recreate a killed service until it is
        // explicitly started again.
        String action = intent.getAction();
        if (action.equals("com.example.AudioCache.action.START")) {
            return START_NOT_STICKY;
        }
        if (action.equals("com.example.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.example.extra.FILENAME");
            // A missing or empty FILENAME falls back to the current file. If both are empty,
            // startSaver receives an empty name and does nothing.
            if ((filename == null || filename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0) {
                filename = this.currentFilename;
            }
            // With ONLY_IF_CHANGED set, the save is skipped unless a change is newer than the last
            // completed save. For example, lastChangeTime 5000 and lastSaveTime 6000 return here
            // without saving.
            boolean onlyIfChanged = intent.getBooleanExtra("com.example.extra.ONLY_IF_CHANGED", false);
            if (onlyIfChanged && !hasUnsavedChanges()) {
                return START_NOT_STICKY;
            }
            saveCache(filename);
            return START_NOT_STICKY;
        }
        if (action.equals("com.example.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.example.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0) {
                filename = this.currentFilename;
            }
            // startLoader drops the request if a load of the same name is already pending.
            startLoader(filename);
            return START_NOT_STICKY;
        }
        if (action.equals("com.example.AudioCache.action.SET_ITEM")) {
            return START_NOT_STICKY;
        }
        if (action.equals("com.example.AudioCache.action.DOWNLOAD")) {
            // Passes the URL, overwrite flag, autoplay flag and autoplay PendingIntent through.
            // The boolean that startDownload returns is discarded here.
            startDownload(intent.getStringExtra("com.example.extra.FROM_URI"), intent.getBooleanExtra("com.example.extra.OVERWRITE", false), intent.getBooleanExtra("com.example.extra.AUTOPLAY", false), (PendingIntent) intent.getParcelableExtra("com.example.extra.AUTOPLAY_INTENT"));
            return START_NOT_STICKY;
        }
        // Inverted test: any action other than DELETE ends here without doing anything.
        if (!action.equals("com.example.AudioCache.action.DELETE")) {
            return START_NOT_STICKY;
        }
        deleteCache(intent.getStringExtra("com.example.extra.FROM_URI"));
        return START_NOT_STICKY;
    }

    /**
     * Handles only results whose FILENAME equals pendingSaveFile, so a result for another file, or
     * one arriving after the pending name was reset, is ignored. All three outcomes clear
     * pendingSaveFile and then start any deferred load held in pendingFilename.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.example.extra.FILENAME");
                if (filename == null || !filename.equals(AudioCacheService.this.pendingSaveFile)) {
                    return;
                }
                // Only a successful save advances lastSaveTime. A cancelled or failed save leaves
                // hasUnsavedChanges true, so the next saveIfChanged tries again.
                AudioCacheService.this.lastSaveTime = System.currentTimeMillis();
                AudioCacheService.this.broadcastSaved(filename);
                // Cleared before the deferred load starts, so a later save of the same file is not
                // dropped as a repeat.
                AudioCacheService.this.pendingSaveFile = "";
                if (AudioCacheService.this.pendingFilename != null && AudioCacheService.this.pendingFilename.length() > 0) {
                    // startLoader clears pendingFilename itself when it starts this load. The
                    // explicit clear below also covers the case where startLoader skipped the load
                    // because that name was already pending.
                    AudioCacheService.this.startLoader(AudioCacheService.this.pendingFilename);
                    AudioCacheService.this.pendingFilename = "";
                }
            } else if ("com.example.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.extra.FILENAME");
                if (filename == null || !filename.equals(AudioCacheService.this.pendingSaveFile)) {
                    return;
                }
                AudioCacheService.this.broadcastCancelled(filename);
                AudioCacheService.this.pendingSaveFile = "";
                if (AudioCacheService.this.pendingFilename != null && AudioCacheService.this.pendingFilename.length() > 0) {
                    AudioCacheService.this.startLoader(AudioCacheService.this.pendingFilename);
                    AudioCacheService.this.pendingFilename = "";
                }
            } else if ("com.example.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.extra.FILENAME");
                if (filename == null || !filename.equals(AudioCacheService.this.pendingSaveFile)) {
                    return;
                }
                AudioCacheService.this.broadcastError();
                AudioCacheService.this.pendingSaveFile = "";
                if (AudioCacheService.this.pendingFilename != null && AudioCacheService.this.pendingFilename.length() > 0) {
                    AudioCacheService.this.startLoader(AudioCacheService.this.pendingFilename);
                    AudioCacheService.this.pendingFilename = "";
                }
            }
        }
    }

    /**
     * LOADED is accepted by checking the merge flag or currentFilename, not pendingLoadFile. The
     * other three outcomes are matched against pendingLoadFile, or, for FILE_NOT_FOUND, handled by
     * the merge flag.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.example.extra.FILENAME");
                if (filename == null || filename.length() <= 0) {
                    return;
                }
                // Merge loads are started by startMergeAndDelete and handled on their own path.
                // This path never reads or clears pendingLoadFile.
                if (intent.getBooleanExtra("com.example.extra.MERGE_AND_DELETE", false)) {
                    // Broadcasts LOADED only when the merge succeeded. mergeAndDelete returns
                    // false for the current file's name or for a name with no registered map, and
                    // then nothing is announced.
                    if (AudioCacheService.this.mergeAndDelete(filename)) {
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(filename);
                        return;
                    }
                    return;
                }
                // A load result for any file other than the current one is ignored, so a result
                // for a file the service has switched away from does not replace the current map.
                if (filename.equals(AudioCacheService.this.currentFilename)) {
                    // switchCache looks up the map registered under this name. If one exists, it
                    // merges the in-memory map into it and adopts it. If none exists, it creates
                    // an empty map and starts another load.
                    AudioCacheService.this.switchCache(filename, true);
                    if (filename.equals(AudioCacheService.this.pendingFilename)) {
                        AudioCacheService.this.pendingFilename = "";
                    }
                    AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                    AudioCacheService.this.broadcastLoaded(filename);
                    AudioCacheService.this.pendingLoadFile = "";
                }
            } else if ("com.example.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.extra.FILENAME");
                if (filename == null || !filename.equals(AudioCacheService.this.pendingLoadFile)) {
                    return;
                }
                AudioCacheService.this.broadcastCancelled(filename);
                AudioCacheService.this.pendingLoadFile = "";
            } else if ("com.example.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.example.extra.FILENAME");
                if (intent.getBooleanExtra("com.example.extra.MERGE_AND_DELETE", false)) {
                    // For a merge load, a missing file is remembered in preferences so that
                    // startMergeAndDelete will not ask for it again.
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(AudioCacheService.this.pendingLoadFile)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.pendingLoadFile = "";
                }
            } else if ("com.example.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.extra.FILENAME");
                // Errors from merge loads are dropped silently, as are errors for any file other
                // than the pending load.
                if (intent.getBooleanExtra("com.example.extra.MERGE_AND_DELETE", false) || filename == null || !filename.equals(AudioCacheService.this.pendingLoadFile)) {
                    return;
                }
                AudioCacheService.this.broadcastError();
                AudioCacheService.this.pendingLoadFile = "";
            }
        }
    }

    /**
     * Receives results from AudioCacheUpdater, which startUpdater runs to record, in another cache
     * file, a download made while that file was not current. KEY is the source URL and PATH is the
     * downloaded file.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public AudioCacheUpdaterReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.example.extra.KEY");
                if (key == null || key.length() <= 0) {
                    return;
                }
                String path = intent.getStringExtra("com.example.extra.PATH");
                // Autoplay fires only when the result carries the flag together with a
                // PendingIntent. A PendingIntent that has already been cancelled is ignored.
                if (intent.getBooleanExtra("com.example.extra.AUTOPLAY", false)) {
                    PendingIntent callback = (PendingIntent) intent.getParcelableExtra("com.example.extra.AUTOPLAY_INTENT");
                    if (callback != null) {
                        try {
                            callback.send();
                        } catch (PendingIntent.CanceledException e) {
                        }
                    }
                }
                // Only queued keys count toward activeDownloads. Keys that were not queued still
                // get a DOWNLOADED broadcast, but the counter is left alone.
                if (AudioCacheService.this.isQueued(key)) {
                    AudioCacheService.this.removeQueued(key);
                    AudioCacheService.this.broadcastDownloaded(key, path);
                    AudioCacheService.this.decrementActiveDownloads();
                    return;
                }
                AudioCacheService.this.broadcastDownloaded(key, path);
            } else if ("com.example.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.example.extra.KEY");
                // Cancelled or failed updates release a counted download. The key must be
                // non-empty and queued, otherwise nothing changes.
                if (key != null && key.length() > 0 && AudioCacheService.this.isQueued(key)) {
                    AudioCacheService.this.removeQueued(key);
                    AudioCacheService.this.decrementActiveDownloads();
                }
            } else if ("com.example.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.example.extra.KEY");
                if (key != null && key.length() > 0 && AudioCacheService.this.isQueued(key)) {
                    AudioCacheService.this.removeQueued(key);
                    AudioCacheService.this.decrementActiveDownloads();
                }
            }
        }
    }

    /**
     * AUDIO_CACHE_FILENAME is the currentFilename recorded when the download was requested. If it
     * still matches the current file, the item belongs to the current map; otherwise the result is
     * applied only when the current map tracks that URL.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // isCurrentCache is false when the extra is missing, because filename must be non-null
            // to match.
            String filename = intent.getStringExtra("com.example.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentCache = filename != null && filename.equals(AudioCacheService.this.currentFilename);
            // This check is a separate if rather than part of the chain below. The later checks
            // compare against different action strings, so only one branch ever runs.
            if ("com.example.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || AudioCacheService.this.currentCache.isTracked(fromUri))) {
                    String toPath = intent.getStringExtra("com.example.extra.TO_PATH");
                    AudioCacheService.this.currentCache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                    // Marking the URL as queued lets the later DOWNLOADED, CANCELLED or ERROR
                    // result find it, remove it and decrement the active count.
                    AudioCacheService.this.markQueued(fromUri);
                    AudioCacheService.this.broadcastDownloading(fromUri, toPath);
                }
            }
            if ("com.example.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache || AudioCacheService.this.currentCache.isTracked(fromUri)) {
                        String toPath = intent.getStringExtra("com.example.extra.TO_PATH");
                        // The item is marked valid before its status changes. The status change
                        // then stamps lastChangeTime through cacheListener, so the map will be
                        // saved.
                        AudioCacheService.this.currentCache.setValid(fromUri, true);
                        AudioCacheService.this.currentCache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        if (intent.getBooleanExtra("com.example.extra.AUTOPLAY", false)) {
                            PendingIntent callback = (PendingIntent) intent.getParcelableExtra("com.example.extra.AUTOPLAY_INTENT");
                            if (callback != null) {
                                try {
                                    callback.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Read before removeQueued runs, because removing the URL would make
                        // isQueued return false.
                        boolean wasUserInitiated = isCurrentCache || AudioCacheService.this.isQueued(fromUri);
                        AudioCacheService.this.removeQueued(fromUri);
                        AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
                        if (wasUserInitiated) {
                            AudioCacheService.this.decrementActiveDownloads();
                        }
                    }
                    // A download requested while another file was current is also handed to the
                    // updater so that file's map records it. startUpdater returns early when
                    // filename or toPath is null or empty.
                    if (!isCurrentCache) {
                        String toPath = intent.getStringExtra("com.example.extra.TO_PATH");
                        AudioCacheService.this.startUpdater(filename, fromUri, toPath, intent);
                    }
                }
            } else if ("com.example.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || AudioCacheService.this.currentCache.isTracked(fromUri))) {
                    // For example, TOTAL_BYTES 2,000,000 and PROGRESS_BYTES 500,000 draw a
                    // quarter-filled bar. Both values are cast to int before being passed to
                    // setProgress.
                    long bytesDownloaded = intent.getLongExtra("com.example.extra.PROGRESS_BYTES", 0L);
                    long size = intent.getLongExtra("com.example.extra.TOTAL_BYTES", 0L);
                    String toPath = intent.getStringExtra("com.example.extra.TO_PATH");
                    String displayName;
                    if (toPath == null) {
                        displayName = "";
                    } else {
                        // Only the last path segment is shown, for example "song.mp3" from
                        // "/data/cache/song.mp3".
                        displayName = AudioCacheService.getFileName(toPath);
                    }
                    Notification notification = AudioCacheService.this.getNotificationBuilder().setContentText(displayName).setProgress((int) size, (int) bytesDownloaded, false).build();
                    // Uses the same id that startForeground used, so each update replaces the
                    // foreground notification instead of adding a new one.
                    AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.example.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || AudioCacheService.this.currentCache.isTracked(fromUri))) {
                    AudioCacheService.this.currentCache.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                    // Only downloads that this service counts are removed and decremented. A
                    // tracked URL that was never queued just gets the CANCELLED status.
                    if (isCurrentCache || AudioCacheService.this.isQueued(fromUri)) {
                        AudioCacheService.this.removeQueued(fromUri);
                        AudioCacheService.this.decrementActiveDownloads();
                    }
                }
            } else if ("com.example.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentCache || AudioCacheService.this.currentCache.isTracked(fromUri))) {
                    AudioCacheService.this.currentCache.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
                    String error = intent.getStringExtra("com.example.extra.ERROR_MESSAGE");
                    // Without a message, the generic ERROR broadcast goes out with an empty FILE
                    // extra. With a message, the URL and the text are both sent.
                    if (error == null || error.length() <= 0) {
                        AudioCacheService.this.broadcastError();
                    } else {
                        AudioCacheService.this.broadcastErrorMessage(fromUri, error);
                    }
                    if (isCurrentCache || AudioCacheService.this.isQueued(fromUri)) {
                        AudioCacheService.this.removeQueued(fromUri);
                        AudioCacheService.this.decrementActiveDownloads();
                    }
                }
            }
        }
    }

    /**
     * The counter rises by one before startForeground. Each call must therefore be matched by
     * exactly one decrementActiveDownloads, or the service stays in the foreground.
     */
    private void showForegroundNotification(Notification notification) {
        this.activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Saves the current map to the current file only when a change is newer than the last
     * completed save. An empty currentFilename makes startSaver skip the save.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(this.currentFilename, this.currentCache);
        }
    }

    private void saveCache(String filename) {
        startSaver(filename, this.currentCache);
    }

    /**
     * A save of the file already being saved is dropped. The map is published in the registry
     * first because the saver intent carries only the name. ContextCompat uses
     * startForegroundService on API 26 and later and startService before that.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        if (filename == null || filename.length() <= 0 || cacheMap == null) {
            return;
        }
        if (!filename.equals(this.pendingSaveFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(filename, cacheMap);
            intent.putExtra("com.example.extra.FILENAME", filename);
            this.pendingSaveFile = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Starts the loader with plain startService and applies the same repeat rule as saves. It
     * clears pendingFilename when the deferred file is the one being loaded now.
     */
    final void startLoader(String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (!filename.equals(this.pendingLoadFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.example.extra.FILENAME", filename);
            this.pendingLoadFile = filename;
            startService(intent);
            if (filename.equals(this.pendingFilename)) {
                this.pendingFilename = "";
            }
        }
    }

    /**
     * An empty name is ignored, and a null map removes the entry for that name. The method is
     * public and static, so it can be called without a service instance.
     */
    public static void registerCache(String filename, AudioCacheMap cacheMap) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cacheMaps == null) {
            return;
        }
        if (cacheMap != null) {
            cacheMaps.put(filename, cacheMap);
        } else {
            cacheMaps.remove(filename);
        }
    }

    /**
     * Returns null for an empty name, before any registration, or for a name that was never
     * registered or has been removed.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename == null || filename.length() <= 0 || cacheMaps == null) {
            return null;
        }
        return cacheMaps.get(filename);
    }

    /**
     * Asks the loader to read another cache file with MERGE_AND_DELETE set. The loader receiver
     * then calls mergeAndDelete. The current file and any file already marked not found are
     * skipped.
     */
    public final void startMergeAndDelete(String filename) {
        if (filename.length() <= 0 || isNotFound(this, filename) || filename.equals(this.currentFilename)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.example.extra.FILENAME", filename);
        intent.putExtra("com.example.extra.MERGE_AND_DELETE", true);
        startService(intent);
    }

    /**
     * Publishes the current map under the current name and saves it. selectCache calls this before
     * switching away.
     */
    private void saveCurrentCache() {
        registerCache(this.currentFilename, this.currentCache);
        saveCache(this.currentFilename);
    }

    /**
     * If a map is registered under the name, it is adopted with this service's listeners, and with
     * mergeIntoCurrent it first calls merge on that map with the current one. Otherwise a fresh
     * empty map becomes current and is registered, and a load starts; its LOADED result calls back
     * here with mergeIntoCurrent true.
     */
    private void switchCache(String filename, boolean mergeIntoCurrent) {
        AudioCacheMap cacheMap = getCache(filename);
        if (cacheMap == null) {
            this.currentCache = new AudioCacheMap(1024, this.deleteListener);
            this.currentCache.statusListener = this.cacheListener;
            registerCache(filename, this.currentCache);
            startLoader(filename);
        } else {
            cacheMap.deleteListener = this.deleteListener;
            cacheMap.statusListener = this.cacheListener;
            if (mergeIntoCurrent && this.currentCache != null && cacheMap != this.currentCache) {
                cacheMap.merge(this.currentCache);
            }
            this.currentCache = cacheMap;
        }
        // Set in both branches. The LOADED handler compares against this name to accept the load
        // started above, which finishes later.
        this.currentFilename = filename;
    }

    /**
     * If the name is already current, nothing happens. If no file was chosen yet, the service
     * switches with merge, so entries gathered before a file was chosen carry over. Otherwise it
     * saves the current map and switches without merge. With a null current map, it switches
     * without saving.
     */
    public final void selectCache(String filename) {
        if (filename.length() <= 0) {
            return;
        }
        if (this.currentCache != null) {
            if (filename.equals(this.currentFilename)) {
                return;
            }
            if (this.currentFilename == null || this.currentFilename.length() <= 0) {
                switchCache(filename, true);
                return;
            } else {
                saveCurrentCache();
            }
        }
        switchCache(filename, false);
    }

    // True when the cache changed after the last completed save.
    private boolean hasUnsavedChanges() {
        // Both values are wall-clock milliseconds, and equal stamps count as saved. For example, a
        // change at 1000 and a save at 1000 return false.
        return this.lastChangeTime > this.lastSaveTime;
    }

    private void markQueued(String fromUri) {
        if (this.queuedUrls == null) {
            this.queuedUrls = new ArraySet<>();
        }
        // Adding a URL that is already in the set changes nothing.
        this.queuedUrls.add(fromUri);
    }

    final boolean isQueued(String fromUri) {
        return this.queuedUrls != null && fromUri != null && this.queuedUrls.contains(fromUri);
    }

    /**
     * Shortcut with no overwrite and no autoplay.
     */
    public final boolean download(String fromUri) {
        return startDownload(fromUri, false, false, null);
    }

    /**
     * Built once and reused, so each progress update changes the text and progress of this shared
     * builder. setOnlyAlertOnce keeps the repeated updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache").setContentTitle(getString(R.string.status_downloading)).setCategory(NotificationCompat.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    /**
     * Returns true without a new request if the URL is already queued. Returns false when there is
     * no map or URL, or no network. Returns true without downloading when the item is cached and
     * its file exists. Otherwise it queues a download and returns true. For example, an uncached
     * URL with network goes QUEUED, a foreground notification is shown, and the downloader starts.
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        boolean queued = isQueued(fromUri);
        if (queued) {
            return true;
        }
        if (this.currentCache == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }
        // A cached entry is trusted only if its file still exists. An entry whose file was removed
        // falls through to a fresh download, and overwrite forces that in every case.
        if (!overwrite && this.currentCache.isCached(fromUri)) {
            String absolutePath = this.currentCache.getPath(fromUri);
            File outputFile = new File(absolutePath);
            if (outputFile.exists()) {
                this.currentCache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                broadcastAlreadyInCache(fromUri, absolutePath);
                if (autoPlay && autoPlayIntent != null) {
                    try {
                        autoPlayIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                    }
                }
                return true;
            }
        }
        if (!NetworkUtils.isAvailable()) {
            return false;
        }
        // Setting QUEUED stamps lastChangeTime through cacheListener, so even a download that
        // later fails marks the map as changed.
        this.currentCache.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);
        File folder = new File(this.currentCache.getFolder());
        folder.mkdirs();
        // The extension is stored on the item before TO_PATH is read from getPath below.
        String extension = this.currentCache.getExtension(fromUri);
        this.currentCache.setExtension(fromUri, extension);
        Intent downloadIntent = new Intent(this, FileDownloader.class);
        downloadIntent.putExtra("com.example.extra.FROM_URI", fromUri);
        downloadIntent.putExtra("com.example.extra.TO_PATH", this.currentCache.getPath(fromUri));
        // The downloader is told to accept audio types and is given text/html as an unacceptable
        // type.
        downloadIntent.putExtra("com.example.extra.ACCEPT_HEADER", "audio/*");
        downloadIntent.putExtra("com.example.extra.AUTOPLAY", autoPlay);
        // Records which file was current, so the receiver can tell whether the result still
        // belongs to the current map after a switch.
        downloadIntent.putExtra("com.example.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
        downloadIntent.putExtra("com.example.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoPlayIntent != null) {
            downloadIntent.putExtra("com.example.extra.AUTOPLAY_INTENT", autoPlayIntent);
        }
        downloadIntent.putExtra("com.example.extra.OVERWRITE", overwrite);
        ArrayList<String> mimeTypes = new ArrayList<>();
        mimeTypes.add("text/html");
        downloadIntent.putStringArrayListExtra("com.example.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
        // Goes foreground and increments the counter before starting the downloader. The URL is
        // marked queued only after the request has been sent.
        showForegroundNotification(getNotificationBuilder().setContentText("").build());
        startService(downloadIntent);
        markQueued(fromUri);
        return true;
    }

    /**
     * Sends a cancel only for items that are QUEUED or DOWNLOADING. The downloader's CANCELLED
     * broadcast then releases the queue entry and the counter in the receiver.
     */
    public final void cancelDownload(String fromUri) {
        if (this.currentCache == null || fromUri == null || fromUri.length() <= 0) {
            return;
        }
        CacheItem.CacheStatus status = this.currentCache.getStatus(fromUri);
        if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
            Intent cancelIntent = new Intent("com.example.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            cancelIntent.putExtra("com.example.extra.FROM_URI", fromUri);
            cancelIntent.putExtra("com.example.extra.TIMESTAMP", System.currentTimeMillis());
            cancelIntent.putExtra("com.example.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
            startService(cancelIntent);
        }
    }

    /**
     * The status is sent as its enum constant name, so receivers compare it against CacheStatus
     * names.
     */
    private void broadcastStatusChange(String key, CacheItem.CacheStatus status) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.AudioCache.broadcast.STATUS_CHANGE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.extra.STATUS", status.name());
        broadcastIntent.putExtra("com.example.extra.FILE", key);
        this.localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastDownloading(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.AudioCache.broadcast.DOWNLOADING");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.example.extra.TO_PATH", toPath);
        this.localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.example.extra.TO_PATH", toPath);
        this.localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.example.extra.TO_PATH", toPath);
        this.localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.extra.FILENAME", filename);
        this.localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.AudioCache.broadcast.SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.extra.FILENAME", filename);
        this.localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastCancelled(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.extra.FILENAME", filename);
        this.localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastDeleted(String fromUri, String path) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.example.extra.TO_PATH", path);
        this.localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Shares the ERROR action with broadcastErrorMessage but sends an empty FILE and no message.
     */
    final void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.extra.FILE", "");
        this.localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastErrorMessage(String fromUri, String message) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.extra.ERROR_MESSAGE", message);
        broadcastIntent.putExtra("com.example.extra.FILE", fromUri);
        this.localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Stores a "notfound_" flag for the file name in this service's private preferences. apply
     * writes asynchronously, but later reads in this process already see the value. Nothing in
     * this class clears the flag.
     */
    private static void markNotFound(Context context, String filename) {
        SharedPreferences.Editor editor;
        SharedPreferences prefs;
        if (filename == null || filename.length() <= 0 || (prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE)) == null || (editor = prefs.edit()) == null) {
            return;
        }
        editor.putBoolean("notfound_" + filename, true);
        editor.apply();
    }

    /**
     * Returns false for an empty name or for a name that was never marked.
     */
    private static boolean isNotFound(Context context, String filename) {
        SharedPreferences prefs;
        if (filename == null || filename.length() <= 0 || (prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE)) == null) {
            return false;
        }
        return prefs.getBoolean("notfound_" + filename, false);
    }

    // Takes over the loaded cache of another file, then deletes that file and forgets it.
    private boolean mergeAndDelete(String filename) {
        // Refuses the current file, and any name with no registered map, since there is nothing to
        // merge.
        if (filename == null || filename.length() <= 0 || filename.equals(this.currentFilename)) {
            return false;
        }
        AudioCacheMap oldCache = getCache(filename);
        if (oldCache == null) {
            return false;
        }
        if (oldCache != null) {
            oldCache.deleteListener = this.deleteListener;
            oldCache.statusListener = this.cacheListener;
            // The other file's map absorbs the current map's entries and becomes current. It is
            // then registered under the current file name, so that name now points at the merged
            // map.
            if (oldCache != this.currentCache && this.currentCache != null) {
                oldCache.merge(this.currentCache);
            }
            this.currentCache = oldCache;
            registerCache(this.currentFilename, this.currentCache);
        }
        // The file is resolved in the app's private files directory. Deletion runs asynchronously
        // in FileDeleteTask, and the result is broadcast with an empty key.
        File file = getFileStreamPath(filename);
        final String path = file.getAbsolutePath();
        if (file.exists()) {
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public final void onDeleteFinished(boolean deleted) {
                    if (deleted) {
                        AudioCacheService.this.broadcastDeleted("", path);
                    } else {
                        AudioCacheService.this.broadcastErrorMessage("", AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                    }
                }
            }).execute(path);
        }
        // Marked not found and dropped from the registry, so later merge requests for the name are
        // skipped. This happens whether or not the file existed.
        markNotFound(this, filename);
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            cacheMaps.remove(filename);
        }
        return true;
    }

    /**
     * Returns false with no map or URL, without network, or when the item is not cached. Otherwise
     * it returns true, even though the file deletion finishes later and may still fail.
     */
    public final boolean deleteCache(final String fromUri) {
        if (this.currentCache == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }
        if (!NetworkUtils.isAvailable()) {
            return false;
        }
        if (!this.currentCache.isCached(fromUri)) {
            return false;
        }
        final String path = this.currentCache.getPath(fromUri);
        if (path != null && path.length() > 0) {
            if (new File(path).exists()) {
                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public final void onDeleteFinished(boolean deleted) {
                        if (deleted) {
                            // After a successful delete, the item is marked invalid and reset to
                            // READY, then DELETED is broadcast with the URL and path.
                            AudioCacheService.this.currentCache.setValid(fromUri, false);
                            AudioCacheService.this.currentCache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                            AudioCacheService.this.broadcastDeleted(fromUri, path);
                            return;
                        }
                        AudioCacheService.this.broadcastErrorMessage(fromUri, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                    }
                }).execute(path);
            } else {
                // The file is already gone, so the item is only marked invalid and READY, with no
                // broadcast.
                this.currentCache.setValid(fromUri, false);
                this.currentCache.setStatus(fromUri, CacheItem.CacheStatus.READY);
            }
        }
        return true;
    }

    /**
     * Sets the field back to null once the last URL is removed.
     */
    private void removeQueued(String fromUri) {
        if (this.queuedUrls != null) {
            this.queuedUrls.remove(fromUri);
            if (this.queuedUrls.isEmpty()) {
                this.queuedUrls = null;
            }
        }
    }

    /**
     * Clamped at zero. When the last counted download ends, the map is saved if it changed, and
     * stopForeground(true) also removes the progress notification.
     */
    private void decrementActiveDownloads() {
        this.activeDownloads--;
        if (this.activeDownloads <= 0) {
            this.activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    // Records a download that belongs to another cache file in that file.
    private void startUpdater(String cacheFilename, String key, String path, Intent downloadIntent) {
        // All three values must be non-empty, otherwise the download is not recorded in the other
        // file.
        if (cacheFilename == null || cacheFilename.isEmpty() || key == null || key.isEmpty() || path == null || path.isEmpty()) {
            return;
        }
        Intent intent = new Intent("com.example.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
        if (downloadIntent != null) {
            // Copies every extra of the download result first, including the autoplay extras, and
            // then sets the target file, key and path on top.
            intent.putExtras(downloadIntent.getExtras());
        }
        intent.putExtra("com.example.extra.AUDIO_CACHE_FILENAME", cacheFilename);
        intent.putExtra("com.example.extra.KEY", key);
        intent.putExtra("com.example.extra.PATH", path);
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Takes the text after the last '/', and looks for '\' only when there is no '/'. For example,
     * "a/b/x.mp3" gives "x.mp3", "C:\d\y.ogg" gives "y.ogg", and "z.wav" is returned unchanged.
     */
    private static String getFileName(String path) {
        if (path == null) {
            return "";
        }
        int separatorIndex = path.lastIndexOf('/');
        if (separatorIndex < 0) {
            separatorIndex = path.lastIndexOf('\\');
        }
        if (separatorIndex >= 0) {
            return path.substring(separatorIndex + 1);
        }
        return path;
    }

    /**
     * The same capacity value passed to every AudioCacheMap this class creates.
     */
    static int getDefaultCapacity() {
        return 1024;
    }

    /**
     * Receivers are unregistered first so that no late results arrive. The map is then saved if it
     * changed. The listeners are detached because the map may still be held in the static registry
     * after the service is gone.
     */
    @Override
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.pendingSaveFile = "";
        }
        if (this.loaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.pendingLoadFile = "";
        }
        if (this.updaterReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        saveIfChanged();
        if (this.currentCache != null) {
            this.currentCache.statusListener = null;
            this.currentCache.deleteListener = null;
        }
        this.currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder that wraps this service.
        return new LocalBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes Android call onRebind when clients bind again after all of them
        // have unbound.
        return true;
    }

    /**
     * This and the delegating accessors below fall back to an empty string, CacheItem.empty() or
     * false when there is no current map, for example after onDestroy.
     */
    public final String getCachePath() {
        if (this.currentCache != null) {
            return this.currentCache.getFolder();
        }
        return "";
    }

    public final CacheItem getItem(String fromUri) {
        if (this.currentCache != null) {
            return this.currentCache.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    public final boolean isTracked(String fromUri) {
        if (this.currentCache != null) {
            return this.currentCache.isTracked(fromUri);
        }
        return false;
    }

    public final boolean isCached(String fromUri) {
        if (this.currentCache != null) {
            return this.currentCache.isCached(fromUri);
        }
        return false;
    }

    public final void setValid(String fromUri, boolean valid) {
        if (this.currentCache != null) {
            this.currentCache.setValid(fromUri, valid);
        }
    }

    public final void setSize(String fromUri, int length) {
        if (this.currentCache != null) {
            this.currentCache.setSize(fromUri, length);
        }
    }

    public final void setStatus(String fromUri, CacheItem.CacheStatus status) {
        if (this.currentCache != null) {
            this.currentCache.setStatus(fromUri, status);
        }
    }

    public final void setStatusAndSize(String fromUri, int length, CacheItem.CacheStatus status) {
        if (this.currentCache != null) {
            this.currentCache.setStatusAndSize(fromUri, length, status);
        }
    }

    public final String getPath(String fromUri) {
        if (this.currentCache != null) {
            return this.currentCache.getPath(fromUri);
        }
        return "";
    }

    public final String getTempPath(String fromUri) {
        if (this.currentCache != null) {
            return this.currentCache.getTempPath(fromUri);
        }
        return "";
    }

}
