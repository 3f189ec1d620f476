package com.Telvalin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest
{
    /**
     * Every action and extra key the service uses begins with this text.
     */
    private static final String PREFIX = "com.exampleapp.SetRingtoneService.";

    private final Context app = RuntimeEnvironment.getApplication();
    private final AppHost.MediaProvider media = Robolectric.setupContentProvider(AppHost.MediaProvider.class, MediaStore.AUTHORITY);

    /**
     * Registers a new receiver, hands the service the item, the folder "Audio546061" and the sound
     * type, and returns the one broadcast that comes back.
     */
    private Intent setSound(AudioItem item, int type)
    {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                received.add(intent);
            }
        }, filter);
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(PREFIX + "AUDIO_ITEM", item)
                .putExtra(PREFIX + "AUDIO_FOLDER", "Audio546061")
                .putExtra(PREFIX + "RINGTONE_TYPE", type);
        // Called directly, so the whole job finishes on this thread before the looper is drained.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // The local broadcast waits on the main looper and reaches the receiver only once the
        // looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, received.size());
        // Success and error broadcasts both echo the requested type; -1 would mean the extra is
        // missing.
        assertEquals(type, received.get(0).getIntExtra(PREFIX + "RINGTONE_TYPE", -1));
        return received.get(0);
    }

    @Test
    public void assetBecomesDefaultRingtone() throws Exception
    {
        Intent result = setSound(new AudioItem("Chime", "chime.wav", "", AudioItem.SourceType.ASSET), RingtoneManager.TYPE_RINGTONE);

        assertEquals(PREFIX + "RINGTONE_SET", result.getAction());
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        // The URI in the broadcast is the one the system now returns as its default ringtone.
        assertEquals(result.getStringExtra(PREFIX + "RINGTONE_URI"), uri.toString());
        ContentValues row = media.rows.get(0);
        assertTrue(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "chime.wav");
        // The media row points at the copy in the public Ringtones folder, which keeps the asset's
        // name.
        assertEquals(file.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals(8044, file.length());
    }

    @Test
    public void urlBecomesDefaultNotificationSound() throws Exception
    {
        final byte[] body = "RIFF tone".getBytes("UTF-8");
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/tone.wav", exchange ->
        {
            // The exact length is sent, so the client reads a fixed-size body.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try
        {
            String url = "http://localhost:" + server.getAddress().getPort() + "/tone.wav";
            Intent result = setSound(new AudioItem("Tone", url, "", AudioItem.SourceType.STREAM), RingtoneManager.TYPE_NOTIFICATION);

            assertEquals(PREFIX + "RINGTONE_SET", result.getAction());
            assertEquals(result.getStringExtra(PREFIX + "RINGTONE_URI"),
                    RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION).toString());
            assertTrue(media.rows.get(0).getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
            // The download is stored in the public Notifications folder under the last part of its
            // URL, byte for byte.
            File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "tone.wav");
            assertArrayEquals(body, Files.readAllBytes(file.toPath()));
        }
        finally
        {
            server.stop(0);
        }
    }

    @Test
    public void missingAssetBroadcastsError()
    {
        Intent result = setSound(new AudioItem("Gone", "missing.wav", "", AudioItem.SourceType.ASSET), RingtoneManager.TYPE_ALARM);

        assertEquals(PREFIX + "ERROR", result.getAction());
        assertNotNull(result.getStringExtra(PREFIX + "ERROR_MESSAGE"));
        // A failed copy leaves the alarm default unset and inserts no media row.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        assertTrue(media.rows.isEmpty());
    }
}
