/*
 * Reads track tags for one path by pointing a MediaMetadataRetriever at it and handing it to
 * TrackMetadata.read. The base class runs this on a worker thread and turns a null result or an
 * exception into onFailed.
 */
package com.cydevia.lagudmasiv;

import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a local file path. A URI with a scheme (such as http) is passed on by the
 * retriever to its URI source.
 */
class FileMetadataTask extends MetadataTask<String, MetadataTask.TrackMetadata> {

    FileMetadataTask(final MetadataTask.Callback<MetadataTask.TrackMetadata> callback) {
        super(callback);
    }

    @Override
    protected MetadataTask.TrackMetadata load(final String path) {
        // A null path never gets here because doInBackground filters it. An empty path returns
        // null, which the base class reports as onFailed.
        if (path.length() == 0) {
            return null;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // If the retriever cannot open the path, the exception reaches doInBackground, which
            // turns it into a failure.
            retriever.setDataSource(path);
            return MetadataTask.TrackMetadata.read(retriever);
        } finally {
            // Runs in finally, so the retriever is released whether reading succeeded or threw.
            MetadataTask.release(retriever);
        }
    }
}
