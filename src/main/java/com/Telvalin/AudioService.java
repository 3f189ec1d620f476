package com.Telvalin;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AudioService extends Service
{
    public enum PlayState
    {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    static void onPlaylistLoaded(final Playlist playlist)
    {
    }

    static void onPlaylistExpanded(final Playlist playlist)
    {
    }

    @Override
    public IBinder onBind(final Intent intent)
    {
        return null;
    }
}
