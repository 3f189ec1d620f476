package com.Telvalin;

import android.media.MediaMetadataRetriever;
import java.io.IOException;

/**
 * Reads the tags of a track with MediaMetadataRetriever; on the main thread hands
 * them to the callback, or runs noTags when the track has none or cannot be read.
 */
abstract class TagTrackTask<Source> extends TrackInfoTask<Source, TrackInfo>
{
    private final TrackInfoCallback callback;
    private final Runnable noTags;

    TagTrackTask(final TrackInfoCallback callback, final Runnable noTags)
    {
        this.callback = callback;
        this.noTags = noTags;
    }

    /**
     * Points the retriever at the track.
     */
    abstract void setDataSource(MediaMetadataRetriever retriever, Source source) throws IOException;

    @Override
    protected final TrackInfo doInBackground(final Source... sources)
    {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            setDataSource(retriever, sources[0]);
            final String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            final String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            final String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            if (artist == null && album == null && year == null)
            {
                return null;
            }
            return new TrackInfo(artist, album, year);
        }
        catch (IOException | RuntimeException e)
        {
            // The track cannot be read: it has no tags we can show.
            return null;
        }
        finally
        {
            try
            {
                retriever.release();
            }
            catch (IOException e)
            {
                // Nothing left to free.
            }
        }
    }

    @Override
    protected final void onPostExecute(final TrackInfo trackInfo)
    {
        if (trackInfo != null)
        {
            callback.onTrackInfo(trackInfo);
        }
        else
        {
            noTags.run();
        }
    }
}
