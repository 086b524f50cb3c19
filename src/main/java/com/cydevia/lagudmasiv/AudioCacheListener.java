/*
 * Callback interfaces that AudioCacheMap invokes after releasing its lock, on the thread that made
 * the change.
 */
package com.cydevia.lagudmasiv;

/**
 * Listener types used with AudioCacheMap.
 */
public interface AudioCacheListener {

    /**
     * Told about every status change of an item in the map it is set on.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
