/*
 * Closes the activity's getting-track-info dialog and shows a long toast telling the user the
 * track info could not be fetched.
 */
package com.Telvalin;

import android.widget.Toast;

final class Audioplayer158520822403ea1a81a8TrackErrorRunnable implements Runnable {
    Audioplayer158520822403ea1a81a8TrackErrorRunnable(Audio546061 activity) {
        this.outer = activity;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(Audio546061.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio546061 outer;
}
