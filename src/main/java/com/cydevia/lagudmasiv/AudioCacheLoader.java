/*
 * Turns a load request into a registered cache map plus a local broadcast. The saved JSON is
 * parsed into a fresh map capped at AudioCacheService.getMaxCacheSize(), the map is registered,
 * and then the outcome is announced. Requests are handled one at a time on the IntentService
 * worker, and the broadcast action tells receivers which case occurred.
 */
package com.cydevia.lagudmasiv;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a saved AudioCacheMap from its app-private file on a worker thread and registers it with
 * AudioCacheService.putCacheMap under the file name. The outcome is a local broadcast carrying
 * FILENAME and MERGE_AND_DELETE as they came in.
 */
public class AudioCacheLoader extends IntentService {

    static final String EXTRA_FILENAME = "com.cydevia.lagudmasiv.extra.FILENAME";
    static final String EXTRA_MERGE_AND_DELETE = "com.cydevia.lagudmasiv.extra.MERGE_AND_DELETE";

    static final String BROADCAST_LOADED = "com.cydevia.lagudmasiv.AudioCacheLoader.broadcast.LOADED";
    static final String BROADCAST_FILE_NOT_FOUND =
        "com.cydevia.lagudmasiv.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    static final String BROADCAST_CANCELLED = "com.cydevia.lagudmasiv.AudioCacheLoader.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.cydevia.lagudmasiv.AudioCacheLoader.broadcast.ERROR";

    /**
     * Set on the main thread when the service is destroyed while the worker may still be loading;
     * a load finishing after that is reported as CANCELLED and not registered.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        // A missing or empty name is answered with ERROR, and that broadcast still carries the
        // null or empty name.
        final String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // The flag is not acted on here; it is only passed back so that receivers of the broadcast
        // can decide what to do.
        final boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);

        String result;
        if (fileName == null || fileName.length() == 0) {
            result = BROADCAST_ERROR;
        } else {
            try {
                final AudioCacheMap cacheMap =
                    new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
                cacheMap.load(this, fileName);
                // Checked after the read, so a destroy during a long load still keeps the map from
                // being registered.
                if (cancelled) {
                    result = BROADCAST_CANCELLED;
                } else {
                    // Registered before the broadcast, so receivers find it with getCacheMap
                    AudioCacheService.putCacheMap(fileName, cacheMap);
                    result = BROADCAST_LOADED;
                }
            } catch (FileNotFoundException e) {
                result = BROADCAST_FILE_NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                result = BROADCAST_ERROR;
            }
        }

        final Intent broadcastIntent = new Intent(result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcastIntent.putExtra(EXTRA_MERGE_AND_DELETE, mergeAndDelete);
        // A local broadcast reaches only receivers registered in this process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
