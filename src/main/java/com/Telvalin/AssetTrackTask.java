package com.Telvalin;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import java.io.IOException;

/**
 * Reads the tags of a track bundled as an asset; executed with its opened
 * AssetFileDescriptor, which it closes.
 */
final class AssetTrackTask extends TagTrackTask<AssetFileDescriptor>
{
    AssetTrackTask(final TrackInfoCallback callback, final Runnable noTags)
    {
        super(callback, noTags);
    }

    @Override
    void setDataSource(final MediaMetadataRetriever retriever, final AssetFileDescriptor afd) throws IOException
    {
        try
        {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        }
        finally
        {
            // The retriever keeps its own copy of the descriptor.
            afd.close();
        }
    }
}
