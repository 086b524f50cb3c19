/*
 * Ignores a null container; empties and hides any other.
 */
package com.cydevia.lagudmasiv;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here. It shows no ads: the banner container is
 * left empty and collapsed, so the screen around it lays out as it would without an ad.
 */
public final class AdManager {

    private AdManager() {
    }

    public static void loadBanner(Activity activity, LinearLayout container) {
        if (container != null) {
            container.removeAllViews();
            container.setVisibility(LinearLayout.GONE);
        }
    }

    /** Nothing is cached between screens, so there is nothing to reset. */
    public static void reset() {
    }
}
