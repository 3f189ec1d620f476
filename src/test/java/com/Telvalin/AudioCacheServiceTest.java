/*
 * Tests AudioCacheService's download, cancel and delete paths, and the saving, loading and merging
 * of cache files. Each service comes from startService, which keeps its controller so tearDown can
 * destroy it. Work the service hands off arrives as started services, and runNext runs these one
 * at a time. Local broadcasts whose actions carry the BROADCAST prefix are collected in received,
 * and last() finds the newest one of a given name. It polls because the HTTP server answers on its
 * own thread.
 */
package com.Telvalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;

// Drives AudioCacheService as the player screen does (bound calls and intents); the services it
// starts are run here one by one, a loopback HTTP server stands in for the tracks' host.
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String BROADCAST = "com.example.AudioCache.broadcast.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    private final List<ServiceController<AudioCacheService>> controllers = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free loopback port, and base is built from whatever port
        // was chosen.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Paths starting with /page are served as HTML, and every other path as audio/mpeg.
            boolean page = exchange.getRequestURI().getPath().startsWith("/page");
            exchange.getResponseHeaders().add("Content-Type", page ? "text/html; charset=utf-8" : "audio/mpeg");
            // Each response declares and sends exactly 100000 zero bytes, so a file length of
            // 100000 means the whole body was stored.
            exchange.sendResponseHeaders(200, 100000);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[100000]);
            }
        });
        server.start();
        base = "http://localhost:" + server.getAddress().getPort() + "/";
        IntentFilter filter = new IntentFilter();
        // The default category is added so that broadcasts which carry it still match the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[] {"DOWNLOADED", "DELETED", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction(BROADCAST + name);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        for (ServiceController<AudioCacheService> controller : controllers) {
            controller.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop(0);
    }

    private AudioCacheService startService() {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        controllers.add(controller);
        return controller.get();
    }

    // Runs the next service the app started (an IntentService) on this thread.
    private Intent runNext() throws Exception {
        Intent intent = shadowOf(app).getNextStartedService();
        // The class named by the intent's component must be an IntentService, otherwise asSubclass
        // throws. The intent is handled on this thread.
        Class<? extends IntentService> type = Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
        Robolectric.buildIntentService(type, intent).create().handleIntent();
        // Idling the main looper delivers the local broadcasts and posted callbacks the handled
        // intent produced.
        shadowOf(Looper.getMainLooper()).idle();
        return intent;
    }

    private Intent last(String name) throws InterruptedException {
        // Polls up to 300 times with a 10 ms sleep, about 3 seconds in all. Each round idles the
        // looper and scans from the newest entry back, so the latest broadcast of that name wins.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (int j = received.size() - 1; j >= 0; j--) {
                if (received.get(j).getAction().equals(BROADCAST + name)) {
                    return received.get(j);
                }
            }
            Thread.sleep(10);
        }
        // When nothing arrives, null is returned, and the caller's getStringExtra call then
        // throws.
        return null;
    }

    @Test
    public void downloadsTrackIntoCacheFolderThenDeletesIt() throws Exception {
        AudioCacheService service = startService();
        String url = base + "track.mp3";
        assertTrue(service.download(url));
        // The download stays QUEUED until runNext runs the started download service.
        assertEquals(CacheItem.CacheStatus.QUEUED, service.getItem(url).status);
        runNext();
        CacheItem item = service.getItem(url);
        File file = new File(item.path);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, item.status);
        assertTrue(item.valid);
        assertEquals(new File(service.getCachePath()), file.getParentFile());
        assertEquals(100000, file.length());
        // The stored file sits directly in the cache folder and keeps the URL's .mp3 extension.
        assertTrue(item.path.endsWith(".mp3"));
        Intent downloaded = last("DOWNLOADED");
        assertEquals(url, downloaded.getStringExtra("com.example.extra.FROM_URI"));
        assertEquals(item.path, downloaded.getStringExtra("com.example.extra.TO_PATH"));

        assertTrue(service.deleteCache(url));
        assertEquals(item.path, last("DELETED").getStringExtra("com.example.extra.TO_PATH"));
        assertFalse(file.exists());
        assertFalse(service.isCached(url));
        // After deletion the entry is still tracked, but as READY rather than gone.
        assertEquals(CacheItem.CacheStatus.READY, service.getItem(url).status);
    }

    @Test
    public void refusesHtmlPage() throws Exception {
        AudioCacheService service = startService();
        String url = base + "page.mp3";
        service.download(url);
        runNext();
        assertEquals(CacheItem.CacheStatus.ERROR, service.getItem(url).status);
        // The mismatched content type ends as ERROR, whose message names text/html, and neither
        // the final file nor the temporary file is left behind.
        assertTrue(last("ERROR").getStringExtra("com.example.extra.ERROR_MESSAGE").contains("text/html"));
        assertFalse(new File(service.getPath(url)).exists());
        assertFalse(new File(service.getTempPath(url)).exists());
    }

    @Test
    public void cancelStopsQueuedDownload() throws Exception {
        AudioCacheService service = startService();
        String url = base + "track.mp3";
        service.download(url);
        service.cancelDownload(url);
        // The download and the cancel are started in that order, so the first started intent is
        // the download.
        Intent download = shadowOf(app).getNextStartedService();
        Intent cancel = shadowOf(app).getNextStartedService();
        assertEquals("com.example.FileDownloader.action.CANCEL", cancel.getAction());
        IntentServiceController<FileDownloader> downloader = Robolectric.buildIntentService(FileDownloader.class, download).create();
        // The cancel reaches the downloader through onStartCommand before the download is handled,
        // which is how a queued download gets cancelled.
        downloader.get().onStartCommand(cancel, 0, 1);
        downloader.handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.CacheStatus.CANCELLED, service.getItem(url).status);
        assertFalse(new File(service.getPath(url)).exists());
        // A cancelled download sends none of the five watched broadcasts.
        assertTrue(received.isEmpty());
    }

    // A service selects cacheFile (not there yet), marks url downloaded and saves.
    private void saveCache(String cacheFile, String url) throws Exception {
        AudioCacheService service = startService();
        service.selectCache(cacheFile);
        // The first runNext handles the load that selectCache started, since the cache file does
        // not exist yet.
        runNext();
        service.setStatus(url, CacheItem.CacheStatus.DOWNLOADED);
        // The save request goes straight to onStartCommand, and the save service it starts is run
        // by the next runNext.
        service.onStartCommand(new Intent("com.example.AudioCache.action.SAVE_CACHE").putExtra("com.example.extra.FILENAME", cacheFile), 0, 1);
        runNext();
        assertEquals(cacheFile, last("SAVED").getStringExtra("com.example.extra.FILENAME"));
        // The tests register null under the file name before starting a new service that has to
        // read the file back through LOADED.
        AudioCacheService.registerCache(cacheFile, null);
    }

    @Test
    public void savesThenLoadsCache() throws Exception {
        String url = base + "saved.mp3";
        saveCache("saved.dat", url);
        AudioCacheService service = startService();
        // The new service has not loaded the file yet, so the saved URL is not tracked until
        // selectCache and runNext have run.
        assertFalse(service.isTracked(url));
        service.selectCache("saved.dat");
        runNext();
        assertEquals("saved.dat", last("LOADED").getStringExtra("com.example.extra.FILENAME"));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getItem(url).status);
    }

    @Test
    public void mergesAndDeletesOlderCacheFile() throws Exception {
        String url = base + "old.mp3";
        saveCache("older.dat", url);
        // getFileStreamPath places the saved cache file in the app's private files folder.
        File older = app.getFileStreamPath("older.dat");
        assertTrue(older.exists());
        AudioCacheService service = startService();
        service.selectCache("current.dat");
        runNext();
        service.startMergeAndDelete("older.dat");
        runNext();
        // The merge deletes the older file and reports it with a DELETED broadcast carrying that
        // file's path.
        assertEquals(older.getPath(), last("DELETED").getStringExtra("com.example.extra.TO_PATH"));
        assertFalse(older.exists());
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getItem(url).status);
        // The merged status is in both the running service and the cache registered as
        // current.dat.
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, AudioCacheService.getCache("current.dat").getStatus(url));
        service.startMergeAndDelete("older.dat");
        // Once the older file is gone, asking again starts no service.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
