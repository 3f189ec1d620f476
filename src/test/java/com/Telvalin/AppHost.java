package com.Telvalin;

import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import com.Telvalin.stubs.StreamHost;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays Android's part for the app under Robolectric: starts the stand-in stream host on the
 * port the app's tracks name, answers the app's bindings with its services, delivers the intents
 * it starts, mounts the device's shared storage with its MediaStore, and runs background tasks and
 * the main thread until the app is idle.
 */
final class AppHost
{
    /**
     * Serves the test content from stubs/content; the port must match the one in the tracks' URLs,
     * such as localhost:8765 in the tests.
     */
    final StreamHost streamHost;
    final MediaProvider media;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keeps one instance per service class, so the binder the app binds to and the intents it
     * starts reach the same object.
     */
    private final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * Background tasks wait here and run only when settle() drains the queue.
     */
    private final PausedExecutorService background = new PausedExecutorService();

    AppHost() throws Exception
    {
        streamHost = new StreamHost(new File("stubs/content"), 8765);
        // a new app process: no audio cache is loaded yet
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        // Sends every AsyncTask to the paused executor, so a test decides when background work
        // runs.
        ShadowPausedAsyncTask.overrideExecutor(background);
        // the device plays every track as a minute of sound
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // it lets the app change system settings only once the user allows it
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_DEFAULT);
        // Without a mounted state the app cannot use shared storage for downloads or ringtones.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registered under the MediaStore authority, so the app's inserts into MediaStore land in
        // this provider's rows.
        media = Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        // Bound before any activity starts, so the app's first bindService call is answered.
        bind(AudioCacheService.class, "com.example.AudioCache.action.START");
        bind(AudioService.class, "com.exampleapp.audio.action.START");
    }

    /** Stands in for the device's MediaStore, which keeps the _data path of a legacy-storage app. */
    static class MediaProvider extends ContentProvider
    {
        /**
         * A row's id is its position plus one.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public Uri insert(Uri uri, ContentValues values)
        {
            rows.add(values);
            // Ids start at 1: the first insert gets id 1 and is read back at index 0.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public String getType(Uri uri)
        {
            return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
    }

    <T extends Service> T service(Class<T> type)
    {
        // The service is created on first use and reused from then on.
        return type.cast(services.computeIfAbsent(type, t -> Robolectric.buildService(type).create().get()));
    }

    private void bind(Class<? extends Service> type, String action)
    {
        Intent intent = new Intent(action, null, app, type);
        // Only an intent with this action and component gets the service's binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service(type).onBind(intent));
    }

    /**
     * Runs the app until nothing is left to do.
     */
    void settle() throws Exception
    {
        boolean busy = true;
        while (busy)
        {
            // Busy is worked out before the looper idles, so work found on this pass forces
            // another pass. The loop ends only when a pass runs no task, finds the main thread
            // idle and sees no started intent.
            busy = background.runAll() > 0 | !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            // Every started intent marks the pass busy, since handling it can queue more work.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; busy = true)
            {
                // The started intent must name its component, because the service class comes from
                // that name.
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                if (IntentService.class.isAssignableFrom(type))
                {
                    // Each intent gets a new IntentService that is created, handled and destroyed
                    // at once and is never kept in services.
                    Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create().handleIntent().destroy();
                }
                else
                {
                    // Other services are the shared instance, always with flags 0 and start id 1.
                    service(type).onStartCommand(intent, 0, 1);
                }
            }
        }
    }

    void stop()
    {
        // Frees the port. A test also calls this to make the host unreachable.
        streamHost.stop();
    }
}
