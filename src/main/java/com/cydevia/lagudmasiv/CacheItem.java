/*
 * Mutable record of one audio item's download: whether the file is complete, its status, its file
 * name and its progress.
 */
package com.cydevia.lagudmasiv;

/**
 * State of one cached audio item, keyed by its url in an AudioCacheMap.
 */
public class CacheItem {

    public enum Status {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    /**
     * True once the file named by fileName holds the complete download.
     */
    public boolean downloaded;

    public Status status = Status.NONE;

    /**
     * Name of the file inside the map's directory; "" while the item has none.
     */
    public String fileName = "";

    /**
     * 0 for a new item.
     */
    public int progress;

    /**
     * A new item with no file, status NONE and no progress. Never shared, so callers may change it.
     */
    static CacheItem empty() {
        return new CacheItem();
    }
}
