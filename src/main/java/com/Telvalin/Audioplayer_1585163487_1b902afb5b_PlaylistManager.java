/*
 * Background service that loads, expands and saves playlists one request at a time on the
 * IntentService worker thread, reporting each outcome with a local broadcast. Each step's status
 * is kept in a field and also written to SharedPreferences, so other components can query progress
 * through readStatus and its helpers without a service instance. The active playlist lives in the
 * static currentPlaylist: a successful load or expand sets it, and expand and save read it, so
 * they need an earlier load or setCurrentPlaylist. Cancel requests are acted on at once in
 * onStartCommand by flagging the service and cancelling the current loader and expander.
 */
package com.Telvalin;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1585163487_1b902afb5b_PlaylistManager extends IntentService {

    /**
     * Every action and broadcast name here starts with this prefix; the extra keys use a separate,
     * shorter prefix.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    private static final String ACTION_PREFIX = "com.Telvalin.Audioplayer_1585163487_1b902afb5b.PlaylistManager.";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // extra data for ACTION_LOAD, ACTION_SAVE and ACTION_EXPAND
    private static final String EXTRA_FILENAME = "com.Telvalin.PlaylistManager.extra.FILENAME";
    // ACTION_LOAD-specific extras
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.Telvalin.PlaylistManager.extra.MAX_AGE_MILLISECS";
    // ACTION_EXPAND-specific extras
    // - resource ids of the arrays with files, titles, descriptions and track types:
    private static final String EXTRA_FILES_RES_ID = "com.Telvalin.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.Telvalin.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Telvalin.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.Telvalin.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    // - whether playlist should be saved to a file when expanding is finished
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Telvalin.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // broadcasts sent by this service
    static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    // ERROR occurs for saving, loading or expanding;
    // has extras STATUS and FILENAME and/or PLAYLIST_ID
    static final String BROADCAST_PLAYLIST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    // extra data added to the broadcasts
    static final String EXTRA_STATUS = "com.Telvalin.PlaylistManager.extra.STATUS";
    // EXTRA_FILENAME is also used in some broadcasts
    static final String EXTRA_PLAYLIST_ID = "com.Telvalin.PlaylistManager.extra.PLAYLIST_ID";

    // default value of MAX_AGE_MILLISEC: 24 hours
    private static final long DEFAULT_MAX_AGE_MILLISEC = 24 * 60 * 60 * 1000;

    // The currently active Playlist.
    // After this service's ACTION_LOAD operation has finished successfully,
    // the loaded Playlist is saved into this variable.
    // After this service's ACTION_EXPAND operation has finished successfully,
    // an expanded version of that Playlist is saved into this variable.
    private static volatile Playlist currentPlaylist = null;

    /**
     * Loader for the load or save in progress; each load and save replaces it, so cancel and
     * onDestroy reach only the latest one. It is volatile because onStartCommand reads it on the
     * main thread while the worker writes it.
     */
    private volatile Playlist.Loader playlistFile;
    private volatile Playlist.Expander playlistExpander;

    /**
     * Only ACTION_CANCEL sets this, and it stays true for the rest of this instance, so later load
     * or expand intents handled by the same instance end as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /**
     * Last status set; broadcasts copy its name into EXTRA_STATUS, while readStatus uses the
     * persisted copy instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private static final String STATUS_KEY = "STATUS";
    private static final String PREFS_NAME = "com.Telvalin.Audioplayer_1585163487_1b902afb5b.PlaylistManager";

    public Audioplayer_1585163487_1b902afb5b_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1585163487_1b902afb5b_PlaylistManager");
    }

    /**
     * Allows other application components (e.g. Activities) to replace the
     * current Playlist.
     * @param playlist Playlist to become the currently active playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Allows other application components (e.g. Activities) to access the
     * current Playlist.
     * @return Playlist current active Playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before any intent is handled, so every broadcast helper can rely on
        // broadcastManager being set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the recorded status is SAVING the loader is left alone, so a save under way is not
        // marked cancelled; otherwise a loader still loading or saving is marked CANCELLED by
        // setting its state directly.
        if ((status != PlaylistStatus.SAVING) && (playlistFile != null)) {
            if (playlistFile.isLoading() || playlistFile.isSaving()) {
                playlistFile.state = Playlist.Loader.PlaylistFileState.CANCELLED;
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so cancelling here
        // reaches work the worker thread is already doing, which a queued cancel intent could not
        // do.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.Loader.PlaylistFileState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued; onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set first so isLoadingOrExpanding reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the maximum age is 24 hours; createLoadIntent passes 0, which
                // loadPlaylist treats as no age limit.
                final long maxAge = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISEC);
                // A missing or empty filename fails at once with ERROR_LOADING, and the error
                // broadcast carries the filename only when it is not null.
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist result = loadPlaylist(filename, maxAge);
                // Checked after the load, so a cancel made during it discards the result;
                // loadPlaylist will already have passed a fresh playlist to AudioService by then.
                if (cancelled || (playlistFile != null && playlistFile.isCancelled())
                        || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // A null result covers a stale file, a missing file, an IO error or a failed or
                // cancelled loader; EXTRA_STATUS in the broadcast tells receivers which.
                if (result != null) {
                    broadcastPlaylistLoaded(result, filename);
                } else {
                    // broadcast PLAYLIST_NOT_LOADED, but not necessarily an error
                    broadcastPlaylistNotLoaded(filename);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Works on a snapshot so a concurrent setCurrentPlaylist cannot swap the playlist
                // in the middle of an expand.
                Playlist currentPlaylistCopy = currentPlaylist;
                String expandId;
                int filesResId;
                int titlesResId;
                int descriptionsResId;
                int trackTypesResId;
                String filename;
                boolean saveAfterExpanding;
                if (currentPlaylistCopy != null) {
                    expandId = currentPlaylistCopy.playlistId;
                    // Each resource id defaults to 0 when absent, and 0 is never a valid resource
                    // id, so callers must supply all four ids for getStringArray below to succeed.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expanding needs both a non-empty filename and the extra set to
                    // true; either one missing skips the save.
                    saveAfterExpanding = filename != null && !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // expand playlist
                Playlist result = null;
                if (cancelled) {
                    // result stays null, so an ERROR_EXPANDING follows below
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistCopy.playlistId);
                } else if (currentPlaylistCopy != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // A new expander is made for each expand, seeded with the snapshot's id
                        // and file name, and kept in the field so cancel and onDestroy can reach
                        // it.
                        playlistExpander = new Playlist.Expander(
                                currentPlaylistCopy.playlistId, currentPlaylistCopy.fileName);
                        if (playlistExpander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            // The snapshot's current lists are placed on the expander before
                            // expand receives the four resource arrays; build then returns the new
                            // Playlist.
                            playlistExpander.files = currentPlaylistCopy.files;
                            playlistExpander.descriptions = currentPlaylistCopy.descriptions;
                            playlistExpander.titles = currentPlaylistCopy.titles;
                            playlistExpander.trackTypes = currentPlaylistCopy.trackTypes;

                            result = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // save or broadcast result
                if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, expandId);
                    return;
                }
                if (result != null) {
                    // On success the order is: status, hand-off to AudioService, broadcast (which
                    // also sets currentPlaylist), then the optional save, which leaves the
                    // persisted status at SAVED or ERROR_SAVING rather than EXPANDED.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(result);
                    broadcastPlaylistExpanded(result);
                    if (saveAfterExpanding) {
                        savePlaylist(result, filename);
                    }
                } else {
                    // broadcast ERROR
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, expandId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current; if none is set, savePlaylist reports
                // ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    private Playlist loadPlaylist(String fileName, long maxAgeMillisec) {
        // Stored in the field before loading so a cancel from onStartCommand can mark it.
        playlistFile = new Playlist.Loader();
        Playlist result = null;
        if (playlistFile != null) {
            try {
                // Taken before the load so the age is measured from the start of the request.
                long now = System.currentTimeMillis();
                playlistFile.load(this, fileName);
                // For a cancelled or failed loader the result stays null and the status is left
                // unchanged here.
                if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
                    // difference between save time and now, positive if file in the past
                    long age = now - playlistFile.savedTime;
                    // A maxAge of 0 or less turns the check off. Otherwise a save time in the
                    // future (negative age) or an age above the limit makes the file STALE, and no
                    // playlist is returned. Example: limit 86,400,000 ms (24 h), file saved 25 h
                    // ago, so the age is 90,000,000 ms, which exceeds the limit and gives STALE.
                    if (!(maxAgeMillisec <= 0) && ((age < 0) || (age > maxAgeMillisec))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = playlistFile.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // hand over to AudioService
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips straight to ERROR_SAVING and the error
        // broadcast.
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.Loader(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                // A successful save returns after its broadcast; an IOException falls through to
                // the error path below.
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field feeds the broadcast extras; the SharedPreferences copy is what readStatus and the
     * is… helpers see from other components.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_KEY, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new status is stored before the broadcast
                // that follows it is sent.
                editor.commit();
            }
        }
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        // UNKNOWN is returned when no status has ever been written.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(STATUS_KEY)) {
            result = PlaylistStatus.valueOf(
                    settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * These helpers read the persisted status, which keeps the last value written, such as
     * EXPANDED or SAVED once work has finished.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus result = readStatus(context);
        return (result == PlaylistStatus.LOADING) || (result == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus result = readStatus(context);
        return (result == PlaylistStatus.SAVING) || (result == PlaylistStatus.EXPANDING);
    }

    /**
     * Creates an intent with action = ACTION_LOAD, EXTRA_FILENAME = given
     * filename and no maximum age (0).
     *
     * @param filename the name of the file to be loaded (without path)
     * @return an intent to be given to startIntent to load the given filename
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Explicit intent aimed at this service; the 0 maximum age makes loadPlaylist accept a
        // saved file of any age.
        Intent result = new Intent(ACTION_LOAD, null, context, Audioplayer_1585163487_1b902afb5b_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    /* broadcasts from this class (PlaylistManager) */

    private void broadcastSaved(String filename) {
        Intent result = new Intent();
        result.setAction(BROADCAST_PLAYLIST_SAVED);
        // All broadcasts go through LocalBroadcastManager with CATEGORY_DEFAULT, so they stay
        // within this app and reach only receivers whose filter matches.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(result);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent result = new Intent();
        result.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name, for example STALE or NOT_FOUND, tells receivers why nothing was loaded.
        result.putExtra(EXTRA_STATUS, status.name());
        result.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(result);
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent result = new Intent();
            result.setAction(BROADCAST_PLAYLIST_LOADED);
            result.addCategory(Intent.CATEGORY_DEFAULT);
            // See setCurrentPlaylist
            currentPlaylist = playlist;
            result.putExtra(EXTRA_FILENAME, filename);
            result.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
            broadcastManager.sendBroadcast(result);
        }
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent result = new Intent();
            result.setAction(BROADCAST_PLAYLIST_EXPANDED);
            result.addCategory(Intent.CATEGORY_DEFAULT);
            // See setCurrentPlaylist
            currentPlaylist = playlist;
            result.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
            broadcastManager.sendBroadcast(result);
        }
    }

    private void broadcastError(String filename, String expandId) {
        Intent result = new Intent();
        result.setAction(BROADCAST_PLAYLIST_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is always attached; the filename and playlist id are attached only when they
        // are not null.
        result.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            result.putExtra(EXTRA_FILENAME, filename);
        }
        if (expandId != null) {
            result.putExtra(EXTRA_PLAYLIST_ID, expandId);
        }
        broadcastManager.sendBroadcast(result);
    }
}
