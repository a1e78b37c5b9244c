package com.obvadex.petterapps.music;

/**
 * One entry of an AudioCacheMap: the local file of a URI, its download or playback status, its
 * size, whether the file is kept, and the saved playback position.
 */
public class CacheItem {
    public enum Status {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem();

    Status status = Status.NONE;
    String fileName = ""; // relative to the cache directory, empty when there is no file
    long size;
    boolean keepForever;
    int savedPosition;

    /**
     * The shared item standing for a missing entry.
     */
    static CacheItem empty() {
        return EMPTY;
    }
}
