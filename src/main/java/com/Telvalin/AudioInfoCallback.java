/*
 * Handles fetched track details by copying them, together with the track's own title and
 * description, into the Audio546061 activity's fields, then showing the track info dialog. The
 * steps run in order: the loading dialog is removed and the views are reset, the fields are
 * assigned, the views are filled from them, and only then is the dialog shown.
 */
package com.Telvalin;

final class AudioInfoCallback implements com.Telvalin.TrackInfoCallback
{
    /**
     * Activity.
     */
    final Audio546061 This;

    /**
     * Track being fetched.
     */
    final com.Telvalin.AudioItem track;

    /**
     * @param track
     *        Track.
     */
    AudioInfoCallback(final Audio546061 This, final com.Telvalin.AudioItem track)
    {
        this.This = This;
        this.track = track;
    }

    @Override
    public final void onTrackInfo(final com.Telvalin.TrackInfo trackInfo)
    {
        // Remove the loading dialog.
        This.removeDialog(Audio546061.DIALOG_GETTING_TRACK_INFO);

        // Reset the track views.
        Audio546061.resetTrackViews(This);

        // Set track info in outer.
        This.trackTitle = track.title;
        // A null result leaves artist, album and year empty, while title and description still
        // come from the track.
        if (trackInfo != null)
        {
            This.trackArtist = trackInfo.artist;
            This.trackAlbum = trackInfo.album;
            This.trackYear = trackInfo.year;
        }
        else
        {
            This.trackArtist = "";
            This.trackAlbum = "";
            This.trackYear = "";
        }
        This.trackShoutcast = "";
        This.trackDescription = track.description;

        // Set values in dialog.
        Audio546061.populateTrackViews(This);

        This.showingTrackInfo = true;
        Audio546061.hideLoadingIndicator(This);
        This.showDialog(Audio546061.DIALOG_TRACK_INFO);
    }
}
