/*
 * Deletes every given path in doInBackground and reduces the outcomes to one all-or-nothing flag,
 * which onPostExecute hands to the callback. A missing or empty path list, or any empty path,
 * makes the flag false.
 */
package com.cydevia.lagudmasiv;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths on a background thread and reports the outcome on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        /**
         * @param deleted true when every path is gone afterwards
         */
        void onComplete(boolean deleted);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(final DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(final String... paths) {
        // Starts true only when there is at least one path, so a call with no paths reports false.
        boolean deleted = paths != null && paths.length > 0;
        if (deleted) {
            for (final String path : paths) {
                if (path == null || path.length() == 0) {
                    // The loop goes on, so the remaining paths are still deleted even though the
                    // result is already false.
                    deleted = false;
                } else {
                    // A file that is already gone counts as deleted.
                    final File file = new File(path);
                    // The &= keeps one failure sticky: for paths "a", "", "b" the result is false
                    // even when a and b are both removed.
                    deleted &= file.delete() || !file.exists();
                }
            }
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(final Boolean deleted) {
        // Without a callback the deletion still runs but nothing is told.
        if (callback != null) {
            callback.onComplete(deleted != null && deleted);
        }
    }
}
