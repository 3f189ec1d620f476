package com.Telvalin;

/**
 * Listener of error loading and wrapper of callback of success
 * for fetching details of a track.
 */
final class AudioLoadListener implements com.Telvalin.Fetcher.Callback
{
    /**
     * Enclosing activity.
     */
    final Audio546061 This;

    /**
     * Track being fetched.
     */
    final com.Telvalin.AudioItem track;

    /**
     * @param track
     *        Track being fetched. 
     */
    AudioLoadListener(final Audio546061 This, final com.Telvalin.AudioItem track)
    {
        this.This = This;
        this.track = track;
    }

    @Override
    public final void onResult(final com.Telvalin.FetchResult fetchResult)
    {
        // Call outer.
        This.showTrackInfo(track, fetchResult);
    }

    /**
     * onResult hands the result to showTrackInfo. Errors only record HTML, and nothing is shown
     * here.
     */
    @Override
    public final void onError(final String html, final int status)
    {
        // Only these two status values store the HTML. For any other status, lastBadHtml keeps its
        // earlier value.
        if (status == -3 || status == -1)
        {
            // Save fetched HTML that has error.
            This.lastBadHtml = html;
        }
    }
}
