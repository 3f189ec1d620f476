package com.Telvalin;

import android.widget.Toast;

/**
 * Runnable to display error indicator on an UI thread,
 * since loading is typically done in background thread.
 */
final class AudioTrackErrorRunnable implements Runnable
{
    /**
     * Activity.
     */
    final Audio546061 This;

    /**
     * @param This
     *        Activity.
     */
    AudioTrackErrorRunnable(final Audio546061 This)
    {
        this.This = This;
    }

    @Override
    public final void run()
    {
        // Remove the loading dialog.
        This.removeDialog(Audio546061.DIALOG_GETTING_TRACK_INFO);

        // Runs on the UI thread, which Toast requires. Only the progress dialog is removed; no
        // track dialog is shown.
        Toast.makeText(This, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
