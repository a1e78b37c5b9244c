/*
 * Declares the caching operations, each addressed by an item's string key except the download,
 * which takes a source URI, plus a nested callback for status changes.
 */
package com.obvadex.petterapps.music;

/**
 * The caching operations of AudioCacheService.
 */
public interface CachingTask {
    interface StatusCallback {
        void onStatusChanged(String key, CacheItem.Status status);
    }

    void setItemSize(String key, int size);

    void setItemStatusAndSize(String key, int size, CacheItem.Status status);

    void setStatus(String key, CacheItem.Status status);

    void setKeepForever(String key, boolean keepForever);

    boolean downloadAudio(String fromUri);

    boolean deleteCache(String key);

    String getCacheDirectory();
}
