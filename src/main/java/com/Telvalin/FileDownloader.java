/*
 * onStartCommand records CANCEL requests on the main thread as they arrive. onHandleIntent works
 * through queued downloads one by one on a worker thread, checking those records before connecting
 * and after each chunk read. A download streams into the .tmp file, reporting progress every 64
 * KiB, and is renamed to the target once the stream ends.
 */
package com.Telvalin;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

// Downloads FROM_URI to TO_PATH (through TO_PATH.tmp), one request at a time. Every broadcast
// echoes the request's extras. A CANCEL for a URI stops its downloads asked for before the CANCEL.
public class FileDownloader extends IntentService {
    private static final String CANCEL = "com.example.FileDownloader.action.CANCEL";
    /**
     * Written on the main thread and read on the worker thread, hence a concurrent map. It keeps
     * one time per URI, and the latest CANCEL wins.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Recorded here, not in onHandleIntent, so a CANCEL takes effect at once instead of
        // waiting behind queued downloads.
        if (intent != null && CANCEL.equals(intent.getAction())) {
            this.cancelTimes.put(intent.getStringExtra("com.example.extra.FROM_URI"), intent.getLongExtra("com.example.extra.TIMESTAMP", 0L));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(Intent intent) {
        Long cancelTime = this.cancelTimes.get(intent.getStringExtra("com.example.extra.FROM_URI"));
        // Example: a download stamped 100 and a CANCEL stamped 150 give 150 >= 100, so the
        // download is cancelled, while a later request stamped 200 still runs. Missing stamps
        // count as 0.
        return cancelTime != null && cancelTime >= intent.getLongExtra("com.example.extra.TIMESTAMP", 0L);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The superclass also queues CANCEL intents, so they end here with no work.
        if (intent == null || CANCEL.equals(intent.getAction())) {
            return;
        }
        String toPath = intent.getStringExtra("com.example.extra.TO_PATH");
        File tempFile = new File(toPath + ".tmp");
        HttpURLConnection connection = null;
        try {
            if (isCancelled(intent)) {
                send(intent, "CANCELLED");
                return;
            }
            connection = (HttpURLConnection) new URL(intent.getStringExtra("com.example.extra.FROM_URI")).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra("com.example.extra.ACCEPT_HEADER"));
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code);
            }
            String type = connection.getContentType();
            // "audio/mpeg; charset=x" becomes "audio/mpeg". A missing header gives "", which is
            // still matched against the refused list.
            String mimeType = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.US);
            List<String> refused = intent.getStringArrayListExtra("com.example.extra.UNACCEPTABLE_MIME_TYPES");
            if (refused != null && refused.contains(mimeType)) {
                throw new IOException("Unacceptable content type: " + mimeType);
            }
            // -1 when the server sends no length, passed on unchanged as TOTAL_BYTES.
            long total = connection.getContentLength();
            send(intent, "DOWNLOADING");
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(tempFile)) {
                byte[] buffer = new byte[8192];
                long done = 0;
                long reported = 0;
                int count;
                while ((count = in.read(buffer)) > 0) {
                    if (isCancelled(intent)) {
                        tempFile.delete();
                        send(intent, "CANCELLED");
                        return;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    // Reports once at least 64 KiB more has arrived; with full 8192-byte reads,
                    // that is at 65536, 131072 and so on.
                    if (done - reported >= 65536) {
                        reported = done;
                        send(result(intent, "PROGRESS").putExtra("com.example.extra.PROGRESS_BYTES", done).putExtra("com.example.extra.TOTAL_BYTES", total));
                    }
                }
            }
            File file = new File(toPath);
            // Any earlier file at the target is removed first so the rename can take its place.
            file.delete();
            if (!tempFile.renameTo(file)) {
                throw new IOException("Unable to rename " + tempFile);
            }
            send(intent, "DOWNLOADED");
        } catch (IOException e) {
            // Any IOException, including a non-200 reply, a refused type or a failed rename,
            // removes the partial file and reports ERROR with the exception's text.
            tempFile.delete();
            send(result(intent, "ERROR").putExtra("com.example.extra.ERROR_MESSAGE", e.toString()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static Intent result(Intent request, String name) {
        Intent broadcast = new Intent("com.example.FileDownloader.broadcast." + name);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The broadcast carries every extra of the request, but not its action.
        broadcast.putExtras(request);
        return broadcast;
    }

    private void send(Intent request, String name) {
        send(result(request, name));
    }

    private void send(Intent broadcast) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
