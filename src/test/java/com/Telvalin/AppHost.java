package com.Telvalin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import com.Telvalin.stubs.StreamHost;
import java.io.File;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Plays Android's part for the app under Robolectric: starts the stand-in stream host on the
 * port the app's tracks name, answers the app's bindings with its services, delivers the intents
 * it starts, and runs background tasks and the main thread until the app is idle.
 */
final class AppHost
{
    final StreamHost streamHost;
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    private final PausedExecutorService background = new PausedExecutorService();

    AppHost() throws Exception
    {
        streamHost = new StreamHost(new File("stubs/content"), 8765);
        ShadowPausedAsyncTask.overrideExecutor(background);
        // the device plays every track as a minute of sound
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        bind(AudioService.class, "com.exampleapp.audio.action.START");
        bind(AudioCacheService.class, "com.example.AudioCache.action.START");
    }

    <T extends Service> T service(Class<T> type)
    {
        return type.cast(services.computeIfAbsent(type, t -> Robolectric.buildService(type).create().get()));
    }

    private void bind(Class<? extends Service> type, String action)
    {
        Intent intent = new Intent(action, null, app, type);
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
            busy = background.runAll() > 0 | !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; busy = true)
            {
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                if (IntentService.class.isAssignableFrom(type))
                {
                    Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create().handleIntent().destroy();
                }
                else
                {
                    service(type).onStartCommand(intent, 0, 1);
                }
            }
        }
    }

    void stop()
    {
        streamHost.stop();
    }
}
