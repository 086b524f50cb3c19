/*
 * Marks one key as downloaded in a named cache file and saves that file. The live registered map
 * is used when there is one, so the change also reaches its listeners; otherwise a private map is
 * filled from the file, changed, written and dropped. Results are broadcast on the local manager
 * with the request's extras attached. The foreground and cancellation handling come from
 * AudioCacheSaver.
 */
package com.cydevia.lagudmasiv;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one: the map of
 * AUDIO_CACHE_FILENAME (the registered one, else read from its file) gets KEY marked as
 * downloaded at PATH, and the file is saved. The outcome is a local broadcast carrying all
 * extras of the request, AUTOPLAY and AUTOPLAY_INTENT among them. Started with
 * ContextCompat.startForegroundService: it runs in the foreground as AudioCacheSaver does, and an
 * update not yet applied when the service is destroyed is reported as CANCELLED.
 */
public class AudioCacheUpdater extends AudioCacheSaver {

    static final String ACTION_SET_DOWNLOADED = "com.cydevia.lagudmasiv.AudioCacheUpdater.action.SET_DOWNLOADED";

    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.cydevia.lagudmasiv.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_KEY = "com.cydevia.lagudmasiv.extra.KEY";
    static final String EXTRA_PATH = "com.cydevia.lagudmasiv.extra.PATH";

    static final String BROADCAST_SAVED = "com.cydevia.lagudmasiv.AudioCacheUpdater.broadcast.SAVED";
    static final String BROADCAST_CANCELLED = "com.cydevia.lagudmasiv.AudioCacheUpdater.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.cydevia.lagudmasiv.AudioCacheUpdater.broadcast.ERROR";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        final String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        final String key = intent.getStringExtra(EXTRA_KEY);
        final String path = intent.getStringExtra(EXTRA_PATH);

        String result;
        // Every extra must be present and non-empty, and the action must match; anything else is
        // answered with ERROR.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())
            || fileName == null || fileName.length() == 0
            || key == null || key.length() == 0
            || path == null || path.length() == 0) {
            result = BROADCAST_ERROR;
        } else {
            try {
                AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
                if (cacheMap == null) {
                    // This map is only saved, never registered, so it is dropped once the request
                    // ends.
                    cacheMap = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
                    try {
                        // Any other read failure goes to the IOException handler and yields ERROR.
                        cacheMap.load(this, fileName);
                    } catch (FileNotFoundException e) {
                        // No file yet: it is created with this entry
                    }
                }
                // Checked after a possible load but before the map is changed, so a cancelled
                // request leaves both map and file as they were.
                if (cancelled) {
                    result = BROADCAST_CANCELLED;
                } else {
                    // Path and downloaded flag are set before the status, so a status listener on
                    // a registered map already finds both when DOWNLOADED is reported.
                    cacheMap.setPath(key, path);
                    cacheMap.setDownloaded(key, true);
                    cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
                    // The whole map is written, not just this entry.
                    cacheMap.save(this, fileName);
                    result = BROADCAST_SAVED;
                }
            } catch (IOException e) {
                e.printStackTrace();
                result = BROADCAST_ERROR;
            }
        }

        final Intent broadcastIntent = new Intent(result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are copied, so receivers get the key, path and cache file name along
        // with any extras they added themselves.
        broadcastIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
