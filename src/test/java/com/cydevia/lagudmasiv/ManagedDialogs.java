/*
 * Replaces Robolectric's showDialog and removeDialog on every Activity with direct calls into
 * Activity's own implementations, so the framework's managed-dialog handling runs in tests.
 */
package com.cydevia.lagudmasiv;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.ForType;

/**
 * Part of the host, set for every test in robolectric.properties: Android's own managed dialogs.
 * Robolectric's prepare a dialog only once and do not save them across recreation.
 */
@Implements(Activity.class)
public class ManagedDialogs extends ShadowActivity {
    /**
     * direct = true calls the real Activity methods, bypassing the shadow, which would otherwise
     * loop back into these implementations.
     */
    @ForType(value = Activity.class, direct = true)
    interface Real {
        boolean showDialog(int id, Bundle args);
        void removeDialog(int id);
    }

    @Implementation
    protected boolean showDialog(int id, Bundle args) {
        // realActivity is the activity this shadow stands for, supplied by ShadowActivity.
        return reflector(Real.class, realActivity).showDialog(id, args);
    }

    @Implementation
    protected void removeDialog(int id) {
        reflector(Real.class, realActivity).removeDialog(id);
    }
}
