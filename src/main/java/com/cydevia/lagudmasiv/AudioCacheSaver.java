/*
 * Saves a registered cache map to its file on request. onStartCommand promotes the service to the
 * foreground for every start on API 26+, then queues the intent. The worker looks up the map by
 * name, writes it unless the service is being destroyed, and broadcasts the outcome. The
 * IntentService stops itself once its queue is empty, and onDestroy then removes the notification.
 * AudioCacheUpdater reuses the notification, the foreground handling and the cancelled flag.
 */
package com.cydevia.lagudmasiv;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the AudioCacheMap registered under FILENAME (AudioCacheService.getCacheMap) to the
 * app-private file of that name on a worker thread and reports SAVED, CANCELLED or ERROR with
 * FILENAME as a local broadcast. Started with ContextCompat.startForegroundService, so on API 26+
 * it runs in the foreground until it is destroyed.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Same value as AudioCacheLoader's extra of the same purpose.
     */
    static final String EXTRA_FILENAME = "com.cydevia.lagudmasiv.extra.FILENAME";

    static final String BROADCAST_SAVED = "com.cydevia.lagudmasiv.AudioCacheSaver.broadcast.SAVED";
    static final String BROADCAST_CANCELLED = "com.cydevia.lagudmasiv.AudioCacheSaver.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.cydevia.lagudmasiv.AudioCacheSaver.broadcast.ERROR";

    /**
     * Channel created by AudioCacheService.
     */
    private static final String NOTIFICATION_CHANNEL = "audio_cache";

    /**
     * Set on the main thread when the service is destroyed; a save not yet started is then
     * reported as CANCELLED.
     */
    volatile boolean cancelled;

    public AudioCacheSaver() {
        this("AudioCacheSaver");
    }

    /**
     * Lets AudioCacheUpdater give its worker thread its own name.
     */
    AudioCacheSaver(final String name) {
        super(name);
    }

    /**
     * The quiet notification shown while the saver or the updater runs in the foreground.
     */
    static Notification createForegroundNotification(final Context context) {
        // setOnlyAlertOnce and setShowWhen(false) keep repeated posts under the same id from
        // sounding again or showing a time.
        return new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL)
            .setContentTitle(context.getString(R.string.audio_cache_saving))
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .setShowWhen(false)
            .build();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Shared with AudioCacheUpdater. Called for every start on the main thread, so startForeground comes in time even while
        // the worker is busy with an earlier request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Every start reposts under the same id, so only one notification is ever shown. On
            // API 26+ a service started with startForegroundService must call startForeground soon
            // after, or the system stops the app.
            startForeground(R.id.audio_download_notification, createForegroundNotification(this));
        }
        // The superclass queues the intent for the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // true also removes the notification.
            stopForeground(true);
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        final String fileName = intent.getStringExtra(EXTRA_FILENAME);
        final AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);

        String result;
        // With no map registered under that name there is nothing to write.
        if (cacheMap == null) {
            result = BROADCAST_ERROR;
        } else if (cancelled) {
            result = BROADCAST_CANCELLED;
        } else {
            try {
                cacheMap.save(this, fileName);
                result = BROADCAST_SAVED;
            } catch (IOException e) {
                e.printStackTrace();
                result = BROADCAST_ERROR;
            }
        }

        final Intent broadcastIntent = new Intent(result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
