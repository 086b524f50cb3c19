/*
 * Runs queued download requests on a background worker. Each intent names a source URI and a
 * target file or directory, and Downloader fetches the file while each state change is reported as
 * a local broadcast carrying the request's own extras plus the URI. onHandleIntent reads the
 * request, records fromUri and timestamp, and calls downloadFile, which announces DOWNLOADING and
 * streams progress through DownloadProgressListener. Cancel requests are handled in onStartCommand
 * on the main thread, so the cancel flags, fromUri, timestamp and progressListener are shared
 * across threads and marked volatile.
 */
package com.cydevia.lagudmasiv;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * Set by a matching cancel or by onDestroy, and nothing here resets it; onHandleIntent checks
     * it after downloadFile returns to choose CANCELLED over DOWNLOADED.
     */
    private volatile boolean cancelled;
    /**
     * Taken from the current request's TIMESTAMP extra, 0 when absent; onStartCommand compares a
     * cancel's timestamp against it.
     */
    private volatile long timestamp;
    /**
     * URI of the request being handled, written on the worker thread and matched against cancel
     * requests on the main thread.
     */
    private volatile String fromUri;

    /**
     * Assigned in onCreate, which runs before any intent is delivered, so every broadcast helper
     * can rely on it.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Replaced for each download so a cancel can flag the listener of the transfer in flight.
     */
    volatile DownloadProgressListener progressListener;

    /**
     * Turns Downloader's callbacks for one request into PROGRESS broadcasts and returns the cancel
     * flag as the answer to each progress call.
     */
    final class DownloadProgressListener implements Downloader.ProgressCallback {

        private long totalBytes;
        private String fromUri;
        private Intent originalIntent;
        /**
         * Set from the main thread by a cancel or by onDestroy, and read on every progress
         * callback.
         */
        volatile boolean cancelled;

        DownloadProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public void setTotalBytes(long total) {
            totalBytes = total;
        }

        @Override
        public boolean onProgress(long downloaded) {
            if (!cancelled) {
                broadcastProgress(fromUri, downloaded, totalBytes, originalIntent);
            }
            return cancelled;
        }

        @Override
        public int getBufferSize() {
            return Math.max((int)(totalBytes * 0.05d), 2 * 1024 * 1024);
        }
    }

    @SuppressWarnings("WeakerAccess")
    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the file on success or when an existing file is kept. Returns null when either path
     * is null or Downloader throws IOException, which is reported as ERROR. The
     * IllegalArgumentException for a directory target with no guessable name is not caught here.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, final Intent intent) {

        File result = null;

        if (fromUri != null && toPath != null) {
            File outputFile = new File(toPath);

            // For a directory target, the name is guessed from the source URI; failing to get one
            // throws instead of writing into the directory itself.
            if (outputFile.isDirectory()) {
                String fileName = URLUtil.guessFileName(fromUri, null, null);
                if (fileName == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                outputFile = new File(outputFile, fileName);
            }

            // With overwrite off, an existing file counts as done: nothing is fetched, no
            // DOWNLOADING is sent, and onHandleIntent reports it as DOWNLOADED unless the service
            // was cancelled.
            if (!overwrite && outputFile.exists()) {
                return outputFile;
            }

            // Keeps Wi-Fi awake during the transfer; the lock is created before the try and
            // released in finally on every exit path.
            WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

            try {
                if (wifiLock != null) {
                    // Because the lock is not reference counted, the single release in finally
                    // frees it; an unsupported acquire is only logged and the download goes on
                    // without the lock.
                    wifiLock.setReferenceCounted(false);
                    try {
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }

                final String toPathFull = outputFile.getAbsolutePath();

                // Sent before any bytes move, with the resolved absolute path, which differs from
                // TO_PATH when that named a directory.
                Intent bc = new Intent();
                bc.setAction("com.cydevia.lagudmasiv.FileDownloader.broadcast.DOWNLOADING");
                bc.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    bc.putExtras(intent.getExtras());
                }
                bc.putExtra(FileDownloader.Extras.FROM_URI, fromUri);
                bc.putExtra(FileDownloader.Extras.TO_PATH, toPathFull);

                broadcastManager.sendBroadcast(bc);

                // Stored in the field before the blocking call so a cancel arriving mid-download
                // can flag it; the listener gets its own copy of the request intent for its
                // broadcasts.
                progressListener = new DownloadProgressListener(fromUri, new Intent(intent));
                // Blocks this worker thread until the transfer ends; progress and cancellation
                // pass through the listener's callbacks.
                Downloader.download(fromUri, outputFile, acceptHeader, unacceptableMimeTypes, progressListener);

                result = outputFile;
            } catch (IOException e) {
                e.printStackTrace();
                broadcastError(fromUri, e.getMessage(), intent);
            } finally {
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }

        return result;
    }

    /**
     * The request's extras are copied first, so FROM_URI and the byte counts replace any request
     * extras with the same keys; the other broadcasts follow the same order.
     */
    private void broadcastProgress(String fromUri, long bytesDownloaded, long totalBytes, Intent originalIntent) {
        Intent bc = new Intent();
        bc.setAction("com.cydevia.lagudmasiv.FileDownloader.broadcast.PROGRESS");
        bc.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            bc.putExtras(originalIntent.getExtras());
        }
        bc.putExtra(FileDownloader.Extras.FROM_URI, fromUri);
        bc.putExtra(FileDownloader.Extras.PROGRESS_BYTES, bytesDownloaded);
        bc.putExtra(FileDownloader.Extras.TOTAL_BYTES, totalBytes);

        broadcastManager.sendBroadcast(bc);
    }

    /**
     * Called from onStartCommand on a matching cancel and again from onHandleIntent once the
     * interrupted download returns, so one cancel can produce two CANCELLED broadcasts.
     */
    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent bc = new Intent();
        bc.setAction("com.cydevia.lagudmasiv.FileDownloader.broadcast.CANCELLED");
        bc.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            bc.putExtras(originalIntent.getExtras());
        }
        bc.putExtra(FileDownloader.Extras.FROM_URI, fromUri);

        broadcastManager.sendBroadcast(bc);
    }

    /**
     * ERROR_MESSAGE holds either the IOException message or the invalid-parameters text.
     */
    private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
        Intent bc = new Intent();
        bc.setAction("com.cydevia.lagudmasiv.FileDownloader.broadcast.ERROR");
        bc.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            bc.putExtras(originalIntent.getExtras());
        }
        bc.putExtra(FileDownloader.Extras.FROM_URI, fromUri);
        bc.putExtra(FileDownloader.Extras.ERROR_MESSAGE, errorMessage);

        broadcastManager.sendBroadcast(bc);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand and has nothing to download.
        if (Actions.CANCEL.equals(intent.getAction())) {
            return;
        }

        // Kept in fields before downloading so onStartCommand can match later cancel requests
        // against this request.
        fromUri = intent.getStringExtra(Extras.FROM_URI);
        timestamp = intent.getLongExtra(Extras.TIMESTAMP, 0L);
        String toPath = intent.getStringExtra(Extras.TO_PATH);
        String accept = intent.getStringExtra(Extras.ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes =
                intent.getStringArrayListExtra(Extras.UNACCEPTABLE_MIME_TYPES);
        // Overwriting is the default when the extra is absent.
        boolean overwrite = intent.getBooleanExtra(Extras.OVERWRITE, true);

        if (fromUri != null && toPath != null) {
            File outputFile =
                    downloadFile(fromUri, toPath, accept, unacceptableMimeTypes, overwrite,
                            intent);

            // Cancellation wins even if a file came back. A null result without a cancel sends
            // nothing further, because downloadFile already broadcast ERROR.
            if (cancelled) {
                broadcastCancelled(fromUri, intent);
            } else if (outputFile != null) {
                final String toPathFull = outputFile.getAbsolutePath();

                Intent bc = new Intent();
                bc.setAction("com.cydevia.lagudmasiv.FileDownloader.broadcast.DOWNLOADED");
                bc.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    bc.putExtras(intent.getExtras());
                }
                bc.putExtra(FileDownloader.Extras.FROM_URI, fromUri);
                bc.putExtra(FileDownloader.Extras.TO_PATH, toPathFull);

                broadcastManager.sendBroadcast(bc);
            }
        } else {
            // Reached when FROM_URI or TO_PATH is missing; fromUri may then be null in the
            // broadcast.
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                if (action.equals(FileDownloader.Actions.CANCEL)) {
                    String uri = intent.getStringExtra(FileDownloader.Extras.FROM_URI);
                    long cancelTimestamp = intent.getLongExtra(Extras.TIMESTAMP, 0L);
                    boolean freshCancel = true;
                    // Example: a download started with TIMESTAMP 1000 ignores a cancel stamped 999
                    // and accepts 1000 or later; a 0 on either side skips the check.
                    if (cancelTimestamp != 0L && this.timestamp != 0L) {
                        // if timestamp provided it must not be earlier than downloader's timestamp
                        freshCancel = cancelTimestamp >= this.timestamp;
                    }
                    // Because && binds tighter than ||, a cancel with no FROM_URI extra always
                    // applies, whatever its timestamp. A cancel with a URI applies only if that
                    // URI is non-empty, equals the current fromUri and is fresh.
                    if (uri == null || (uri.length() > 0 && uri.equals(fromUri)) && freshCancel) {
                        this.cancelled = true;
                        if (progressListener != null) {
                            progressListener.cancelled = true;
                        }
                        broadcastCancelled(fromUri, intent);
                        // stopSelf() without a start id stops the service even with requests still
                        // queued, and onDestroy then sets the same flags again.
                        stopSelf();
                    }
                }
            }
        }
        // Every intent, cancel included, is still passed to super and queued for onHandleIntent,
        // which skips a cancel.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Action for cancel requests, acted on in onStartCommand and skipped by onHandleIntent.
     */
    public static final class Actions {
        public static final String CANCEL = "com.cydevia.lagudmasiv.FileDownloader.action.CANCEL";

        private Actions() {
        }
    }

    /**
     * Keys shared by request intents and broadcasts; TO_PATH is read as a file or directory and
     * sent back as the resolved absolute path.
     */
    public static final class Extras {
        public static final String FROM_URI =
                "com.cydevia.lagudmasiv.extra.FROM_URI";
        public static final String TO_PATH =
                "com.cydevia.lagudmasiv.extra.TO_PATH";

        public static final String PROGRESS_BYTES =
                "com.cydevia.lagudmasiv.extra.PROGRESS_BYTES";
        public static final String TOTAL_BYTES =
                "com.cydevia.lagudmasiv.extra.TOTAL_BYTES";
        public static final String ACCEPT_HEADER =
                "com.cydevia.lagudmasiv.extra.ACCEPT_HEADER";
        public static final String UNACCEPTABLE_MIME_TYPES =
                "com.cydevia.lagudmasiv.extra.UNACCEPTABLE_MIME_TYPES";
        public static final String OVERWRITE =
                "com.cydevia.lagudmasiv.extra.OVERWRITE";

        // Timestamp
        public static final String TIMESTAMP =
                "com.cydevia.lagudmasiv.extra.TIMESTAMP";

        // Error extras
        public static final String ERROR_MESSAGE =
                "com.cydevia.lagudmasiv.extra.ERROR_MESSAGE";

        private Extras() {
        }
    }
}
