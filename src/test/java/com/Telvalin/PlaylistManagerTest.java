/*
 * Runs one load, expand and save scenario against each of three playlist manager services, and
 * names each run by its class. The constructor reads the class's action prefix through the static
 * getActionPrefix. It then registers a local receiver that records each broadcast as
 * "NAME:status", or as "NAME:id" when no status is sent. Each handle call clears that record, runs
 * onHandleIntent on the calling thread, drains the main looper so queued broadcasts arrive, and
 * appends the status read back from the application. The current playlist is static state on the
 * manager, set and read through call, so each step sees what earlier steps left.
 */
package com.Telvalin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.Telvalin.stubs.StreamHost;
import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

// The load / expand / save cycle of each of the three playlist managers, driven by intents as
// the player screen sends them. The app's arrays name the stand-in host on port 8765, so the
// host is started on that port and expansion fetches its tones.m3u.
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest
{
    /**
     * Every extra key is this text followed by its name, for example "FILENAME" or "STATUS".
     */
    private static final String EXTRA = "com.Telvalin.PlaylistManager.extra.";
    private static final String FILE = "playlist.json";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers()
    {
        return Arrays.asList(new Object[][] { { Audio546061_PlaylistManager.class },
            { Audioplayer_1585163487_1b902afb5b_PlaylistManager.class },
            { Audioplayer_1585208224_03ea1a81a8_PlaylistManager.class } });
    }

    private final Class<? extends IntentService> manager;
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> received = new ArrayList<>();
    private final String prefix;

    public PlaylistManagerTest(Class<? extends IntentService> manager) throws Exception
    {
        this.manager = manager;
        // Must come after manager is assigned, since call looks up methods on that class.
        prefix = (String) call("getActionPrefix");
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" })
            filter.addAction(prefix + "broadcast." + name);
        // A filter matches an intent only if it holds all of the intent's categories, so
        // broadcasts sent with the default category match as well.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String extra = intent.getStringExtra(EXTRA + "STATUS");
                // The 10 skipped characters are "broadcast.", so prefix +
                // "broadcast.PLAYLIST_SAVED" is recorded as "PLAYLIST_SAVED". A broadcast with
                // neither extra is recorded as "null", as in "PLAYLIST_SAVED:null".
                received.add(intent.getAction().substring(prefix.length() + 10) + ":"
                    + (extra != null ? extra : intent.getStringExtra(EXTRA + "PLAYLIST_ID")));
            }
        }, filter);
    }

    /**
     * Takes the first declared method with this name, whatever its parameters, and invokes it with
     * a null receiver, so it works only for static methods; a name with no match throws
     * NoSuchMethodException.
     */
    private Object call(String name, Object... args) throws Exception
    {
        for (Method method : manager.getDeclaredMethods())
            if (method.getName().equals(name))
            {
                method.setAccessible(true);
                return method.invoke(null, args);
            }
        throw new NoSuchMethodException(name);
    }

    private Intent intent(String action, String filename)
    {
        return new Intent(prefix + "action." + action, null, app, manager).putExtra(EXTRA + "FILENAME", filename);
    }

    private IntentService service(Intent intent)
    {
        // create() runs onCreate only; no intent is handled until handle is called.
        return Robolectric.buildIntentService(manager, intent).create().get();
    }

    // Runs the intent on a new instance, as startService does; returns the broadcasts and status.
    private String handle(IntentService service, Intent intent) throws Exception
    {
        received.clear();
        // onHandleIntent is protected, hence the reflective call; it runs to completion before the
        // next line.
        manager.getDeclaredMethod("onHandleIntent", Intent.class).invoke(service, intent);
        // Local broadcasts are delivered on the main looper, so without idling the list would
        // still be empty here.
        shadowOf(Looper.getMainLooper()).idle();
        // Yields text such as "[PLAYLIST_SAVED:null] SAVED": the list's string form, a space, then
        // the stored status.
        return received + " " + call("readStatus", (ContextWrapper) app);
    }

    private String handle(Intent intent) throws Exception
    {
        return handle(service(intent), intent);
    }

    private Intent load(long maxAge)
    {
        // 86400000 ms is one day.
        return intent("LOAD", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    @Test
    public void loadsExpandsSavesAndCancels() throws Exception
    {
        assertEquals("[PLAYLIST_NOT_LOADED:NOT_FOUND] NOT_FOUND", handle(load(86400000L)));

        // The screen then sets the playlist of its arrays and has it expanded and saved.
        Playlist.Expander expander = new Playlist.Expander(app);
        expander.fileName = "Audio546061/playlist_0";
        call("setCurrentPlaylist", expander.build());
        Intent expand = intent("EXPAND", FILE).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
            .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio546061_track_files)
            .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio546061_track_titles)
            .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio546061_track_descriptions)
            .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio546061_track_types);
        String id = app.getClass().getName();
        // Stopped in the finally block so the fixed port is freed even when the assertion fails.
        StreamHost host = new StreamHost(new File("stubs/content"), StreamHost.DEFAULT_PORT);
        try
        {
            // One EXPAND intent with SAVE_AFTER_EXPANDING sends two broadcasts in this order and
            // leaves SAVED as the status.
            assertEquals("[PLAYLIST_EXPANDED:" + id + ", PLAYLIST_SAVED:null] SAVED", handle(expand));
        }
        finally
        {
            host.stop();
        }
        Playlist expanded = (Playlist) call("getCurrentPlaylist");
        assertArrayEquals(new String[] { "Chime", "Tone", "Live mount", "Tone (from the playlist)", "Live mount (from the playlist)" }, expanded.titles);
        assertEquals("LIVE", expanded.trackTypes[4]);

        // With the static playlist cleared, the next load must read the saved file.
        call("setCurrentPlaylist", (Playlist) null);
        // A maximum age of 0 reports FRESH, while 1 reports STALE after the pause below, so 0 is
        // not taken as a zero-millisecond limit.
        assertEquals("[PLAYLIST_LOADED:" + id + "] FRESH", handle(load(0)));
        Playlist loaded = (Playlist) call("getCurrentPlaylist");
        assertArrayEquals(expanded.files, loaded.files);
        // The folder is the part of "Audio546061/playlist_0" before the slash.
        assertEquals("Audio546061", loaded.folderPath);

        // Makes the saved file older than the 1 ms limit of the next load.
        Thread.sleep(5);
        assertEquals("[PLAYLIST_NOT_LOADED:STALE] STALE", handle(load(1)));
        assertEquals("[PLAYLIST_SAVED:null] SAVED", handle(intent("SAVE", "copy.json")));
        assertEquals("[ERROR:ERROR_SAVING] ERROR_SAVING", handle(intent("SAVE", "")));

        // CANCEL reaches onStartCommand while the instance is at work.
        IntentService busy = service(load(0));
        // The cancel reaches this instance before its load is handled, so the load that follows
        // reports CANCELLED_LOADING.
        busy.onStartCommand(intent("CANCEL", null), 0, 1);
        assertEquals("[ERROR:CANCELLED_LOADING] CANCELLED_LOADING", handle(busy, load(0)));
    }
}
