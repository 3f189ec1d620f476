package com.Telvalin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.Telvalin.stubs.StreamHost;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
    /**
     * JUnit creates the folder before each test and deletes it afterwards, so each test gets its
     * own files.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private StreamHost host;
    private String base;

    @Before
    public void startHost() throws IOException
    {
        // Two entries: the first has a length of 12 and a relative path, the second a length of -1
        // and an absolute address; the blank line between them must be skipped.
        write("list.m3u", "#EXTM3U\n#EXTINF:12,First\none.mp3\n\n#EXTINF:-1,On air\nhttp://localhost:9/live\n");
        // One entry with a length of -1 and no title line.
        write("list.pls", "[playlist]\nNumberOfEntries=1\nFile1=two.mp3\nLength1=-1\nVersion=2\n");
        // Port 0 lets the host take any free port, which port() reports.
        host = new StreamHost(folder.getRoot(), 0);
        base = "http://localhost:" + host.port() + "/";
    }

    @After
    public void stopHost()
    {
        host.stop();
    }

    private void write(final String name, final String text) throws IOException
    {
        Files.write(new File(folder.getRoot(), name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Builds one track per given type, named track0.wav, track1.wav and so on, reuses those names
     * as titles and descriptions, and sets id "id" and file name "Folder/list".
     */
    private static Playlist playlist(final String... types)
    {
        final String[] files = new String[types.length];
        for (int i = 0; i < files.length; i++)
        {
            files[i] = "track" + i + ".wav";
        }
        return new Playlist("id", "Folder/list", files, files.clone(), files.clone(), types);
    }

    @Test
    public void expandReplacesRemotePlaylistsByTheirEntries()
    {
        final Playlist.Expander expander = new Playlist.Expander("id", "Audio546061/playlist_0");
        expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // A new expander has not run yet.
        assertTrue(expander.isPending());
        final Playlist playlist = expander.expand(
            new String[] { "chime.wav", base + "list.m3u", base + "missing.m3u", base + "list.pls" },
            new String[] { "Chime", "M3U", "Missing", "PLS" },
            new String[] { "a", "b", "c", "d" },
            new String[] { "ASSET", "PLAYLIST", "PLAYLIST", "PLAYLIST" }).build();

        assertFalse(expander.isRunning() || expander.isCancelled());
        // Traced in order: chime.wav is an asset and stays. list.m3u gives one.mp3, resolved
        // against base, and the absolute live address unchanged. missing.m3u cannot be fetched and
        // stays as one entry. list.pls gives two.mp3, also resolved against base.
        assertArrayEquals(new String[] { "chime.wav", base + "one.mp3", "http://localhost:9/live", base + "missing.m3u", base + "two.mp3" }, playlist.files);
        // An m3u entry takes its title from its EXTINF line, while the pls entry keeps "PLS", the
        // title of the track it replaced.
        assertArrayEquals(new String[] { "Chime", "First", "On air", "Missing", "PLS" }, playlist.titles);
        // Each entry takes the description of the track it came from, so "b" appears once per m3u
        // entry.
        assertArrayEquals(new String[] { "a", "b", "b", "c", "d" }, playlist.descriptions);
        // A length of 12 gives STREAM and -1 gives LIVE; the playlist that could not be fetched
        // keeps PLAYLIST.
        assertArrayEquals(new String[] { "ASSET", "STREAM", "LIVE", "PLAYLIST", "LIVE" }, playlist.trackTypes);
        assertTrue(playlist.getItem(2).sourceType.isLive() && playlist.getItem(1).isStreamable() && playlist.getItem(0).isAsset());
        // The unexpanded PLAYLIST entry at index 3 is not playable.
        assertFalse(playlist.isPlayable(3));
        // Only the folder part of the expander's file name is kept as folderPath.
        assertEquals("Audio546061", playlist.folderPath);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);

        // The app's own tracks hold a remote playlist to expand.
        final Context context = RuntimeEnvironment.getApplication();
        assertTrue(Playlist.loadFromResources(context, R.array.Audio546061_track_types, R.array.Audio546061_track_files));
        // This class starts no host on the port the arrays name. The built list has 4 entries, one
        // fewer than the 5 titles PlaylistManagerTest gets once its host serves the playlist.
        assertEquals(4, new Playlist.Expander(context).setResources(context, R.array.Audio546061_track_files,
            R.array.Audio546061_track_titles, R.array.Audio546061_track_descriptions, R.array.Audio546061_track_types).build().size());
    }

    @Test
    public void cancelReturnsAtOnceAndTheExpansionStopsAtItsNextLine() throws Exception
    {
        // A playlist host that sends the first line and holds the rest until released.
        final CountDownLatch firstLineSent = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        // Binds to the loopback address on a free port with the default backlog.
        final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/held.m3u", exchange ->
        {
            // A length of 0 makes the response chunked, so the client can read the first line
            // while the rest is withheld.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write("one.mp3\n".getBytes(StandardCharsets.UTF_8));
            exchange.getResponseBody().flush();
            firstLineSent.countDown();
            try
            {
                release.await();
            }
            catch (final InterruptedException e)
            {
                // If the handler thread is interrupted, the rest of the body is never sent.
                return;
            }
            exchange.getResponseBody().write("held.mp3\n".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        server.start();
        try
        {
            final String held = "http://localhost:" + server.getAddress().getPort() + "/held.m3u";
            final Playlist.Expander expander = new Playlist.Expander("id", "list");
            // Expansion blocks on the held response, so it runs on its own thread while this one
            // cancels.
            final Thread thread = new Thread(() -> expander.expand(new String[] { held }, new String[] { "Held" },
                new String[] { "" }, new String[] { "PLAYLIST" }));
            thread.start();
            // From here on, the expander is inside its read of the held playlist.
            firstLineSent.await();
            final long start = System.nanoTime();
            expander.cancel();
            // cancel must return within one second (10^9 ns) even though the expanding thread is
            // still blocked on the read.
            assertTrue(System.nanoTime() - start < 1000000000L);

            // Sending the second line wakes the reader; the expansion must then stop without
            // keeping held.mp3.
            release.countDown();
            // Waits at most five seconds, so a hung expansion fails the next assertion instead of
            // stalling the run.
            thread.join(5000);
            assertFalse(thread.isAlive());
            assertTrue(expander.isCancelled());
            assertFalse(Arrays.asList(expander.files).toString().contains("held.mp3"));
        }
        finally
        {
            // Counting down again has no effect once released, and frees the handler if an
            // assertion failed before the first release.
            release.countDown();
            server.stop(0);
        }
    }

    @Test
    public void saveThenLoadAndTheFilesThatCannotBeLoaded() throws Exception
    {
        final Context context = RuntimeEnvironment.getApplication();
        final Playlist saved = playlist("ASSET", "STREAM", "LIVE");
        saved.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Taken before the save, so it bounds the stored savedTime from below.
        final long before = System.currentTimeMillis();
        // The file goes to the application's private files, where getFileStreamPath finds it
        // below.
        new Playlist.Loader(saved).save(context, "list.json");

        final Playlist.Loader loader = new Playlist.Loader();
        loader.load(context, "list.json");
        assertTrue(loader.savedTime >= before && loader.savedTime <= System.currentTimeMillis());
        final Playlist loaded = loader.createPlaylist(context);
        // The loaded playlist matches the saved one and shares its items, yet isSameAs still tells
        // the two apart.
        assertTrue(loaded.matches(saved) && loaded.sharesItems(saved) && !loaded.isSameAs(saved));
        assertEquals("Folder", loaded.folderPath);
        // The shuffle mode survives the round trip along with the tracks.
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);

        // A stale file: its time of saving comes back as it was.
        final String json = new String(Files.readAllBytes(context.getFileStreamPath("list.json").toPath()), StandardCharsets.UTF_8);
        // Relies on the JSON having no spaces around the colon; only the first savedTime value is
        // replaced.
        writePrivate(context, "old.json", json.replaceFirst("\"savedTime\":\\d+", "\"savedTime\":1000"));
        loader.load(context, "old.json");
        // load does not reject an old file; it hands back its time unchanged.
        assertEquals(1000, loader.savedTime);

        try
        {
            new Playlist.Loader().load(context, "absent.json");
            fail();
        }
        catch (final FileNotFoundException e)
        {
            // expected
        }
        // Cutting the text in half leaves JSON that cannot be parsed.
        writePrivate(context, "broken.json", json.substring(0, json.length() / 2));
        final Playlist.Loader broken = new Playlist.Loader();
        try
        {
            broken.load(context, "broken.json");
            fail();
        }
        catch (final IOException e)
        {
            // A failed load both throws and marks the loader as failed.
            assertTrue(broken.isFailed());
        }
    }

    private static void writePrivate(final Context context, final String name, final String text) throws IOException
    {
        try (FileOutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE))
        {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    public void advanceAndPreviousFollowTheRepeatMode()
    {
        final Playlist playlist = playlist("ASSET", "STREAM", "LIVE");
        playlist.setCurrentIndex(2);
        // Before any repeat mode is set, a manual advance from the last track returns false and
        // keeps the index.
        assertFalse(playlist.advance(Playlist.AdvanceMode.MANUAL));
        assertEquals(2, playlist.currentIndex());
        // An automatic advance past the last track returns false and leaves no current track,
        // index -1.
        assertFalse(playlist.advance(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(-1, playlist.currentIndex());
        // From -1, an automatic advance starts again at 0.
        assertTrue(playlist.advance(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(0, playlist.currentIndex());
        // previous at the first track returns false and stays there.
        assertFalse(playlist.previous());
        assertEquals(0, playlist.currentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK replays the current track on an automatic advance, but a manual advance still
        // moves on.
        assertTrue(playlist.advance(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(0, playlist.currentIndex());
        assertTrue(playlist.advance(Playlist.AdvanceMode.MANUAL));
        assertEquals(1, playlist.currentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(0);
        // ALL_TRACKS wraps both ways: previous from 0 goes to the last index, and an automatic
        // advance from 2 goes back to 0.
        assertTrue(playlist.previous());
        assertEquals(2, playlist.currentIndex());
        assertTrue(playlist.advance(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(0, playlist.currentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceAndPreviousGoesBack()
    {
        final Playlist playlist = playlist("ASSET", "STREAM", "LIVE", "STREAM", "ASSET");
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        final int[] order = new int[5];
        final Set<Integer> played = new HashSet<Integer>();
        // Five manual advances over five tracks must visit each index once.
        for (int i = 0; i < 5; i++)
        {
            assertTrue(playlist.advance(Playlist.AdvanceMode.MANUAL));
            order[i] = playlist.currentIndex();
            played.add(order[i]);
        }
        assertEquals(5, played.size());
        // With ALL_TRACKS, the automatic advance after the fifth track starts the same shuffled
        // order over.
        playlist.advance(Playlist.AdvanceMode.AUTOMATIC);
        assertEquals(order[0], playlist.currentIndex());
        // previous walks back through that order, from order[0] to order[4] and then order[3].
        playlist.previous();
        assertEquals(order[4], playlist.currentIndex());
        playlist.previous();
        assertEquals(order[3], playlist.currentIndex());
    }
}
