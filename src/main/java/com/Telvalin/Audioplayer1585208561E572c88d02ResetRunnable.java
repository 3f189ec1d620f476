/*
 * Shows the track info dialog with only the track's own title and description and every tag field
 * emptied, after dismissing the waiting dialog and hiding the loading indicator.
 */
package com.Telvalin;

final class Audioplayer1585208561E572c88d02ResetRunnable implements Runnable {
        
	final Audio546061 outer;
	final AudioItem track;
        
	Audioplayer1585208561E572c88d02ResetRunnable(Audio546061 activity, AudioItem track) {
            this.outer = activity;
            this.track = track;
	}
        
	@Override
	public final void run() {
            this.outer.removeDialog(Audio546061.DIALOG_GETTING_TRACK_INFO);
            Audio546061.resetTrackViews(this.outer);
            Audio546061.hideLoadingIndicator(this.outer);
            // Every text field is overwritten, so no value of an earlier track or stream stays
            // behind.
            this.outer.trackTitle = this.track.title;
            this.outer.trackArtist = "";
            this.outer.trackAlbum = "";
            this.outer.trackYear = "";
            this.outer.trackShoutcast = "";
            this.outer.trackDescription = this.track.description;
            Audio546061.populateTrackViews(this.outer);
            this.outer.showingTrackInfo = true;
            this.outer.showDialog(Audio546061.DIALOG_TRACK_INFO);
	}
}
