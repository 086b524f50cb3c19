/*
 * A MetadataTask that turns an AssetFileDescriptor into TrackMetadata with a
 * MediaMetadataRetriever.
 */
package com.cydevia.lagudmasiv;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset through its file descriptor. The descriptor is closed after reading,
 * whatever the outcome.
 */
class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, MetadataTask.TrackMetadata> {

    AssetMetadataTask(final MetadataTask.Callback<MetadataTask.TrackMetadata> callback) {
        super(callback);
    }

    @Override
    protected MetadataTask.TrackMetadata load(final AssetFileDescriptor afd) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length are needed because an asset's descriptor usually points into the
            // packed app file rather than at a file of its own.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return MetadataTask.TrackMetadata.read(retriever);
        } finally {
            // The retriever is released before the descriptor is closed, and both steps run even
            // when reading throws.
            MetadataTask.release(retriever);
            try {
                afd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
