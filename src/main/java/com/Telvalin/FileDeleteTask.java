/*
 * Each path is tried in turn on a background thread, and the callback gets the combined result on
 * the main thread.
 */
package com.Telvalin;

import android.os.AsyncTask;

import java.io.File;

// Deletes files off the main thread, then reports on it whether all were deleted.
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onDeleteFinished(boolean deleted);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            // &= calls delete for every path even after a failure; an empty paths array gives
            // true.
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        this.callback.onDeleteFinished(deleted);
    }
}
