package com.Telvalin;

import android.media.MediaMetadataRetriever;
import java.util.HashMap;

/**
 * Reads the tags of a track at a URL; executed with the URL.
 */
final class StreamTrackTask extends TagTrackTask<String>
{
    StreamTrackTask(final TrackInfoCallback callback, final Runnable noTags)
    {
        super(callback, noTags);
    }

    @Override
    void setDataSource(final MediaMetadataRetriever retriever, final String url)
    {
        // The headers form is the one that takes http URLs.
        retriever.setDataSource(url, new HashMap<String, String>());
    }
}
