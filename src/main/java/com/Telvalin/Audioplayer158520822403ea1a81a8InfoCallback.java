/*
 * Updates the activity's track fields and views from a looked-up track info and opens the track
 * info dialog, replacing the progress dialog. Title and description always come from the item;
 * artist, album and year come from the result.
 */
package com.Telvalin;

final class Audioplayer158520822403ea1a81a8InfoCallback implements TrackInfoCallback {
    Audioplayer158520822403ea1a81a8InfoCallback(Audio546061 activity, AudioItem item) {
        this.outer = activity;
        this.item = item;

    }

    @Override
    public final void onTrackInfo(TrackInfo result) {
        this.outer.removeDialog(Audio546061.DIALOG_GETTING_TRACK_INFO);
        Audio546061.resetTrackViews(this.outer);
        this.outer.trackTitle = this.item.title;
        if (result != null) {
            this.outer.trackArtist = result.artist;
            this.outer.trackAlbum = result.album;
            this.outer.trackYear = result.year;
        } else {
            this.outer.trackArtist = "";
            this.outer.trackAlbum = "";
            this.outer.trackYear = "";
        }
        this.outer.trackShoutcast = "";
        this.outer.trackDescription = this.item.description;
        Audio546061.populateTrackViews(this.outer);
        this.outer.showingTrackInfo = true;
        Audio546061.hideLoadingIndicator(this.outer);
        this.outer.showDialog(Audio546061.DIALOG_TRACK_INFO);
    }

    final Audio546061 outer;

    final AudioItem item;
}
