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

/**
 * IntentService to handle actions with playlist.
 * Actions (load, expand, save, cancel) are requested by sending
 * command Intents with a bundled action, and results are reported
 * as local broadcast Intents.
 * There's a single current playlist at any time; loading or expanding
 * a playlist makes the result the current playlist.
 * The status is persisted in preferences so it can be read
 * without an instance of the service.
 */
public class Audio546061_PlaylistManager extends IntentService
{
    /**
     * Current playlist.
     * Is static to persist across instances. 
     */
    private static volatile Playlist currentPlaylist;

    /**
     * Loader for playlist that can be cancelled.
     */
    private volatile Playlist.Loader playlistLoader;

    /**
     * Expander for playlist that can be cancelled.
     */
    private volatile Playlist.Expander playlistExpander;

    /**
     * Broadcaster to notify interested parties in UI.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Current result/state.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Flag to signal that operations need to be cancelled.
     * Must volatile since is to be written by UI thread and read within service thread.
     */
    private volatile boolean cancelled;

    /**
     * Action Strings.
     */
    private final static String ACTION_LOAD = "com.Telvalin.Audio546061.PlaylistManager.action.LOAD";
    /**
     * All four action strings, including ACTION_LOAD above, begin with getActionPrefix(), as do
     * the broadcast names. Keep them in step.
     */
    private final static String ACTION_EXPAND = "com.Telvalin.Audio546061.PlaylistManager.action.EXPAND";
    private final static String ACTION_SAVE = "com.Telvalin.Audio546061.PlaylistManager.action.SAVE";
    private final static String ACTION_CANCEL = "com.Telvalin.Audio546061.PlaylistManager.action.CANCEL";

    /**
     * Broadcast action Strings.
     */
    private final static String BROADCAST_PLAYLIST_LOADED = "com.Telvalin.Audio546061.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private final static String BROADCAST_PLAYLIST_NOT_LOADED = "com.Telvalin.Audio546061.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private final static String BROADCAST_PLAYLIST_EXPANDED = "com.Telvalin.Audio546061.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private final static String BROADCAST_PLAYLIST_SAVED = "com.Telvalin.Audio546061.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private final static String BROADCAST_ERROR = "com.Telvalin.Audio546061.PlaylistManager.broadcast.ERROR";

    /**
     * Intent Extra names.
     */
    private final static String EXTRA_SAVE_AFTER_EXPANDING = "com.Telvalin.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Extra names use a shorter prefix than the actions. Senders and receivers must use these same
     * constants.
     */
    private final static String EXTRA_FILENAME = "com.Telvalin.PlaylistManager.extra.FILENAME";
    private final static String EXTRA_MAX_AGE_MILLISECS = "com.Telvalin.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private final static String EXTRA_FILES_RES_ID = "com.Telvalin.PlaylistManager.extra.FILES_RES_ID";
    private final static String EXTRA_TITLES_RES_ID = "com.Telvalin.PlaylistManager.extra.TITLES_RES_ID";
    private final static String EXTRA_DESCRIPTIONS_RES_ID = "com.Telvalin.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private final static String EXTRA_TRACK_TYPES_RES_ID = "com.Telvalin.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    // Intent Extras for return/results.
    private final static String EXTRA_PLAYLIST_ID = "com.Telvalin.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Carries PlaylistStatus.name() of the status at the time of the broadcast.
     */
    private final static String EXTRA_STATUS = "com.Telvalin.PlaylistManager.extra.STATUS";

    /**
     * Preferences objects.
     */
    private final static String PREFS = "com.Telvalin.Audio546061.PlaylistManager";
    /**
     * readStatus reads this same file and key, so the static status checks work without a service
     * instance.
     */
    private final static String PREF_STATUS = "STATUS";

