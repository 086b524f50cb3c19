/*
 * Gives the metadata tasks a fixed background and main-thread flow: doInBackground takes the first
 * parameter and calls the subclass's load. It converts an exception into a null result.
 * onPostExecute then calls onMetadata for a non-null result and onFailed for null. TrackMetadata
 * normalizes the retriever's tags, and release closes a retriever without letting a failure
 * escape.
 */
package com.cydevia.lagudmasiv;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the track-info tasks. The work runs in load on a worker thread; the result, or the
 * failure, goes to the callback on the main thread. A cancelled task calls nothing, so cancelling
 * it through Audio495506.pendingTask silences it.
 */
abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * For each task that is not cancelled and has a callback, exactly one of these two methods is
     * called, on the main thread.
     */
    interface Callback<Result> {
        void onMetadata(Result result);

        void onFailed();
    }

    private final Callback<Result> callback;

    MetadataTask(final Callback<Result> callback) {
        this.callback = callback;
    }

    /**
     * Returns null, or throws, when no metadata could be read.
     */
    protected abstract Result load(Params param) throws Exception;

    /**
     * Final, so subclasses supply only load. Only params[0] is used and any further parameters are
     * ignored.
     */
    @SafeVarargs
    @Override
    protected final Result doInBackground(final Params... params) {
        // With no usable parameter, load is skipped, and the null result becomes onFailed.
        if (params == null || params.length == 0 || params[0] == null) {
            return null;
        }
        try {
            return load(params[0]);
        } catch (Exception e) {
            // A cancel interrupts blocking I/O; that is not worth a stack trace.
            if (!isCancelled()) {
                e.printStackTrace();
            }
            // Every exception ends up as a null result, so the callback sees it the same way as no
            // metadata.
            return null;
        }
    }

    @Override
    protected final void onPostExecute(final Result result) {
        // The cancelled state is checked again here, so a task cancelled after load finished still
        // reports nothing.
        if (isCancelled() || callback == null) {
            return;
        }
        if (result != null) {
            callback.onMetadata(result);
        } else {
            callback.onFailed();
        }
    }

    /**
     * Tags read from a media file; absent tags are "".
     */
    static final class TrackMetadata {
        /**
         * None of these are null: text turns a missing tag into "" and trims the rest.
         */
        final String title;
        final String artist;
        final String album;
        final String year;

        TrackMetadata(final String title, final String artist, final String album, final String year) {
            this.title = title;
            this.artist = artist;
            this.album = album;
            this.year = year;
        }

        /**
         * Reads the tags of a retriever whose data source is set. The year comes from YEAR, or
         * from the first four digits of DATE (for example "20080101T000000.000Z" gives "2008").
         * 1904 is the zero date of MP4 files, so it means no date.
         */
        static TrackMetadata read(final MediaMetadataRetriever retriever) {
            // YEAR wins when present. DATE is read only when YEAR is missing or blank.
            String year = text(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
            if (year.length() == 0) {
                String date = text(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE));
                // Only four leading digits count as a year. For a DATE of "12/2008" the first four
                // characters "12/2" fail the match, so the whole trimmed text "12/2008" becomes
                // the year.
                if (date.length() >= 4 && date.substring(0, 4).matches("\\d{4}")) {
                    date = date.substring(0, 4);
                    year = "1904".equals(date) ? "" : date;
                } else {
                    year = date;
                }
            }
            return new TrackMetadata(
                    text(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE)),
                    text(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST)),
                    text(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM)),
                    year);
        }

        /**
         * Both null and surrounding spaces are normalized here, so the " " of a blank tag becomes
         * "".
         */
        private static String text(final String value) {
            return value != null ? value.trim() : "";
        }
    }

    /**
     * Catches both checked and runtime failures, so when it is called from a finally block it
     * never replaces the result or the exception already in flight.
     */
    static void release(final MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
    }
}
