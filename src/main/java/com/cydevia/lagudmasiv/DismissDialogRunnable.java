/*
 * Removes a dialog of the activity when run, unless the activity is gone or finishing.
 */
package com.cydevia.lagudmasiv;

import java.lang.ref.WeakReference;

/**
 * Removes the "getting track info" progress dialog (id 3) when there is nothing to fetch.
 */
class DismissDialogRunnable implements Runnable {

    /**
     * Weak, so a queued run does not keep a finished activity in memory.
     */
    private final WeakReference<Audio495506> activityReference;

    DismissDialogRunnable(final Audio495506 activity) {
        this.activityReference = new WeakReference<>(activity);
    }

    @Override
    public void run() {
        Audio495506 activity = activityReference.get();
        if (activity != null && !activity.isFinishing()) {
            activity.removeDialog(3);
        }
    }
}
