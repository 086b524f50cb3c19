/*
 * Turns the result of a metadata read into the track-info dialog on the activity; a failed read
 * takes the same path with no metadata. The static show is shared with TrackInfoFailedRunnable.
 * Both hold the activity weakly, so a pending read does not keep a closed screen alive.
 */
package com.cydevia.lagudmasiv;

import java.lang.ref.WeakReference;

/**
 * Shows the tags read by an AssetMetadataTask or FileMetadataTask in the track info dialog (id 2),
 * replacing the progress dialog (id 3). Runs on the main thread.
 */
class TrackInfoCallback implements MetadataTask.Callback<MetadataTask.TrackMetadata> {

    private final WeakReference<Audio495506> activityReference;
    private final AudioItem item;

    TrackInfoCallback(final Audio495506 activity, final AudioItem item) {
        this.activityReference = new WeakReference<>(activity);
        this.item = item;
    }

    @Override
    public void onMetadata(final MetadataTask.TrackMetadata metadata) {
        show(activityReference.get(), item, metadata);
    }

    /** The file could not be read: the item's own title and description are shown. */
    @Override
    public void onFailed() {
        show(activityReference.get(), item, null);
    }

    /**
     * Fills the activity's track info fields and opens dialog 2. Without metadata, or where a tag
     * is missing, the title falls back to the item's title and the other tags are "".
     */
    static void show(final Audio495506 activity, final AudioItem item, final MetadataTask.TrackMetadata metadata) {
        // A finishing or collected activity gets nothing: no fields change and no dialog opens.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // The pending task and item are cleared first, marking the read as done before the dialogs
        // switch.
        activity.pendingTask = null;
        activity.pendingItem = null;
        activity.removeDialog(3);
        // When metadata is given, metadata.title must be non-null because its length is read. An
        // empty title falls back to item.title.
        activity.trackInfoTitle = metadata != null && metadata.title.length() > 0 ? metadata.title : item.title;
        activity.trackInfoArtist = metadata != null ? metadata.artist : "";
        activity.trackInfoAlbum = metadata != null ? metadata.album : "";
        activity.trackInfoYear = metadata != null ? metadata.year : "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoShoutcast = "";
        // Each showing starts at the top with no shoutcast text, whatever an earlier showing left
        // behind.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
