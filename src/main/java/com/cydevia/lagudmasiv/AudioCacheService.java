/*
 * Keeps one AudioCacheMap as the current cache, starts downloads of its items through
 * FileDownloader, and has maps loaded, saved and updated by the AudioCacheLoader, AudioCacheSaver
 * and AudioCacheUpdater services. Four inner receivers take those services' local broadcasts,
 * update item states and in-flight bookkeeping, and relay the results as AudioCache broadcasts.
 * The receivers share several pieces of state: a static name-to-map registry for handing maps over
 * by name, name fields that block duplicate loads and saves, timestamps that decide whether a save
 * is due, and a count of started downloads that holds the service in the foreground. Receivers
 * listen only between onCreate and onDestroy.
 */
package com.cydevia.lagudmasiv;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * AudioCacheService
 *
 * Keeps the current AudioCacheMap, starts downloads of its items and has the
 * map saved and loaded by the AudioCacheSaver and AudioCacheLoader services.
 * Changes are relayed to local broadcast listeners.
 */

public class AudioCacheService extends Service
    implements AudioCacheListener {

    /**
     * Prefix of the SharedPreferences key that records a cache name as gone; markNotFound writes
     * KEY_NOT_FOUND + name and isNotFound reads the same key.
     */
    private static final String KEY_NOT_FOUND = "notfound_";

    /**
     * The not-found flags live in the private preferences file of this name.
     */
    private static final String PREFS_NAME = "AudioCacheService";

    /**
     * Capacity passed to every AudioCacheMap this service constructs, and exposed through
     * getMaxCacheSize.
     */
    private static final int MAX_CACHE_SIZE = 1024;

    /**
     * Channel id used both when the channel is created in onCreate on API 26+ and by the
     * notification builder; the two must match for the notification to be posted on that channel.
     */
    private static final String NOTIFICATION_CHANNEL = "audio_cache";

    /**
     * Registry from cache file name to map. It is static, so it outlives a service instance and is
     * reachable through the static accessors; putCacheMap creates it lazily, and it is null until
     * then.
     */
    private static Map<String, AudioCacheMap> cacheMaps = null;

    /**
     * Set in onCreate and used to re-post the foreground notification with download progress.
     */
    private NotificationManager notificationManager;

    /**
     * Built lazily by getNotificationBuilder and reused, so a content text or progress set once
     * stays until a later call overwrites it.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Set in onCreate and used for every outgoing broadcast and every receiver registration, so
     * nothing may broadcast before onCreate runs.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Each receiver field is non-null only while it is registered; onDestroy unregisters each one
     * and clears the field.
     */
    private AudioCacheLoaderReceiver loaderReceiver;

    private AudioCacheSaverReceiver saverReceiver;

    private FileDownloaderReceiver downloaderReceiver;

    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Name of the cache file whose load is in flight, or "" when there is none; loadCache refuses
     * a second load of the same name while it is set.
     */
    private String loadingFileName;

    /**
     * Name of the cache file whose save is in flight, or "" when there is none; startSaving
     * refuses a second save of that name, and the saver receiver ignores results for other names.
     */
    private String savingFileName;

    /**
     * A load to start once the running save ends: each saver result (SAVED, CANCELLED or ERROR)
     * for the saving file calls loadCache with this name and then clears it.
     */
    private String pendingLoadName = "";

    /**
     * Name of the file the current map belongs to. "" means no file, and startSaving then skips
     * saves of the current map. Each download request is stamped with this name so its results can
     * be matched back.
     */
    String currentFileName = "";

    /**
     * Time of the last completed save, copied from savingStartTime; hasChangedSinceSave compares
     * it with lastChangeTime.
     */
    private long lastSaveTime;

    /**
     * When the save in flight was started; a change after it may not be in the saved file.
     */
    private long savingStartTime;

    /**
     * Time of the last status change of the current map, or of a load or merge being applied; a
     * value above lastSaveTime means a save is due.
     */
    private long lastChangeTime;

    /**
     * Optional extra observer called after each status broadcast; when it is null, only the
     * broadcast is sent.
     */
    private AudioCacheListener.StatusListener statusListener;

    /**
     * Number of started downloads not yet ended. startDownload adds one through
     * showForegroundNotification, and each ending result for a pending item subtracts one, clamped
     * at zero; reaching zero saves the map if changed and leaves the foreground.
     */
    private int foregroundCount;

    /**
     * Keys of downloads in flight. The field holds null rather than an empty set and is set back
     * to null when the last key is removed, so every reader checks for null first.
     */
    private Set<String> pendingDownloads;

    /**
     * Listener given to each map this service owns or adopts: a successful delete is broadcast as
     * DELETED, and a failure as ERROR with a formatted message naming the path.
     */
    private AudioCacheMap.DeleteListener deleteListener =
        new AudioCacheMap.DeleteListener() {
            @Override
            public final void onDeleted(final String from, final String path, final boolean deleted) {
                if (deleted) {
                    broadcastDeleted(from, path);
                } else {
                    broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, path));
                }
            }
        };

    /**
     * Built at construction with the delete listener but without the status listener, which
     * onCreate attaches. setCurrentFile and merged loads replace it, and onDestroy sets it to
     * null.
     */
    AudioCacheMap audioCacheMap = new AudioCacheMap(MAX_CACHE_SIZE, deleteListener);

    /**
     * Applies AudioCacheLoader results. A normal load counts only when it is for the current file,
     * while a merge-and-delete load folds another file's map into the current one and removes that
     * file. Load failures end the in-flight load when they match loadingFileName.
     */
    public class AudioCacheLoaderReceiver
        extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.cydevia.lagudmasiv.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                boolean merged = false;
                final String fn = intent.getStringExtra("com.cydevia.lagudmasiv.extra.FILENAME");
                // Only results that name a file are acted on; a LOADED result without FILENAME is
                // dropped.
                if (fn != null && fn.length() > 0) {
                    if (intent.getBooleanExtra("com.cydevia.lagudmasiv.extra.MERGE_AND_DELETE", false)) {
                        // Merge the loaded map into the current one, then delete its file
                        // and remember that it is gone
                        if (fn != null && fn.length() > 0 && !fn.equals(currentFileName)) {
                            // The loaded map is looked up in the registry under fn; if it is not
                            // there, nothing is merged and no LOADED broadcast goes out.
                            final AudioCacheMap cacheMap = getCacheMap(fn);
                            if (cacheMap != null) {
                                cacheMap.deleteListener = deleteListener;
                                cacheMap.statusListener = statusChangeListener;

                                // The loaded map absorbs the current one through merge and then
                                // becomes the current map.
                                if (cacheMap != audioCacheMap
                                    && AudioCacheService.this.audioCacheMap != null) {
                                    cacheMap.merge(AudioCacheService.this.audioCacheMap);
                                }

                                AudioCacheService.this.audioCacheMap = cacheMap;
                                // The adopted map is re-registered under the current name, not
                                // under fn, so later saves of the current file write the combined
                                // contents.
                                AudioCacheService.putCacheMap(AudioCacheService.this.currentFileName,
                                    AudioCacheService.this.audioCacheMap);

                                // getFileStreamPath resolves fn inside the app's private files
                                // directory; the delete runs through FileDeleteTask and its
                                // outcome is ignored.
                                final File cacheFile = getFileStreamPath(fn);
                                final String path = cacheFile.getAbsolutePath();

                                if (cacheFile.exists()) {
                                    final FileDeleteTask fileDeleteTask =
                                        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                            @Override
                                            public final void onComplete(final boolean deleted) {
                                            }
                                        });
                                    fileDeleteTask.execute(path);
                                }

                                // From here on, isNotFound answers true for fn.
                                markNotFound(AudioCacheService.this, fn);

                                // fn never equals currentFileName in this branch, so removing it
                                // leaves the adopted map reachable only under the current name.
                                if (fn != null && fn.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(fn);
                                }

                                merged = true;
                            }
                        }

                        // And, as always, broadcast to local listeners
                        if (merged) {
                            // A merge counts as a change, so the next saveCurrentCache writes the
                            // combined map.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fn);
                        }
                    } else if (fn.equals(currentFileName)) {
                        // While loadingFileName still equals fn, a setCurrentFile that finds no
                        // map under fn has its own loadCache call refused as a duplicate.
                        // Otherwise the in-memory map is merged into the registered one, which
                        // becomes current.
                        setCurrentFile(fn, true);

                        // A pending load for this same name is now satisfied and is dropped.
                        if (fn.equals(pendingLoadName)) {
                            pendingLoadName = "";
                        }

                        // Stamping lastChangeTime marks the applied load as not yet saved.
                        lastChangeTime = System.currentTimeMillis();

                        // And, as always, broadcast to local listeners
                        broadcastLoaded(fn);
                        loadingFileName = "";
                    } else if (fn.equals(loadingFileName)) {
                        // A load of a file that is not current ends here, so it can be asked again.
                        loadingFileName = "";
                    }
                }
            } else if ("com.cydevia.lagudmasiv.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String fn = intent.getStringExtra("com.cydevia.lagudmasiv.extra.FILENAME");
                // Cancellation is reported only for the load this service is waiting on; stale
                // results for other names are ignored.
                if (fn != null && fn.equals(loadingFileName)) {
                    broadcastCancelled(fn);
                    loadingFileName = "";
                }
            } else if ("com.cydevia.lagudmasiv.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String fn = intent.getStringExtra("com.cydevia.lagudmasiv.extra.FILENAME");
                // For a merge-and-delete request, a missing file only gets the not-found mark; no
                // error is broadcast, and loadingFileName is left untouched.
                if (intent.getBooleanExtra("com.cydevia.lagudmasiv.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fn);
                } else {
                    if (fn != null && fn.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.cydevia.lagudmasiv.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String fn = intent.getStringExtra("com.cydevia.lagudmasiv.extra.FILENAME");
                // Errors from merge-and-delete loads are dropped silently; other errors end the
                // matching load with a generic ERROR.
                if (!intent.getBooleanExtra("com.cydevia.lagudmasiv.extra.MERGE_AND_DELETE", false)) {
                    if (fn != null && fn.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results for the save named in savingFileName. Every outcome clears
     * savingFileName so the name can be saved again, and starts any load waiting in
     * pendingLoadName; only SAVED advances lastSaveTime.
     */
    public class AudioCacheSaverReceiver
        extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.cydevia.lagudmasiv.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String fn = intent.getStringExtra("com.cydevia.lagudmasiv.extra.FILENAME");
                if (fn != null && fn.equals(savingFileName)) {
                    // Recording the save's start time makes hasChangedSinceSave false until the
                    // next status change; a change made while it was saving still counts.
                    lastSaveTime = savingStartTime;
                    // Relayed to app listeners as an AudioCache SAVED broadcast with the same file
                    // name.
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.cydevia.lagudmasiv.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.cydevia.lagudmasiv.extra.FILENAME", fn);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                    savingFileName = "";

                    // loadCache clears pendingLoadName itself when it starts the load; the reset
                    // that follows covers the case where loadCache returns without starting, such
                    // as when that name is already loading.
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        loadCache(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            } else if ("com.cydevia.lagudmasiv.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String fn = intent.getStringExtra("com.cydevia.lagudmasiv.extra.FILENAME");
                if (fn != null && fn.equals(savingFileName)) {
                    broadcastCancelled(fn);
                    savingFileName = "";

                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        loadCache(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            } else if ("com.cydevia.lagudmasiv.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String fn = intent.getStringExtra("com.cydevia.lagudmasiv.extra.FILENAME");
                if (fn != null && fn.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";

                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        loadCache(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            }
        }
    }

    /**
     * Turns FileDownloader broadcasts into item states. A result counts when it carries the
     * current file name or its key is in the current map, and each terminal result for a pending
     * download releases one foreground count. Downloads finished for another cache file are
     * forwarded to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver
        extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            final String fn = intent.getStringExtra("com.cydevia.lagudmasiv.extra.AUDIO_CACHE_FILENAME");
            // The downloader echoes the AUDIO_CACHE_FILENAME set in startDownload; if the current
            // file has changed since then, this is false, and only keys still in the current map
            // are handled here.
            final boolean fileIsCurrent = (fn != null && fn.equals(currentFileName));

            if ("com.cydevia.lagudmasiv.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String from = intent.getStringExtra("com.cydevia.lagudmasiv.extra.FROM_URI");
                if (from != null && from.length() > 0
                    && (fileIsCurrent || audioCacheMap.contains(from))) {
                    final String path = intent.getStringExtra("com.cydevia.lagudmasiv.extra.TO_PATH");
                    // pendingDownloads is a set, so re-adding a key that startDownload already
                    // added changes nothing; the key being pending also makes startDownload return
                    // early for it.
                    audioCacheMap.setStatus(from, CacheItem.Status.DOWNLOADING);
                    addPendingDownload(from);
                    broadcastDownloading(from, path);
                }
            }

            if ("com.cydevia.lagudmasiv.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String from = intent.getStringExtra("com.cydevia.lagudmasiv.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    final boolean autoplay, hasPending;
                    final PendingIntent autoplayIntent;
                    // When the key belongs to the current file or map, the map records the file as
                    // downloaded before listeners hear about it.
                    if (fileIsCurrent || audioCacheMap.contains(from)) {

                        final String path = intent.getStringExtra("com.cydevia.lagudmasiv.extra.TO_PATH");
                        audioCacheMap.setDownloaded(from, true);
                        audioCacheMap.setStatus(from, CacheItem.Status.DOWNLOADED);

                        // Autoplay fires the caller's PendingIntent as soon as the file is on
                        // disk; a cancelled PendingIntent is skipped without error.
                        autoplay = intent.getBooleanExtra("com.cydevia.lagudmasiv.extra.AUTOPLAY", false);
                        if (autoplay) {
                            autoplayIntent =
                                intent.getParcelableExtra("com.cydevia.lagudmasiv.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }

                        // hasPending is read before the key is removed below. For the current file
                        // it is true even if the key was never marked pending here.
                        hasPending = (fileIsCurrent || isPendingDownload(from));

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(from, path);

                        // Example: two started downloads give foregroundCount 2; the first
                        // DOWNLOADED leaves 1, and the second reaches 0, which saves the current
                        // map if it changed and removes the notification.
                        if (hasPending) {
                            --foregroundCount;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }

                    // The item belongs to another cache file: let AudioCacheUpdater record it there
                    if (!fileIsCurrent) {
                        // AudioCacheUpdater is started as a foreground service and gets all the
                        // downloader's extras plus file name, key and path. This also runs when
                        // the key is in the current map, so both maps record it, and the reply
                        // arrives at AudioCacheUpdaterReceiver.
                        final String path = intent.getStringExtra("com.cydevia.lagudmasiv.extra.TO_PATH");
                        if (fn != null && !fn.isEmpty() && from != null && !from.isEmpty()
                            && path != null && !path.isEmpty()) {
                            final Intent saveIntent = new Intent(
                                "com.cydevia.lagudmasiv.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                saveIntent.putExtras(intent.getExtras());
                            }
                            saveIntent.putExtra("com.cydevia.lagudmasiv.extra.AUDIO_CACHE_FILENAME", fn);
                            saveIntent.putExtra("com.cydevia.lagudmasiv.extra.KEY", from);
                            saveIntent.putExtra("com.cydevia.lagudmasiv.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, saveIntent);
                        }
                    }
                }
            } else if ("com.cydevia.lagudmasiv.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String from = intent.getStringExtra("com.cydevia.lagudmasiv.extra.FROM_URI");
                if (from != null && from.length() > 0
                    && (fileIsCurrent || audioCacheMap.contains(from))) {
                    final long progressBytes = intent.getLongExtra("com.cydevia.lagudmasiv.extra.PROGRESS_BYTES", 0L);
                    final long totalBytes = intent.getLongExtra("com.cydevia.lagudmasiv.extra.TOTAL_BYTES", 0L);
                    final String path = intent.getStringExtra("com.cydevia.lagudmasiv.extra.TO_PATH");
                    // Only the file name is shown, so "/x/y/song.mp3" gives "song.mp3". With no
                    // '/', the last '\\' is tried, and a path with neither is shown whole.
                    final String text;
                    if (path != null) {
                        int i = path.lastIndexOf('/');
                        if (i < 0) {
                            i = path.lastIndexOf('\\');
                        }
                        if (i >= 0) {
                            text = path.substring(i + 1);
                        } else {
                            text = path;
                        }
                    } else {
                        text = "";
                    }

                    //--- Update the notification that is visible during the foreground wake
                    final Notification notification =
                        getNotificationBuilder()
                            .setContentText(text)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    // Posting under the foreground notification's id updates it in place; PROGRESS
                    // changes neither foregroundCount nor the item's status.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.cydevia.lagudmasiv.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String from = intent.getStringExtra("com.cydevia.lagudmasiv.extra.FROM_URI");
                if (from != null && from.length() > 0
                    && (fileIsCurrent || audioCacheMap.contains(from))) {
                    // No DOWNLOADED-style broadcast is sent from this branch; besides the
                    // CANCELLED status, only the pending key and one foreground count are
                    // released.
                    audioCacheMap.setStatus(from, CacheItem.Status.CANCELLED);

                    final boolean hasPending = (fileIsCurrent || isPendingDownload(from));

                    if (hasPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.cydevia.lagudmasiv.FileDownloader.broadcast.ERROR".equals(action)) {
                final String from = intent.getStringExtra("com.cydevia.lagudmasiv.extra.FROM_URI");
                if (from != null && from.length() > 0
                    && (fileIsCurrent || audioCacheMap.contains(from))) {
                    // The downloader's own message is relayed when present; otherwise the generic
                    // ERROR is sent with an empty FILE extra.
                    audioCacheMap.setStatus(from, CacheItem.Status.ERROR);
                    final String message = intent.getStringExtra("com.cydevia.lagudmasiv.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.cydevia.lagudmasiv.AudioCache.broadcast.ERROR");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.cydevia.lagudmasiv.extra.FILE", message);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        broadcastError();
                    }

                    // Released the same way as for CANCELLED: the pending key is removed and one
                    // foreground count is returned.
                    final boolean hasPending = (fileIsCurrent || isPendingDownload(from));

                    if (hasPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater replies for items downloaded into a cache file other than the
     * current one. Keys are matched only against pendingDownloads, never against the current map.
     */
    public class AudioCacheUpdaterReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.cydevia.lagudmasiv.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.cydevia.lagudmasiv.extra.KEY");
                if (key != null && key.length() > 0) {
                    final String path = intent.getStringExtra("com.cydevia.lagudmasiv.extra.PATH");
                    final boolean autoplay, hasPending;
                    final PendingIntent autoplayIntent;

                        // Autoplay is fired here for forwarded downloads, since the DOWNLOADED
                        // branch fires it only for keys of the current file or map.
                        autoplay = intent.getBooleanExtra("com.cydevia.lagudmasiv.extra.AUTOPLAY", false);
                        if (autoplay) {
                            autoplayIntent =
                                    intent.getParcelableExtra("com.cydevia.lagudmasiv.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }

                        // Only a key this service has pending releases a foreground count; any
                        // other key just gets the DOWNLOADED broadcast.
                        hasPending = isPendingDownload(key);

                        if (hasPending) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            broadcastDownloaded(key, path);

                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.cydevia.lagudmasiv.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.cydevia.lagudmasiv.extra.KEY");
                if (key != null && key.length() > 0) {
                    // CANCELLED and ERROR replies send nothing to listeners; they only release a
                    // pending key and its foreground count.
                    final boolean hasPending = isPendingDownload(key);

                    if (hasPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.cydevia.lagudmasiv.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.cydevia.lagudmasiv.extra.KEY");
                if (key != null && key.length() > 0) {
                    final boolean hasPending = isPendingDownload(key);

                    if (hasPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Attached to the current map. Each status change stamps lastChangeTime, which is what makes
     * saveCurrentCache act, then goes out as STATUS_CHANGE with the status name and key, and then
     * reaches statusListener if one is set.
     */
    private AudioCacheListener.StatusListener statusChangeListener =
        new AudioCacheListener.StatusListener() {
            /**
             * Relay changes made in the AudioCacheMap to local broadcast listeners
             *
             * @param key CacheItem key
             */
            @Override
            public final void onStatusChanged(final String key, final CacheItem.Status state) {
                lastChangeTime = System.currentTimeMillis();

                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.cydevia.lagudmasiv.AudioCache.broadcast.STATUS_CHANGE");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.cydevia.lagudmasiv.extra.STATUS", state.name());
                broadcastIntent.putExtra("com.cydevia.lagudmasiv.extra.FILE", key);
                localBroadcastManager.sendBroadcast(broadcastIntent);

                if (statusListener != null) {
                    statusListener.onStatusChanged(key, state);
                }
            }
        };

    @Override
    public IBinder onBind(final Intent intent) {
        // Binding clients get a ServiceBinder that wraps this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // This must come first, because every receiver registration below goes through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager =
            (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library
            final NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL,
                getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            // Secret lockscreen visibility, low importance, and no badge, lights or vibration keep
            // the download notification quiet.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Set up a new empty map if there are none to restore and link with it
        if (audioCacheMap == null || audioCacheMap == AudioCacheMap.EMPTY) {
            // The field initializer normally has already built a map; this only replaces a null
            // map or the shared EMPTY one.
            audioCacheMap = new AudioCacheMap(MAX_CACHE_SIZE, deleteListener);
        }

        // From here on, status changes stamp lastChangeTime and are broadcast.
        audioCacheMap.statusListener = statusChangeListener;

        // Set up the receiver for messages from child FileDownloaders
        if (downloaderReceiver == null) {
            final IntentFilter filter =
                new IntentFilter("com.cydevia.lagudmasiv.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.cydevia.lagudmasiv.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.cydevia.lagudmasiv.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.cydevia.lagudmasiv.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.cydevia.lagudmasiv.FileDownloader.broadcast.ERROR");
            // Every filter lists CATEGORY_DEFAULT, so broadcasts carrying that category match; an
            // intent with a category the filter lacks would not.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        // Set up the receiver for messages from child cache savers
        if (saverReceiver == null) {
            final IntentFilter filter =
                new IntentFilter("com.cydevia.lagudmasiv.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.cydevia.lagudmasiv.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.cydevia.lagudmasiv.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Starts with no save in flight, so the first startSaving for any name goes ahead.
                savingFileName = "";
            }
        }

        // Set up the receiver for messages from child cache loaders
        if (loaderReceiver == null) {

            final IntentFilter filter =
                new IntentFilter("com.cydevia.lagudmasiv.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.cydevia.lagudmasiv.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.cydevia.lagudmasiv.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.cydevia.lagudmasiv.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Starts with no load in flight, so the first loadCache for any name goes ahead.
                loadingFileName = "";
            }
        }

        // Set up the receiver for messages from child cache updaters
        if (updaterReceiver == null) {
            final IntentFilter filter =
                new IntentFilter("com.cydevia.lagudmasiv.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.cydevia.lagudmasiv.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.cydevia.lagudmasiv.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Clean up, save cache, unlink listeners
     */
    @Override
    public void onDestroy() {
        // Unhook and destroy the receiver for messages from child FileDownloaders
        if (downloaderReceiver != null) {
            // Receivers are unregistered before the final save, so this instance never sees that
            // save's result. savingFileName is already cleared by then, which lets the save start.
            localBroadcastManager.unregisterReceiver(downloaderReceiver);

            downloaderReceiver = null;
        }

        // Unhook and destroy the receiver for messages from child cache savers
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);

            saverReceiver = null;
            savingFileName = "";
        }

        // Unhook and destroy the receiver for messages from child cache loaders
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);

            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Save the current cache if it changed since the last save
        saveCurrentCache();

        // Detaching the listeners stops the map, which may remain in the static registry, from
        // calling into this destroyed service.
        if (audioCacheMap != null) {
            audioCacheMap.statusListener = null;
            audioCacheMap.deleteListener = null;
        }

        audioCacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        final String action = intent.getAction();

        // START and SET_ITEM do nothing beyond bringing the service up.
        if (action.equals("com.cydevia.lagudmasiv.AudioCache.action.START")) {
        } else if (action.equals("com.cydevia.lagudmasiv.AudioCache.action.SAVE_CACHE")) {
            String fn = intent.getStringExtra("com.cydevia.lagudmasiv.extra.FILENAME");
            // Without a name, SAVE_CACHE falls back to the current file; if that is also empty,
            // startSaving ignores the request.
            if (fn == null || fn.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    fn = currentFileName;
                }
            }
            // With ONLY_IF_CHANGED, the save runs only when a status change is newer than the last
            // completed save.
            if (!intent.getBooleanExtra("com.cydevia.lagudmasiv.extra.ONLY_IF_CHANGED", false) || hasChangedSinceSave()) {
                saveCache(fn);
            }
        } else if (action.equals("com.cydevia.lagudmasiv.AudioCache.action.LOAD_CACHE")) {
            String fn = intent.getStringExtra("com.cydevia.lagudmasiv.extra.FILENAME");
            if (fn == null || fn.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    fn = currentFileName;
                }
            }
            // loadCache ignores an empty name and a name that is already loading.
            loadCache(fn);
        } else if (action.equals("com.cydevia.lagudmasiv.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.cydevia.lagudmasiv.AudioCache.action.DOWNLOAD")) {
            final String from = intent.getStringExtra("com.cydevia.lagudmasiv.extra.FROM_URI");
            final boolean overWrite =
                intent.getBooleanExtra("com.cydevia.lagudmasiv.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.cydevia.lagudmasiv.extra.AUTOPLAY", false);
            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.cydevia.lagudmasiv.extra.AUTOPLAY_INTENT");
            // The result of startDownload is dropped here; callers learn the outcome from the
            // broadcasts.
            startDownload(from, overWrite, autoplay, autoplayIntent);
        } else if (action.equals("com.cydevia.lagudmasiv.AudioCache.action.DELETE")) {
            final String from = intent.getStringExtra("com.cydevia.lagudmasiv.extra.FROM_URI");
            delete(from);
        }

        // If the process is killed, the system does not recreate the service to replay these
        // commands.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(final Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        // Returning true makes the system call onRebind instead of onBind when clients bind again
        // after all have unbound.
        return true;
    }

    /**
     * A null or empty key is ignored, and a null map removes the entry, since ConcurrentHashMap
     * accepts no null values.
     */
    public static void putCacheMap(final String key, final AudioCacheMap cacheMap) {
        if (key != null && key.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(key, cacheMap);
                } else {
                    cacheMaps.remove(key);
                }
            }
        }
    }

    /**
     * Returns null for an empty key, a registry not yet created, or an unknown name.
     */
    public static AudioCacheMap getCacheMap(final String key) {
        if (key != null && key.length() > 0) {
            if (cacheMaps != null) {
                return cacheMaps.get(key);
            }
        }
        return null;
    }

    /**
     * True only when markNotFound has recorded this name; an empty name always gives false, and a
     * null name is not accepted.
     */
    static boolean isNotFound(final Context context, final String cacheName) {
        boolean notFound = false;

        if (cacheName.length() > 0) {
            final SharedPreferences prefs =
                    context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean(KEY_NOT_FOUND + cacheName, false);
            }
        }

        return notFound;
    }

    /**
     * apply() writes the flag to disk in the background, but reads through the same
     * SharedPreferences see it at once.
     */
    private static void markNotFound(final Context context, final String cacheName) {
        if (cacheName != null && cacheName.length() > 0) {
            final SharedPreferences prefs =
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {

                    editor.putBoolean(KEY_NOT_FOUND + cacheName, true);

                    editor.apply();
                }
            }
        }
    }

    /**
     * Each call adds one to foregroundCount and re-posts under the same notification id, so
     * concurrent downloads share one notification.
     */
    private void showForegroundNotification(final Notification notification) {
        ++foregroundCount;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Download the specified media item to local storage.
     * @param from the item's network Uri
     * @param overWrite download even if the item is already cached
     * @param autoplay signal the download-completed to initiate playback
     * @return true if the item is already pending, already cached or a download was initiated
     */
    public final boolean startDownload(final String from, boolean overWrite, final boolean autoplay, final PendingIntent autoplayIntent) {
        // Returns before touching the map, so a second request for a key already in flight changes
        // nothing.
        if (isPendingDownload(from)) {
            return true;
        }

        if (audioCacheMap != null && from != null && from.length() > 0) {
            // A cached copy counts only if its file still exists; a flagged item whose file is
            // gone is downloaded again.
            if (!overWrite && audioCacheMap.isDownloaded(from)) {
                final String path = audioCacheMap.getPath(from);
                if (new File(path).exists()) {
                    audioCacheMap.setStatus(from, CacheItem.Status.READY);
                    broadcastAlreadyInCache(from, path);
                    return true;
                }
            }
            // Without a network, the item keeps its previous status and false is returned.
            if (NetworkUtils.isAvailable(this)) {
                audioCacheMap.setStatus(from, CacheItem.Status.QUEUED);
                // The mkdirs result is ignored; a directory that already exists is fine.
                final File cache = new File(audioCacheMap.getDirectory());
                cache.mkdirs();
                // The map generates and stores the destination path before the request is sent, so
                // the downloader writes where getPath later points.
                final String path = audioCacheMap.createPath(from);
                audioCacheMap.setPath(from, path);

                final Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.cydevia.lagudmasiv.extra.FROM_URI", from);
                downloadIntent.putExtra("com.cydevia.lagudmasiv.extra.TO_PATH",
                    audioCacheMap.getPath(from));
                downloadIntent.putExtra("com.cydevia.lagudmasiv.extra.ACCEPT_HEADER",
                    "audio/*");
                downloadIntent.putExtra("com.cydevia.lagudmasiv.extra.AUTOPLAY", autoplay);
                // Stamps the current file name so the receiver can tell later whether the result
                // belongs to the map that is current at that time.
                downloadIntent.putExtra("com.cydevia.lagudmasiv.extra.AUDIO_CACHE_FILENAME", currentFileName);
                downloadIntent.putExtra("com.cydevia.lagudmasiv.extra.TIMESTAMP",
                    System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloadIntent.putExtra("com.cydevia.lagudmasiv.extra.AUTOPLAY_INTENT",
                        autoplayIntent);
                }
                downloadIntent.putExtra("com.cydevia.lagudmasiv.extra.OVERWRITE", false);
                final ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                downloadIntent.putStringArrayListExtra("com.cydevia.lagudmasiv.extra.UNACCEPTABLE_MIME_TYPES",
                    unacceptable);
                // Counted only for a started download, whose end subtracts it again.
                showForegroundNotification(getNotificationBuilder().setContentText("").build());
                startService(downloadIntent);
                // The key is marked pending only after the service start is requested; the
                // foreground count was already taken above.
                addPendingDownload(from);
                return true;
            }
        }
        return false;
    }

    /**
     * A plain download: no overwrite, no autoplay and no autoplay intent.
     */
    public final boolean download(final String from) {
        return startDownload(from, false, false, null);
    }

    /**
     * Returns true for any downloaded item with a non-empty key, even before the background delete
     * finishes or when its path is empty. A file already missing just clears the flag and sets
     * READY, with no broadcast.
     */
    public final boolean delete(final String from) {
        if (audioCacheMap != null && from != null && from.length() > 0
            && audioCacheMap.isDownloaded(from)) {
            final String path = audioCacheMap.getPath(from);
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    final FileDeleteTask fileDeleteTask =
                        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public final void onComplete(final boolean deleted) {
                                // The flag and status change only after the file is really gone; a
                                // failed delete leaves the item marked downloaded.
                                if (deleted) {
                                    audioCacheMap.setDownloaded(from, false);
                                    audioCacheMap.setStatus(from, CacheItem.Status.READY);
                                    broadcastDeleted(from, path);
                                } else {
                                    broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                    fileDeleteTask.execute(path);
                } else {
                    audioCacheMap.setDownloaded(from, false);
                    audioCacheMap.setStatus(from, CacheItem.Status.READY);
                }
            }

            return true;
        }
        return false;
    }

    /**
     * This accessor and the ones below fall back to false, "" or CacheItem.empty() when the map is
     * null, which is the case after onDestroy.
     */
    public final boolean isDownloaded(final String key) {
        if (audioCacheMap != null) {
            return audioCacheMap.isDownloaded(key);
        }
        return false;
    }

    public final boolean hasItem(final String key) {
        if (audioCacheMap != null) {
            return audioCacheMap.contains(key);
        }
        return false;
    }

    public final CacheItem getItem(final String key) {
        if (audioCacheMap != null) {
            return audioCacheMap.get(key);
        }
        return CacheItem.empty();
    }

    public final String getCacheDirectory() {
        if (audioCacheMap != null) {
            return audioCacheMap.getDirectory();
        }
        return "";
    }

    public final void setItemState(final String key, final CacheItem.Status state) {
        if (audioCacheMap != null) {
            audioCacheMap.setStatus(key, state);
        }
    }

    public final void setItemFlag(final String key, final boolean set) {
        if (audioCacheMap != null) {
            audioCacheMap.setDownloaded(key, set);
        }
    }

    public final void setItemStateWithProgress(final String key, final int progress,
                                           final CacheItem.Status state) {
        if (audioCacheMap != null) {
            audioCacheMap.setProgressAndStatus(key, progress, state);
        }
    }

    public final void setItemProgress(String key, int progress) {
        if (audioCacheMap != null) {
            audioCacheMap.setProgress(key, progress);
        }
    }

    public final String getFilePath(String key) {
        if (audioCacheMap != null) {
            return audioCacheMap.getPath(key);
        }

        return "";
    }

    public final String getKeyForPath(String path) {
        if (audioCacheMap != null) {
            return audioCacheMap.getKeyForPath(path);
        }
        return "";
    }

    static int getMaxCacheSize() {
        return MAX_CACHE_SIZE;
    }

    /**
     * Saves the current cache map under the given name
     *
     * @param cacheName name of the cache file
     */
    final void saveCache(final String cacheName) {
        // Saves even when nothing has changed, under any name, and through startSaving also
        // registers the current map under that name.
        startSaving(cacheName, audioCacheMap);
    }

    /**
     * Saves the current cache map under the current name if it changed since the last save
     */
    private void saveCurrentCache() {
        // Skips the save entirely when no status change is newer than the last completed save.
        if (hasChangedSinceSave()) {
            startSaving(currentFileName, audioCacheMap);
        }
    }

    /**
     * Starts AudioCacheLoader for the name and records it in loadingFileName; the result arrives
     * at AudioCacheLoaderReceiver. A matching pendingLoadName is cleared because this load serves
     * it.
     */
    final void loadCache(final String cacheName) {
        if (cacheName != null && cacheName.length() > 0
            && !cacheName.equals(loadingFileName)) {
            final Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.cydevia.lagudmasiv.extra.FILENAME", cacheName);
            loadingFileName = cacheName;
            startService(loaderIntent);

            if (cacheName.equals(pendingLoadName)) {
                pendingLoadName = "";
            }
        }
    }

    /**
     * Makes cacheName current. An unknown name gets a fresh empty map with both listeners,
     * registered at once, with a load requested for it; a known map gets this service's listeners
     * attached.
     */
    final void setCurrentFile(final String cacheName, final boolean doRestore) {
        final AudioCacheMap cacheMap = getCacheMap(cacheName);
        if (cacheMap == null) {
            // Not known yet: start with an empty map and load it from storage
            audioCacheMap = new AudioCacheMap(MAX_CACHE_SIZE, deleteListener);
            audioCacheMap.statusListener = statusChangeListener;

            putCacheMap(cacheName, audioCacheMap);

            loadCache(cacheName);
        } else {
            cacheMap.deleteListener = deleteListener;
            cacheMap.statusListener = statusChangeListener;

            // With doRestore, the outgoing map is merged into the incoming one; without it, the
            // outgoing map is simply dropped.
            if (doRestore && audioCacheMap != null && cacheMap != audioCacheMap) {
                cacheMap.merge(audioCacheMap);
            }

            audioCacheMap = cacheMap;
        }
        // currentFileName changes in both branches, after the map has been switched.
        currentFileName = cacheName;
    }

    /**
     * Detaches the named map from this service. It stays registered under its name, so a save
     * already started for it still finds it.
     */
    final void closeCache(final String cacheName) {
        final AudioCacheMap cacheMap = getCacheMap(cacheName);
        if (cacheMap != null) {
            // Listeners are removed whether or not the map is current, so a current map stops
            // stamping lastChangeTime.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        // Only the name is cleared; audioCacheMap still points at the detached map, and
        // saveCurrentCache then has no name to save under.
        if (cacheName != null && cacheName.equals(currentFileName)) {
            currentFileName = "";
        }
    }

    /**
     * Example: a save starts at 100, a change happens at 150, and SAVED arrives at 200, setting
     * lastSaveTime to 100; since 150 > 100, a save is still due.
     */
    private boolean hasChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Each broadcast helper builds a fresh intent with CATEGORY_DEFAULT and sends it only within
     * this app's process through localBroadcastManager.
     */
    final void broadcastDownloading(final String from, final String path) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.cydevia.lagudmasiv.AudioCache.broadcast.DOWNLOADING");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.cydevia.lagudmasiv.extra.FROM_URI", from);
        broadcastIntent.putExtra("com.cydevia.lagudmasiv.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastAlreadyInCache(final String from, final String path) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.cydevia.lagudmasiv.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.cydevia.lagudmasiv.extra.FROM_URI", from);
        broadcastIntent.putExtra("com.cydevia.lagudmasiv.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastDownloaded(final String from, final String path) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.cydevia.lagudmasiv.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.cydevia.lagudmasiv.extra.FROM_URI", from);
        broadcastIntent.putExtra("com.cydevia.lagudmasiv.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastLoaded(final String cacheName) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.cydevia.lagudmasiv.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.cydevia.lagudmasiv.extra.FILENAME", cacheName);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastCancelled(final String cacheName) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.cydevia.lagudmasiv.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.cydevia.lagudmasiv.extra.FILENAME", cacheName);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastDeleted(final String from, final String path) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.cydevia.lagudmasiv.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.cydevia.lagudmasiv.extra.FROM_URI", from);
        broadcastIntent.putExtra("com.cydevia.lagudmasiv.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The generic error carries an empty FILE extra; broadcastErrorMessage uses the same action,
     * with the message in ERROR_MESSAGE and the item key in FILE.
     */
    final void broadcastError() {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.cydevia.lagudmasiv.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.cydevia.lagudmasiv.extra.FILE", "");
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastErrorMessage(final String file, final String message) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.cydevia.lagudmasiv.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.cydevia.lagudmasiv.extra.ERROR_MESSAGE", message);
        broadcastIntent.putExtra("com.cydevia.lagudmasiv.extra.FILE", file);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Built once with the title, download icon, ongoing, alert-once and no-timestamp settings;
     * callers then set only the text and progress.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * ArraySet ignores a key that is already present.
     */
    private void addPendingDownload(final String from) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }

        pendingDownloads.add(from);
    }

    final boolean isPendingDownload(final String from) {
        return (pendingDownloads != null) && (from != null) && pendingDownloads.contains(from);
    }

    /**
     * Skips an empty name, a null map or a name already being saved. The map is registered under
     * the name before the saver starts, since the saver intent carries only the name.
     * savingStartTime is taken here, so a change made during the save stays newer than it.
     */
    private void startSaving(final String cacheName, final AudioCacheMap cache) {
        if (cacheName != null && cacheName.length() > 0 && cache != null && !cacheName.equals(savingFileName)) {
            final Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            putCacheMap(cacheName, cache);
            saverIntent.putExtra("com.cydevia.lagudmasiv.extra.FILENAME", cacheName);
            savingFileName = cacheName;
            savingStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }
}
