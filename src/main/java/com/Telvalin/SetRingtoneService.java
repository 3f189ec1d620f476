/*
 * Each request runs on IntentService's worker thread. onHandleIntent reads the track, an optional
 * asset folder and the sound type from extras, and setSound does the copy, the MediaStore insert
 * and the default change. Every outcome, success or any exception, ends as exactly one local
 * broadcast carrying the sound type.
 */
package com.Telvalin;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * IntentService that sets a track as ringtone, notification or alarm sound.
 * The track (a bundled asset or a URL's content) is copied to the shared folder
 * for that sound type, registered with MediaStore and made the default sound.
 * The result is reported as a local broadcast.
 */
public class SetRingtoneService extends IntentService
{
    /**
     * Intent Extra names.
     */
    private final static String EXTRA_AUDIO_ITEM = "com.exampleapp.SetRingtoneService.AUDIO_ITEM";
    private final static String EXTRA_AUDIO_FOLDER = "com.exampleapp.SetRingtoneService.AUDIO_FOLDER";
    private final static String EXTRA_RINGTONE_TYPE = "com.exampleapp.SetRingtoneService.RINGTONE_TYPE";

    // Intent Extras for results.
    private final static String EXTRA_RINGTONE_URI = "com.exampleapp.SetRingtoneService.RINGTONE_URI";
    private final static String EXTRA_ERROR_MESSAGE = "com.exampleapp.SetRingtoneService.ERROR_MESSAGE";

    /**
     * Broadcast action Strings.
     */
    private final static String BROADCAST_RINGTONE_SET = "com.exampleapp.SetRingtoneService.RINGTONE_SET";
    private final static String BROADCAST_ERROR = "com.exampleapp.SetRingtoneService.ERROR";

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // With no type extra the track becomes the ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        Intent result;
        try
        {
            Uri uri = setSound(item, folder, type);
            // The uri goes out as a string, so receivers parse it back themselves.
            result = new Intent(BROADCAST_RINGTONE_SET).putExtra(EXTRA_RINGTONE_URI, uri.toString());
        }
        catch (Exception e)
        {
            // Any exception, including the NullPointerException from a missing track extra,
            // becomes an error broadcast with e.toString() as its message, so nothing escapes the
            // worker thread.
            result = new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, e.toString());
        }
        // LocalBroadcastManager delivers an intent only to filters that list all of its
        // categories, so a receiver's filter must include CATEGORY_DEFAULT.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Added to both outcomes so a receiver can tell which sound a result belongs to.
        result.putExtra(EXTRA_RINGTONE_TYPE, type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Copies the track to the shared folder for the sound type,
     * registers it with MediaStore and makes it the default sound.
     *
     * @return MediaStore uri of the sound.
     */
    private Uri setSound(AudioItem item, String folder, int type) throws IOException
    {
        // A type other than notification or alarm is stored under Ringtones, and then all three
        // IS_ flags below are false unless it is TYPE_RINGTONE.
        String directory = Environment.DIRECTORY_RINGTONES;
        if (type == RingtoneManager.TYPE_NOTIFICATION)
            directory = Environment.DIRECTORY_NOTIFICATIONS;
        else if (type == RingtoneManager.TYPE_ALARM)
            directory = Environment.DIRECTORY_ALARMS;
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // The result of mkdirs is not checked; if the folder is missing, opening the output file
        // throws and the error is broadcast.
        dir.mkdirs();
        // The file takes the last segment of the track's uri, e.g. "tones/bell.mp3" becomes
        // "bell.mp3", and a file of that name is overwritten.
        File file = new File(dir, new File(item.uri).getName());

        // Used only for assets: folder "sounds" and uri "bell.mp3" give "sounds/bell.mp3", while a
        // null or empty folder uses the uri as it is.
        String asset = (folder == null || folder.isEmpty()) ? item.uri : folder + "/" + item.uri;
        try (InputStream in = item.isAsset() ? getAssets().open(asset) : new URL(item.uri).openStream();
                OutputStream out = new FileOutputStream(file))
        {
            byte[] buffer = new byte[8192];
            int count;
            // Copies in 8 KB chunks until read returns -1 at end of stream; the try closes both
            // streams even when the copy fails.
            while ((count = in.read(buffer)) != -1)
                out.write(buffer, 0, count);
        }

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE,
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.getName())));
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        // The row points MediaStore at the copied file through DATA; a null result means the
        // insert was refused, and the IOException turns that into an error broadcast.
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null)
            throw new IOException("MediaStore did not register " + file);

        // This runs only after the copy and the MediaStore row exist, so if it throws, both stay
        // behind while an error is broadcast.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return uri;
    }
}