    /**
     * Ctor. Just sets a (internal use) name for the service.
     */
    public Audio546061_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Audio546061_PlaylistManager");
    }

    /**
     * Set current playlist.
     * 
     * @param playlist
     *        Playlist. May be null.
     */
    static void setCurrentPlaylist(final Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Reading accessor.
     * 
     * @return Current playlist. May be null.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Every broadcast helper uses this field, so they rely on onCreate having run.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Stop any running loading, but
        // resist interfering with saving of playlist.
        if (status != PlaylistStatus.SAVING)
        {
            // While a save is in progress the loader is left alone. The expander below is
            // cancelled whatever the status.
            if (playlistLoader != null)
            {
                if (playlistLoader.isLoading() || playlistLoader.isSaving())
                {
                    playlistLoader.state = Playlist.Loader.PlaylistFileState.CANCELLED;
                }
            }
        }
        if (playlistExpander != null)
        {
            if (playlistExpander.isRunning() || playlistExpander.isPending())
            {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        // If supposed to cancel then flag such in field
        // (which is checked at certain points in processing).
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            // onStartCommand runs on the main thread, while onHandleIntent runs queued intents one
            // at a time on the worker thread. Catching cancel here makes it take effect during the
            // current job, not after it.
            cancelled = true;

            // Signal to processing threads to stop.
            if (playlistLoader != null)
            {
                playlistLoader.state = Playlist.Loader.PlaylistFileState.CANCELLED;
            }
            if (playlistExpander != null)
            {
                playlistExpander.cancel();
            }
            
            // stopSelf() without a start id stops the service whatever is still queued, so pending
            // commands may never run.
            stopSelf();
        }
        // super queues the intent as usual. A cancel intent therefore also reaches onHandleIntent,
        // where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // LOADING is persisted before any check, so isLoadingOrExpanding reports it
                // straight away.
                setStatus(PlaylistStatus.LOADING);

                // Get params.
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent, the default is 86400000 ms (24 hours).
                // createLoadIntent always passes 0, meaning no age limit.
                final long maxAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // If given empty or incomplete filename
                // then abort immediately.
                if (filename != null && !"".equals(filename))
                {
                    // Process.
                    final Playlist playlist = loadPlaylist(filename, maxAgeInMillisecs);

                    // If completed then broadcast it.
                    if (!cancelled &&
                        (playlistLoader == null || !playlistLoader.isCancelled()) &&
                        (playlistExpander == null || !playlistExpander.isCancelled()))
                    {
                        // A null playlist means loadPlaylist already set STALE, NOT_FOUND or
                        // ERROR_LOADING. It can also be left at LOADING when the loader ends
                        // cancelled or failed without an exception. The NOT_LOADED broadcast
                        // carries that status.
                        if (playlist != null)
                        {
                            // Loading successful, so save as current playlist and broadcast it.
                            if (playlist != null)
                            {
                                Intent localIntent = new Intent();
                                localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced only on success, and before the
                                // broadcast, so receivers calling getCurrentPlaylist see the new
                                // one.
                                currentPlaylist = playlist;
                                localIntent.putExtra(EXTRA_FILENAME, filename);
                                localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                                broadcaster.sendBroadcast(localIntent);
                            }
                        }
                        else
                        {
                            // Loading unsuccessful, so broadcast it
                            // to be acted upon.
                            final Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            localIntent.putExtra(EXTRA_STATUS, status.name());
                            localIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(localIntent);
                        }
                    }
                    else
                    {
                        // Loading cancelled, so broadcast it.
                        // to be acted upon.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        // A cancelled load ends as an ERROR broadcast with status
                        // CANCELLED_LOADING.
                        broadcastError(filename, null);
                    }
                }
                else
                {
                    // Failure to try to load invalid filename,
                    // so set error state and broadcast.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // Reached when the filename is null or empty.
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // Get current playlist.
                final Playlist playlist = currentPlaylist;

                // The static field is read once, so a concurrent setCurrentPlaylist cannot change
                // which playlist is expanded.
                if (playlist != null)
                {
                    final String playlistId = playlist.playlistId;
                    Playlist expandedPlaylist = null;

                    // Get params.
                    final int channelFilesArrayResourceId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    // All four resource ids are required. A missing extra gives 0, and
                    // getStringArray throws Resources.NotFoundException for it.
                    final int categoryNamesArrayResourceId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int categoryDescriptionsArrayResourceId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesArrayResourceId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expanding needs both a non-empty filename and the flag.
                    final boolean saveAfterExpanding = filename != null && !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // If cancelled before being able to start to process then issue error.
                    // (Else see further down.)
                    if (cancelled)
                    {
                        // Explicitly set to cancelled status.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.playlistId);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            final Resources resources = getResources();
                            if (resources != null)
                            {
                                // The expander is stored in the field before expand runs, so
                                // onStartCommand and onDestroy can cancel it from the main thread.
                                playlistExpander = new Playlist.Expander(playlist.playlistId, playlist.fileName);
                                if (playlistExpander != null)
                                {
                                    // Get arrays with data for populating lists.
                                    final String[] channelFilenames =
                                        resources.getStringArray(channelFilesArrayResourceId);
                                    final String[] categoryNames =
                                        resources.getStringArray(categoryNamesArrayResourceId);
                                    final String[] categoryDescriptions =
                                        resources.getStringArray(categoryDescriptionsArrayResourceId);
                                    final String[] trackTypeNames =
                                        resources.getStringArray(trackTypesArrayResourceId);

                                    // Set data on playlist expander, and run expanding.
                                    playlistExpander.files = playlist.files;
                                    playlistExpander.titles = playlist.titles;
                                    playlistExpander.descriptions = playlist.descriptions;
                                    playlistExpander.trackTypes = playlist.trackTypes;
                                    expandedPlaylist = playlistExpander.expand(
                                        channelFilenames,
                                        categoryNames,
                                        categoryDescriptions,
                                        trackTypeNames)
                                        .build();
                                }
                            }
                        }
                    }

                    // If completed then broadcast it.
                    if (playlistExpander == null || !playlistExpander.isCancelled())
                    {
                        // expandedPlaylist also stays null when getResources returns null, which
                        // ends in ERROR_EXPANDING.
                        if (expandedPlaylist != null)
                        {
                            // Expanding successful, therefore broadcast,
                            // to be acted upon.
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is told first. Then currentPlaylist is replaced and the
                            // broadcast is sent.
                            AudioService.onPlaylistExpanded(expandedPlaylist);

                            if (expandedPlaylist != null)
                            {
                                final Intent localIntent = new Intent();
                                localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = expandedPlaylist;
                                localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.playlistId);
                                broadcaster.sendBroadcast(localIntent);
                            }

                            // Save the expanded playlist if requested.
                            if (saveAfterExpanding)
                            {
                                // Saving moves the persisted status on to SAVING and then SAVED or
                                // ERROR_SAVING, so EXPANDED does not remain the stored status.
                                savePlaylist(expandedPlaylist, filename);
                            }
                        }
                        else
                        {
                            // Expanding unsuccessful, so broadcast it
                            // to be acted upon.
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                    else
                    {
                        // Expanding cancelled, so broadcast it.
                        // to be acted upon.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    // No current playlist to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // With no current playlist, the error broadcast carries neither a filename nor
                    // an id.
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);

                // Get current playlist.
                final Playlist playlist = currentPlaylist;

                // Get params.
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // A null current playlist or an empty filename ends in ERROR_SAVING plus an error
                // broadcast.
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Loads specified playlist.
     * 
     * @param filename
     *        File to load.
     * 
     * @param maxAgeInMilliSecs
     *        Maximum age in milliseconds of the saved playlist,
     *        else status is set to stale. 0 for no limit.
     * 
     * @return Playlist. May be null.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeInMilliSecs)
    {
        Playlist playlist = null;

        // Replacing the field makes any cancel target this load, not an earlier one.
        playlistLoader = new Playlist.Loader();
        if (playlistLoader != null)
        {
            // FileNotFoundException is a subclass of IOException, so its catch must stay first to
            // yield NOT_FOUND rather than ERROR_LOADING.
            try
            {
                // Get current time before loading.
                final long nowTime = System.currentTimeMillis();

                // The time is taken before loading, so age is measured from the request, not from
                // the end of the load.
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed())
                {
                    final long ageInMilliSecs = nowTime - playlistLoader.savedTime;
                    // A maximum of 0 disables the check. A negative age, meaning saved after now,
                    // counts as stale. Example: max 86400000 and saved 90000000 ms ago gives
                    // STALE.
                    if (maxAgeInMilliSecs > 0 && (ageInMilliSecs < 0 || ageInMilliSecs > maxAgeInMilliSecs))
                    {
                        // Too old file. Abort.
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        // Loading was successful.
                        playlist = playlistLoader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService sees the playlist before the caller makes it current and
                        // broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (final FileNotFoundException e)
            {
                // File doesn't exist, therefore cannot do anything
                // and just return with along with error state.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (final IOException e)
            {
                e.printStackTrace();

                // Error loading or parsing playlist.
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Saves specified playlist.
     * 
     * @param playlist
     *        Playlist to save.
     * 
     * @param filename
     *        File to save to.
     */
    private void savePlaylist(final Playlist playlist, final String filename)
    {
        // This becomes true only when save returns without throwing. Bad arguments or an
        // IOException both end in ERROR_SAVING.
        boolean validCall = false;

        // Valid call if got a playlist and a filename.
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);

            // Save the playlist.
            boolean saved = false;
            // The loader field now holds the saving loader. onDestroy leaves it running while the
            // status is SAVING.
            playlistLoader = new Playlist.Loader(playlist);
            if (playlistLoader != null)
            {
                try
                {
                    playlistLoader.save(this, filename);
                    validCall = true;
                    saved = true;
                }
                catch (final IOException e)
                {
                    e.printStackTrace();
                }
            }
            else
            {
                return;
            }

            // If saved then broadcast it.
            if (saved)
            {
                // Saving successful, so broadcast it
                // to be acted upon.
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            }
        }

        if (!validCall)
        {
            // Failure to save, therefore broadcast error
            // to be acted upon.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sets current status.
     * All status updates should be routed via here
     * (to ensure is persistently saved).
     * 
     * @param newStatus New status.
     */
    private void setStatus(final PlaylistStatus newStatus)
    {
        // Persist status.
        status = newStatus;
        // The field is set before the preference, so broadcastError, which reads the field,
        // reports the new status.
        saveStatus(PREF_STATUS, newStatus);
    }

    /**
     * Updates value in preferences.
     * 
     * @param prefName
     *        Name of preference.
     * 
     * @param value
     *        Value to set.
     */
    private void saveStatus(final String prefName, final PlaylistStatus value)
    {
        // Save status (for restoring across sessions).
        final SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // Stored as the enum name and read back with valueOf. Renaming a PlaylistStatus
                // constant makes an old stored value throw IllegalArgumentException. commit()
                // writes synchronously, so static readers see the value at once.
                editor.putString(prefName, value.name());

                // Commit change.
                editor.commit();
            }
        }
    }

    /**
     * Reads the persisted status from preferences
     * without any instance created on it.
     * 
     * @param contextWrapper
     * 
     * @return Status. Never null (UNKNOWN if nothing saved).
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Read status (if exists in prefs).
        final SharedPreferences prefs =
            contextWrapper.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            if (prefs.contains(PREF_STATUS))
            {
                // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
                // constant.
                status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * Test if is in expanding status without having any
     * instance created on it.
     * 
     * @param contextWrapper
     * 
     * @return True if is expanding.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = readStatus(contextWrapper);

        // This reflects only the last persisted status. If the process dies mid-operation,
        // EXPANDING stays stored until the next setStatus.
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Test if is in loading or expanding status without having any
     * instance created on it.
     * 
     * @param contextWrapper
     * 
     * @return True if is loading or expanding.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = readStatus(contextWrapper);
        
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Test if is in saving or expanding status without having any
     * instance created on it.
     * 
     * @param contextWrapper
     * 
     * @return True if is saving or expanding.
     */
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = readStatus(contextWrapper);
        
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Creates an Intent for sending service a playlist to load.
     * 
     * @param c Usual Context.
     * 
     * @param filename
     *        Playlist to load.
     * 
     * @return Intent. Ready for passing into startService.
     */
    static Intent createLoadIntent(final Context c, final String filename)
    {
        // The explicit component addresses this service directly. No data URI is set.
        final Intent intent = new Intent(ACTION_LOAD, null, c, Audio546061_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);

        // No maximum age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Notifies saving done.
     * 
     * @param filename File saved.
     */
    private void broadcastSaved(final String filename)
    {
        final Intent intent = new Intent();

        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcaster.sendBroadcast(intent);
    }

    /**
     * Broadcasts error with the current status.
     * 
     * @param filename Filename. May be null.
     * @param playlistId Playlist ID. May be null.
     */
    private void broadcastError(final String filename, final String playlistId)
    {
        final Intent intent = new Intent();

        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status field at call time. Every caller sets the status first.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(intent);
    }

    /**
     * Accessor.
     * 
     * @return Action prefix string; That part before a specific
     * action such as LOAD or SAVE. 
     */
    public static String getActionPrefix()
    {
        // Must equal the start of every ACTION_ and BROADCAST_ string above.
        return "com.Telvalin.Audio546061.PlaylistManager.";
    }
}
