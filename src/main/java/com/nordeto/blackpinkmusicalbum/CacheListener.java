package com.nordeto.blackpinkmusicalbum;

/**
 * Implemented by AudioCacheService, which keeps the audio cache.
 */
public interface CacheListener {
    /**
     * Told of each status change of a cache entry, keyed by the entry's URI.
     */
    interface StatusCallback {
        void onStatusChanged(String filename, CacheItem.Status status);
    }
}
