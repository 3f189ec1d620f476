package com.Telvalin;

/**
 * Shows the track dialog with only the title and description and empty other fields. This is the
 * same end state as AudioInfoCallback with null info.
 */
final class AudioResetRunnable implements Runnable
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
    AudioResetRunnable(final Audio546061 This, final com.Telvalin.AudioItem track)
    {
        this.This = This;
        this.track = track;
    }

    @Override
    public final void run()
    {
        // Remove the loading dialog.
        This.removeDialog(Audio546061.DIALOG_GETTING_TRACK_INFO);

        // Reset the track views.
        Audio546061.resetTrackViews(This);
        Audio546061.hideLoadingIndicator(This);

        // Set track details.
        This.trackTitle = track.title;
        This.trackArtist = "";
        This.trackAlbum = "";
        This.trackYear = "";
        This.trackShoutcast = "";
        This.trackDescription = track.description;

        // Set values in dialog.
        Audio546061.populateTrackViews(This);

        // The flag is set before showDialog, as in AudioInfoCallback.
        This.showingTrackInfo = true;
        This.showDialog(Audio546061.DIALOG_TRACK_INFO);
    }
}
