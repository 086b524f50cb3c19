/*
 * Delivers the no-metadata case through TrackInfoCallback.show. A task that never started
 * therefore ends in the same dialog state as one that failed.
 */
package com.cydevia.lagudmasiv;

import java.lang.ref.WeakReference;

/**
 * Posted when no metadata task could be started for an item: the progress dialog is replaced by
 * the track info dialog showing the item's own title and description.
 */
class TrackInfoFailedRunnable implements Runnable {

    private final WeakReference<Audio495506> activityReference;
    private final AudioItem item;

    TrackInfoFailedRunnable(final Audio495506 activity, final AudioItem item) {
        this.activityReference = new WeakReference<>(activity);
        this.item = item;
    }

    @Override
    public void run() {
        // If the weak reference returns null, show returns without touching anything.
        TrackInfoCallback.show(activityReference.get(), item, null);
    }
}
