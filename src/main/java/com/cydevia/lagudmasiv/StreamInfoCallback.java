package com.cydevia.lagudmasiv;

import java.lang.ref.WeakReference;

/**
 * Hands the result of a StreamMetadataTask to the activity. A failed fetch marks the stream URL
 * as bad, so it is not fetched again, and shows the item with empty metadata.
 */
class StreamInfoCallback implements MetadataTask.Callback<StreamMetadata> {

    private final WeakReference<Audio495506> activityReference;
    private final AudioItem item;

    StreamInfoCallback(final Audio495506 activity, final AudioItem item) {
        this.activityReference = new WeakReference<>(activity);
        this.item = item;
    }

    @Override
    public void onMetadata(final StreamMetadata metadata) {
        Audio495506 activity = activityReference.get();
        if (activity != null && !activity.isFinishing()) {
            activity.showTrackInfo(item, metadata);
        }
    }

    @Override
    public void onFailed() {
        Audio495506 activity = activityReference.get();
        if (activity != null && !activity.isFinishing()) {
            activity.lastBadUrl = item.url;
            activity.showTrackInfo(item, StreamMetadata.empty());
        }
    }
}
