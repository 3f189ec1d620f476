package com.Telvalin;

/**
 * Tags of a track; a tag the track does not have is null.
 */
final class TrackInfo
{
    public final String artist;
    public final String album;
    public final String year;

    TrackInfo(final String artist, final String album, final String year)
    {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
