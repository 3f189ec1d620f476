package com.Telvalin;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The player: plays the tracks of a playlist with a MediaPlayer, a bundled asset
 * (in the playlist's folder), a URL's downloaded copy in the audio cache or the URL,
 * and on completion moves on by the playlist's repeat and shuffle modes. Started with
 * PLAY (TRACK_INDEX), PAUSE, STOP, PREVIOUS and NEXT intents, bound for its state, and
 * reports changes as local broadcasts.
 * A PLAY naming another playlist (PLAYLIST_ID) sends its PLAYLIST_LOAD_INTENT and plays
 * TRACK_INDEX once the playlist manager hands that playlist to onPlaylistLoaded.
 */
public class AudioService extends Service
{
    /**
     * Sent by name in STATE_CHANGED broadcasts and copied into the playlist's playerState by
     * setState, so renaming a constant changes what receivers get.
     */
    public enum PlayState
    {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    private final static String ACTION_PLAY = "com.exampleapp.audio.action.PLAY";
    private final static String ACTION_PAUSE = "com.exampleapp.audio.action.PAUSE";
    private final static String ACTION_STOP = "com.exampleapp.audio.action.STOP";
    private final static String ACTION_PREVIOUS = "com.exampleapp.audio.action.PREVIOUS";
    private final static String ACTION_NEXT = "com.exampleapp.audio.action.NEXT";

    private final static String EXTRA_TRACK_INDEX = "com.exampleapp.extra.TRACK_INDEX";
    private final static String EXTRA_PLAYLIST_ID = "com.exampleapp.extra.PLAYLIST_ID";
    private final static String EXTRA_PLAYLIST_LOAD_INTENT = "com.exampleapp.extra.PLAYLIST_LOAD_INTENT";

    private final static String BROADCAST_STATE_CHANGED = "com.exampleapp.broadcast.STATE_CHANGED";
    private final static String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.exampleapp.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private final static String BROADCAST_POSITION_CHANGED = "com.exampleapp.broadcast.POSITION_CHANGED";
    private final static String BROADCAST_TRACK_CHANGED = "com.exampleapp.broadcast.TRACK_CHANGED";
    private final static String BROADCAST_ERROR = "com.exampleapp.broadcast.ERROR";

    private final static String EXTRA_STATE = "com.exampleapp.extra.STATE";
    private final static String EXTRA_NOW_PLAYING_TEXT = "com.exampleapp.extra.NOW_PLAYING_TEXT";
    private final static String EXTRA_SEEK_POSITION = "com.exampleapp.extra.SEEK_POSITION";
    private final static String EXTRA_ERROR_MESSAGE = "com.exampleapp.extra.ERROR_MESSAGE";

    /**
     * The running service, reached by the playlist managers' hooks.
     */
    private static volatile AudioService running;

    /**
     * Track to play when the awaited playlist is loaded (see setAutoStart).
     */
    public int startIndex;

    /**
     * Set while a PLAY waits for the playlist named by autoStartPlaylistId. It is cleared when
     * that playlist plays, when the load intent is cancelled, or when that playlist is expanded.
     */
    private boolean autoStart;
    private String autoStartPlaylistId;

    /**
     * The playlist hooks post onto this main-looper handler, so they touch autoStart, playlist and
     * the player on the same thread as onStartCommand.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcaster;
    private Playlist playlist;
    private MediaPlayer player;
    private AudioItem currentItem;
    private PlayState state = PlayState.Stopped;
    private boolean streaming;
    private AudioCacheService audioCacheService;

    private final ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service)
        {
            // Until this runs, audioCacheService is null and prepare treats every URL track as
            // uncached, so it streams.
            audioCacheService = (AudioCacheService) ((LocalBinder<?>) service).service.get();
        }

        @Override
        public void onServiceDisconnected(final ComponentName name)
        {
            // After a disconnect, prepare streams URL tracks again.
            audioCacheService = null;
        }
    };

    /**
     * Called by a playlist manager (on its thread) with a playlist it has loaded:
     * plays startIndex of it if a PLAY is waiting for that playlist.
     */
    static void onPlaylistLoaded(final Playlist playlist)
    {
        // Read once into a local, so an onDestroy clearing running cannot null it between the
        // check and the post.
        final AudioService service = running;
        if (service != null && playlist != null)
        {
            service.handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Checked when the post runs, not when it was made. A later PLAY for another
                    // playlist, or a cancelled load, changes these fields first, and the late
                    // playlist is then ignored.
                    if (service.autoStart && playlist.playlistId != null && playlist.playlistId.equals(service.autoStartPlaylistId))
                    {
                        // Cleared before playing, so a second load of the same playlist does not
                        // restart it.
                        service.autoStart = false;
                        service.setPlaylist(playlist);
                        service.play(service.startIndex);
                    }
                }
            });
        }
    }

    /**
     * Called by a playlist manager (on its thread) with the expanded version of a playlist
     * it had: a PLAY waiting for that playlist is dropped, as its track index named a
     * place in the list before expanding.
     */
    static void onPlaylistExpanded(final Playlist playlist)
    {
        final AudioService service = running;
        if (service != null && playlist != null)
        {
            service.handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Clears the wait whether or not one is pending; clearing it is harmless when
                    // nothing waits.
                    if (playlist.playlistId != null && playlist.playlistId.equals(service.autoStartPlaylistId))
                    {
                        service.autoStart = false;
                    }
                }
            });
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
        // Published before binding, so playlist hooks arriving from now on reach this instance.
        running = this;
        bindService(new Intent("com.example.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy()
    {
        // Cleared only if it still points here, so a newer instance stays reachable.
        if (running == this)
        {
            running = null;
        }
        releasePlayer();
        unbindService(cacheConnection);

        super.onDestroy();
    }

    @Override
    public IBinder onBind(final Intent intent)
    {
        // Each bind gets a new LocalBinder around this service; clients read state through the
        // public getters.
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        // A null intent matches no action and does nothing.
        final String action = (intent != null ? intent.getAction() : null);
        if (ACTION_PLAY.equals(action))
        {
            // A PLAY without TRACK_INDEX plays track 0.
            final int index = intent.getIntExtra(EXTRA_TRACK_INDEX, 0);
            final String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // A PLAY naming no playlist, or the held one, plays at once. A different ID, or any ID
            // while none is held, waits for a load.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.playlistId)))
            {
                // Not the playlist held: have it loaded, then play (see onPlaylistLoaded).
                autoStartPlaylistId = playlistId;
                // Set before send(), because the load may finish at once and its hook reads these
                // fields.
                startIndex = index;
                setAutoStart(true);
                // If the load intent is cancelled, the wait is dropped, so a later load of that
                // playlist does not start playback.
                try
                {
                    ((PendingIntent) intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT)).send();
                }
                catch (final PendingIntent.CanceledException e)
                {
                    setAutoStart(false);
                }
            }
            else if (playlist != null)
            {
                // Reached when the ID is null or matches the held playlist. With no playlist held
                // and no ID, a PLAY does nothing.
                play(index);
            }
        }
        else if (ACTION_PAUSE.equals(action))
        {
            // PAUSE acts only while Playing; during Preparing the player has not started yet and
            // the pause is dropped.
            if (state == PlayState.Playing)
            {
                player.pause();
                setState(PlayState.Paused);
            }
        }
        else if (ACTION_STOP.equals(action))
        {
            stop();
            // onDestroy then clears running, so a playlist still being awaited is ignored by the
            // hooks.
            stopSelf();
        }
        else if (ACTION_PREVIOUS.equals(action))
        {
            // Prepares only when the playlist actually moved. At the first track with repeat not
            // ALL_TRACKS it stays put and the current track keeps playing.
            if (playlist != null && playlist.previous())
            {
                prepare();
            }
        }
        else if (ACTION_NEXT.equals(action))
        {
            // MANUAL skips the ONE_TRACK replay and keeps the current index past the end.
            if (playlist != null && playlist.advance(Playlist.AdvanceMode.MANUAL))
            {
                prepare();
            }
        }
        // The system does not restart the service after killing it; only a new intent starts it
        // again.
        return START_NOT_STICKY;
    }

    /**
     * Resumes the track if it is the paused one, else starts it from its beginning.
     */
    private void play(final int index)
    {
        // Both callers ensure playlist is set. It resumes only when paused on the track that index
        // names.
        if (state == PlayState.Paused && AudioItem.isSameTrack(currentItem, playlist.getItem(index)))
        {
            player.start();
            setState(PlayState.Playing);
        }
        else if (playlist.isPlayable(index))
        {
            playlist.setCurrentIndex(index);
            prepare();
        }
    }

    /**
     * Opens the playlist's current track in a new MediaPlayer, which starts once prepared.
     */
    private void prepare()
    {
        // The old player is released first, so its completion or error listener cannot act on the
        // new track.
        releasePlayer();
        currentItem = playlist.getCurrentItem();
        player = new MediaPlayer();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
        {
            @Override
            public void onPrepared(final MediaPlayer mp)
            {
                // Playback starts only after the asynchronous prepare, moving the state from
                // Preparing to Playing.
                mp.start();
                setState(PlayState.Playing);
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
        {
            @Override
            public void onCompletion(final MediaPlayer mp)
            {
                // An AUTOMATIC advance replays the track under ONE_TRACK. At the end without
                // ALL_TRACKS it clears the current index, and playback stops.
                if (playlist != null && playlist.advance(Playlist.AdvanceMode.AUTOMATIC))
                {
                    prepare();
                }
                else
                {
                    stop();
                }
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener()
        {
            @Override
            public boolean onError(final MediaPlayer mp, final int what, final int extra)
            {
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                fail();
                return true;
            }
        });
        // These go out before the data source is set, so receivers hear of the track even if
        // opening it fails right after.
        broadcaster.sendBroadcast(broadcast(BROADCAST_TRACK_CHANGED));
        broadcaster.sendBroadcast(broadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, currentItem.title));
        // Assets never stream. A URL plays from the cache only if the cache service is bound and
        // holds that URL.
        streaming = !currentItem.isAsset() && (audioCacheService == null || !audioCacheService.isCached(currentItem.uri));
        try
        {
            if (currentItem.isAsset())
            {
                final String folder = playlist.folderPath;
                // Assets are looked up under the playlist's folder, or at the asset root when it
                // is empty. For example, folder "music" and uri "a.mp3" open "music/a.mp3".
                try (AssetFileDescriptor afd = getAssets().openFd(folder == null || folder.isEmpty() ? currentItem.uri : folder + "/" + currentItem.uri))
                {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
            }
            else
            {
                player.setDataSource(streaming ? currentItem.uri : audioCacheService.getPath(currentItem.uri));
            }
            // Until onPrepared, the state is Preparing, and PAUSE, seekTo, position and duration
            // do nothing.
            setState(PlayState.Preparing);
            player.prepareAsync();
        }
        catch (final IOException | IllegalArgumentException e)
        {
            fail();
        }
    }

    private void fail()
    {
        // Read before stop() clears currentItem, because the error message names the track.
        final String title = currentItem.title;
        stop();
        broadcaster.sendBroadcast(broadcast(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play, title)));
    }

    private void stop()
    {
        // Only the player and currentItem go; the playlist and its current index stay as they are.
        releasePlayer();
        currentItem = null;
        setState(PlayState.Stopped);
    }

    private void releasePlayer()
    {
        if (player != null)
        {
            player.release();
            player = null;
        }
    }

    private void setState(final PlayState newState)
    {
        state = newState;
        if (playlist != null)
        {
            // A playlist set later keeps its old playerState until the next change.
            playlist.playerState = newState;
        }
        broadcaster.sendBroadcast(broadcast(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name()));
    }

    private static Intent broadcast(final String action)
    {
        final Intent intent = new Intent(action);
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter must list that category
        // to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /**
     * @param autoStart True to play startIndex when the awaited playlist is loaded;
     *        false drops a waiting PLAY.
     */
    public void setAutoStart(final boolean autoStart)
    {
        this.autoStart = autoStart;
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    /**
     * Takes the playlist whose tracks PLAY, PREVIOUS, NEXT and completion pick;
     * a playing track goes on.
     */
    public void setPlaylist(final Playlist playlist)
    {
        this.playlist = playlist;
    }

    public PlayState getState()
    {
        return state;
    }

    public boolean isPlaying()
    {
        return state == PlayState.Playing;
    }

    public boolean isPaused()
    {
        return state == PlayState.Paused;
    }

    /**
     * @return True if stopped, free to start a track.
     */
    public boolean isReady()
    {
        return state == PlayState.Stopped;
    }

    public boolean hasTrack()
    {
        return currentItem != null;
    }

    /**
     * @return True if the track is played from its URL.
     */
    public boolean isStreaming()
    {
        // streaming keeps its last value after a stop, so currentItem guards it.
        return currentItem != null && streaming;
    }

    /**
     * @return The track in the player, or null.
     */
    public AudioItem getCurrentItem()
    {
        return currentItem;
    }

    public String getTitle()
    {
        return (currentItem != null ? currentItem.title : null);
    }

    /**
     * @return Milliseconds played, -1 if no track is playing or paused.
     */
    public int getPosition()
    {
        // Only Playing and Paused have a prepared player; while Preparing, the player exists but
        // has no position yet.
        return (isPlaying() || isPaused() ? player.getCurrentPosition() : -1);
    }

    /**
     * @return Length of the track in milliseconds, -1 if no track is playing or paused.
     */
    public int getDuration()
    {
        return (isPlaying() || isPaused() ? player.getDuration() : -1);
    }

    public void seekTo(final int position)
    {
        if (isPlaying() || isPaused())
        {
            player.seekTo(position);
            // Carries the requested position; the seek itself completes later.
            broadcaster.sendBroadcast(broadcast(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
        }
    }

    public Playlist.RepeatMode getRepeatMode()
    {
        // With no playlist, OFF and SEQUENTIAL are reported and setRepeatMode does nothing.
        return (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
    }

    public void setRepeatMode(final Playlist.RepeatMode repeatMode)
    {
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode()
    {
        return (playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL);
    }

    public String getPlayAction()
    {
        return ACTION_PLAY;
    }

    public String getPauseAction()
    {
        return ACTION_PAUSE;
    }

    public String getStopAction()
    {
        return ACTION_STOP;
    }

    public String getPrevAction()
    {
        return ACTION_PREVIOUS;
    }

    public String getNextAction()
    {
        return ACTION_NEXT;
    }
}
