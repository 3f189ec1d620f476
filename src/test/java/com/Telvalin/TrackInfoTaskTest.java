/*
 * Tests Fetcher, an AsyncTask that reads a stream host's status page and reports either a
 * FetchResult or an error code with the page text. It also tests the two tag tasks, which pass on
 * the tags they read or call a no-tags callback. recorder appends every callback to calls. run
 * waits for the task's result and then drains the main looper, so the callbacks posted there have
 * run before anything is checked. fetch clears calls first and requires exactly one callback per
 * fetch.
 */
package com.Telvalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import com.Telvalin.stubs.StreamHost;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest
{
    private final List<Object> calls = new ArrayList<>();

    private final Fetcher.Callback recorder = new Fetcher.Callback()
    {
        @Override
        public void onResult(FetchResult result)
        {
            calls.add(result);
        }

        @Override
        public void onError(String html, int status)
        {
            // Errors are kept as "status:page", so they compare as plain strings.
            calls.add(status + ":" + html);
        }
    };

    private void run(AsyncTask<?, ?, ?> running) throws Exception
    {
        // get() waits for the background step; the callbacks come later on the main looper, so
        // idling must come after it.
        running.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Object fetch(String url) throws Exception
    {
        calls.clear();
        // The second test's server answers only /7.html while the stream is /live, so the fetcher
        // reads that page on the stream's host.
        run(new Fetcher(recorder).execute(url));
        assertEquals(1, calls.size());
        return calls.get(0);
    }

    @Test
    public void fetcherReadsStatusPageOfStreamHost() throws Exception
    {
        StreamHost host = new StreamHost(new File("stubs/content"), 0);
        String stream = "http://localhost:" + host.port() + "/live";
        // Reading one byte keeps a listener connected, which the host's page counts; hence 1 for
        // current, total and peak listeners.
        HttpURLConnection listener = (HttpURLConnection) new URL(stream).openConnection();
        try
        {
            host.title = "Artist - Song, live";
            listener.getInputStream().read();
            FetchResult result = (FetchResult) fetch(stream);
            assertEquals(1, result.online);
            assertEquals(1, result.currentListeners);
            assertEquals(1, result.totalListeners);
            assertEquals(1, result.peakListeners);
            assertEquals(32, result.maxListeners);
            assertEquals(128, result.bitrate);
            // The description is the title set on the host.
            assertEquals("Artist - Song, live", result.getDescription());

            host.title = "";
            // An empty title gives an empty description.
            assertEquals("", ((FetchResult) fetch(stream)).getDescription());
        }
        finally
        {
            listener.disconnect();
            host.stop();
        }
        // With the host stopped, the connection fails, which is reported as -1 with no page.
        assertEquals("-1:null", fetch(stream));
    }

    @Test
    public void fetcherReportsPagesItCannotRead() throws Exception
    {
        // A one-slot array, so the lambda sees each new page the test sets.
        final String[] page = new String[1];
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/7.html", exchange ->
        {
            byte[] body = (page[0] == null ? "gone" : page[0]).getBytes(StandardCharsets.UTF_8);
            // Without a page, the server answers 404 with the body "gone".
            exchange.sendResponseHeaders(page[0] == null ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String stream = "http://localhost:" + server.getAddress().getPort() + "/live";
        try
        {
            page[0] = "<html><body>Not found</body></html>";
            // A page without the expected values is reported as -3 together with its text.
            assertEquals("-3:" + page[0], fetch(stream));

            page[0] = "<html><body>0,1,1,32,1,,Song</body></html>";
            // This comma list is also reported as -3 with the page text.
            assertEquals("-3:" + page[0], fetch(stream));

            page[0] = null;
            // A 404 is reported as -1 with the error body as the page.
            assertEquals("-1:gone", fetch(stream));
        }
        finally
        {
            server.stop(0);
        }
    }

    @Test
    public void tagTasksHandTagsOnOrRunNoTags() throws Exception
    {
        File file = File.createTempFile("track", ".mp3");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file))
        {
            // 64 zero bytes; only the tags registered with the shadow matter, not the content.
            out.write(new byte[64]);
        }
        AssetFileDescriptor afd = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 64);
        // The shadow retriever looks up metadata by data source, so this one uses the same
        // descriptor, offset 0 and length 64 as afd.
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), 0, 64);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        // The result callback and the no-tags callback both append to calls, so their order can be
        // checked.
        run(new AssetTrackTask(calls::add, () -> calls.add("noTags")).execute(afd));
        TrackInfo info = (TrackInfo) calls.get(0);
        assertEquals("Band", info.artist);
        // No album was registered, so the field stays null.
        assertNull(info.album);
        assertEquals("1999", info.year);

        String bad = "http://localhost:1/bad.mp3";
        // Using this address as a data source makes the shadow throw IllegalArgumentException.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(bad), new IllegalArgumentException());
        // No tags are registered for this address.
        run(new StreamTrackTask(calls::add, () -> calls.add("noTags")).execute("http://localhost:1/plain.mp3"));
        run(new StreamTrackTask(calls::add, () -> calls.add("noTags")).execute(bad));
        // calls still holds the TrackInfo from above, so the two stream runs add entries 1 and 2,
        // both "noTags".
        assertEquals(3, calls.size());
        assertEquals("noTags", calls.get(1));
        assertEquals("noTags", calls.get(2));
    }
}
