/*
 * Tests AudioService by sending intents straight to onStartCommand and reading what it broadcasts
 * as a list of strings. Each broadcast is recorded as "ACTION" or "ACTION:value", with the shared
 * prefix stripped. run() clears that list, idles the main looper, and returns it as text. Tests
 * compare this text to exact event sequences, so the order in which the service broadcasts is part
 * of what is checked. complete() moves the clock by one track length, which is how the repeat
 * modes are tested.
 */
package com.Telvalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

// AudioService driven by the intents the player screen sends; Robolectric's MediaPlayer is
// given one-second media for the bundled chime and two URLs, and an error for a third URL.
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
    private static final String EXTRA = "com.exampleapp.extra.";
    private static final String HOST = "http://localhost:8765/";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> received = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() throws Exception
    {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] { "STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR" })
            filter.addAction("com.exampleapp.broadcast." + name);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // The prefix "com.exampleapp.broadcast." is 25 characters long, so STATE_CHANGED
                // and the other names remain.
                String action = intent.getAction().substring(25);
                // Only the value under the first key the key set yields is recorded, and an intent
                // without extras records its action alone.
                Object value = intent.getExtras() == null ? null : intent.getExtras().get(intent.getExtras().keySet().iterator().next());
                received.add(value == null ? action : action + ":" + value);
            }
        }, filter);

        // Each opening of the asset has its own descriptor: key the media by offset only.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        try (AssetFileDescriptor afd = app.getAssets().openFd("Audio546061/chime.wav"))
        {
            // MediaInfo(1000, 0) gives a one-second track that prepares with no delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()), new MediaInfo(1000, 0));
        }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(HOST + "a.wav"), new MediaInfo(1000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(HOST + "b.wav"), new MediaInfo(1000, 0));
        // Setting gone.wav as a data source throws an IOException, which tests the error path.
        ShadowMediaPlayer.addException(DataSource.toDataSource(HOST + "gone.wav"), new IOException("404"));

        // Playlist "player" has the chime asset at index 0 and the streams a and b at indexes 1
        // and 2.
        playlist = playlist("player", "chime.wav", HOST + "a.wav", HOST + "b.wav");
        shadowOf(app).declareActionUnbindable("com.example.AudioCache.action.START"); // no cache: every URL streams
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown()
    {
        controller.destroy();
        // Clearing the registered media and the descriptor transform keeps one test's data sources
        // from reaching the next test.
        DataSource.reset();
    }

    // Tracks in the app's asset folder or on the host, titled by file name.
    private static Playlist playlist(String id, String... files)
    {
        Playlist.Expander expander = new Playlist.Expander(id, "Audio546061/playlist_0");
        expander.files = files;
        expander.titles = new String[files.length];
        expander.trackTypes = new String[files.length];
        for (int i = 0; i < files.length; i++)
        {
            expander.titles[i] = files[i].replaceAll(".*/|\\.wav", "");
            expander.trackTypes[i] = files[i].startsWith("http") ? "STREAM" : "ASSET";
        }
        // The descriptions share the titles array, so each track's description equals its title.
        expander.descriptions = expander.titles;
        return expander.build();
    }

    private Intent play(int index)
    {
        return new Intent(service.getPlayAction()).putExtra(EXTRA + "TRACK_INDEX", index);
    }

    private String run(Intent intent)
    {
        received.clear();
        // Start id 1 and no flags are passed for every intent, as a single start would.
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return received.toString();
    }

    private String run(String action)
    {
        return run(new Intent(action));
    }

    // Plays the current track to its end; returns what is played then.
    private int complete()
    {
        // 1000 ms is exactly each track's length, so the current track completes. The index
        // returned is -1 once playback has stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        return playlist.currentIndex();
    }

    @Test
    public void playsPausesMovesSeeksAndStops()
    {
        service.setPlaylist(playlist);
        // The first play gives TRACK_CHANGED, then the now-playing text, then Preparing, then
        // Playing, in that order.
        assertEquals("[TRACK_CHANGED, NOW_PLAYING_TEXT_CHANGED:chime, STATE_CHANGED:Preparing, STATE_CHANGED:Playing]", run(play(0)));
        assertEquals(1000, service.getDuration());
        assertFalse(service.isStreaming());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals("[STATE_CHANGED:Paused]", run(service.getPauseAction()));
        assertEquals(AudioService.PlayState.Paused, playlist.playerState);
        assertEquals("[STATE_CHANGED:Playing]", run(play(0)));
        // Resuming the same index continues from the 400 ms where the pause happened, rather than
        // restarting.
        assertEquals(400, service.getPosition());

        assertEquals("[TRACK_CHANGED, NOW_PLAYING_TEXT_CHANGED:a, STATE_CHANGED:Preparing, STATE_CHANGED:Playing]", run(service.getNextAction()));
        assertTrue(service.isStreaming());
        service.seekTo(500);
        // An empty intent only drives the looper, so the POSITION_CHANGED posted by seekTo gets
        // delivered and recorded.
        assertEquals("[POSITION_CHANGED:500]", run(new Intent()));
        assertEquals(500, service.getPosition());
        run(service.getPrevAction());
        assertEquals("chime", service.getTitle());

        assertEquals("[STATE_CHANGED:Stopped]", run(service.getStopAction()));
        assertFalse(service.hasTrack());
        // After stop the service holds no track, and the position reads -1.
        assertEquals(-1, service.getPosition());

        service.setPlaylist(playlist("gone", HOST + "gone.wav"));
        assertEquals("[TRACK_CHANGED, NOW_PLAYING_TEXT_CHANGED:gone, STATE_CHANGED:Stopped, ERROR:Unable to play gone]", run(play(0)));
        // A track that fails to open broadcasts Stopped and then ERROR, and leaves the service
        // ready to play again.
        assertTrue(service.isReady());
    }

    @Test
    public void completionFollowsRepeatMode()
    {
        service.setPlaylist(playlist);
        run(play(1));
        // Without repeat, finishing a, the track at index 1, moves on to b. Finishing the last
        // track stops playback with index -1.
        assertEquals(2, complete());
        assertEquals("b", service.getTitle());
        assertEquals(-1, complete());
        assertEquals(AudioService.PlayState.Stopped, service.getState());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        run(play(0));
        // ONE_TRACK restarts the finished track, so the index stays 0 and playback goes on.
        assertEquals(0, complete());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        run(play(2));
        // ALL_TRACKS wraps from the last index, 2, back to 0.
        assertEquals(0, complete());
        assertEquals("chime", service.getTitle());
    }

    @Test
    public void playsTrackOfAnotherPlaylistOnceLoaded() throws Exception
    {
        new Playlist.Loader(playlist).save(app, "Audio546061_playlist.json");
        Intent load = Audio546061_PlaylistManager.createLoadIntent(app, "Audio546061_playlist.json");
        // The play intent names playlist "player" and carries a PendingIntent that starts the
        // manager's load, for when the service does not hold that playlist.
        Intent autoPlay = play(2).putExtra(EXTRA + "PLAYLIST_ID", "player")
            .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0));

        // Expanding that playlist drops the waiting PLAY.
        assertEquals("[]", run(autoPlay));
        AudioService.onPlaylistExpanded(playlist);
        runManager();
        assertNull(service.getPlaylist());

        // Sent again, the same intent loads the playlist and plays index 2, b.
        run(autoPlay);
        runManager();
        assertEquals("player", service.getPlaylist().playlistId);
        assertEquals("b", service.getCurrentItem().title);
        assertTrue(service.isPlaying());

        // The playlist is held now: no loading.
        run(autoPlay.putExtra(EXTRA + "TRACK_INDEX", 0));
        // No service is started, because the held playlist matches the requested id.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals("chime", service.getTitle());
    }

    // Runs the LOAD the service has started.
    private void runManager()
    {
        Intent started = shadowOf(app).getNextStartedService();
        // The started service must be the playlist manager. Its onHandleIntent is called on this
        // thread, and then the looper is idled to deliver what it posts.
        assertEquals(Audio546061_PlaylistManager.class.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(Audio546061_PlaylistManager.class, started).create().get().onHandleIntent(started);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
