package com.Telvalin;

/**
 * Receives, on the main thread, the tags read from a track.
 */
interface TrackInfoCallback
{
    void onTrackInfo(TrackInfo trackInfo);
}
