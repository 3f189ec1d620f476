/*
 * Ends a failed track info lookup: it dismisses the waiting dialog and shows a long toast saying
 * the track info could not be read.
 */
package com.Telvalin;

import android.widget.Toast;

final class Audioplayer1585208561E572c88d02TrackErrorRunnable implements Runnable {
        
	final Audio546061 outer;
        
	Audioplayer1585208561E572c88d02TrackErrorRunnable(Audio546061 activity) {
            this.outer = activity;
	}
        
	@Override
	public final void run() {
            this.outer.removeDialog(Audio546061.DIALOG_GETTING_TRACK_INFO);
            Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
