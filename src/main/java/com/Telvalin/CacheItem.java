package com.Telvalin;

import java.io.Serializable;

// One track of the audio cache: where its file is, whether that file is a whole download, and its status.
public class CacheItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum CacheStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public boolean valid;
    public CacheStatus status = CacheStatus.NONE;
    public String path = "";
    public int size;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
