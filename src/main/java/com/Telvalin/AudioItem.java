package com.Telvalin;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist.
 */
public class AudioItem implements Parcelable
{
    /**
     * Where a track comes from; the names are the words of R.array.*_track_types.
     */
    public enum SourceType
    {
        /** A file bundled in the app's assets. */
        ASSET,
        /** A file over http(s) that can be downloaded and cached. */
        STREAM,
        /** A live stream over http(s). */
        LIVE,
        /** A remote .m3u/.pls playlist, replaced by its entries on expanding. */
        PLAYLIST;

        public boolean isLive()
        {
            return this == LIVE;
        }
    }

    public String title;
    public String uri;
    public String description;
    public String artist;
    public String album;
    public String year;
    public SourceType sourceType;

    private static final AudioItem DEFAULT = new AudioItem("", "", "", SourceType.ASSET);

    public AudioItem(final String title, final String uri, final String description, final SourceType sourceType)
    {
        this.title = title;
        this.uri = uri;
        this.description = description;
        this.sourceType = sourceType;
    }

    public static AudioItem getDefault()
    {
        return DEFAULT;
    }

    public boolean isStreamable()
    {
        return sourceType == SourceType.STREAM || sourceType == SourceType.LIVE;
    }

    public boolean isAsset()
    {
        return sourceType == SourceType.ASSET;
    }

    /**
     * @return True if the uri is worth showing (a web address, not an asset name).
     */
    public boolean showUri()
    {
        return isStreamable();
    }

    public boolean matches(final AudioItem other)
    {
        return other != null && sourceType == other.sourceType && equal(uri, other.uri) && equal(title, other.title);
    }

    public static boolean isSameTrack(final AudioItem a, final AudioItem b)
    {
        return a != null && a.matches(b);
    }

    private static boolean equal(final String a, final String b)
    {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel out, final int flags)
    {
        out.writeString(title);
        out.writeString(uri);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(sourceType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(final Parcel in)
        {
            final AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.sourceType = SourceType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(final int size)
        {
            return new AudioItem[size];
        }
    };
}
