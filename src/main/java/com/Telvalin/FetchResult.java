package com.Telvalin;

/**
 * What a Shoutcast status page says about a live stream.
 */
final class FetchResult
{
    private static final FetchResult EMPTY = new FetchResult(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    final int online;
    final int peakListeners;
    final int maxListeners;
    final int totalListeners;
    final int bitrate;
    private final String description;

    /**
     * Values in the order of the status page.
     */
    FetchResult(final int currentListeners, final int online, final int peakListeners, final int maxListeners,
            final int totalListeners, final int bitrate, final String description)
    {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.totalListeners = totalListeners;
        this.bitrate = bitrate;
        this.description = description;
    }

    /**
     * The one result that stands for "nothing known".
     */
    static FetchResult empty()
    {
        return EMPTY;
    }

    /**
     * @return The current song title, or "".
     */
    String getDescription()
    {
        return description;
    }
}
