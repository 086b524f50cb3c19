/*
 * Looks up the app's display label from its application info, and the theme's primary colour
 * through ThemeUtils.
 */
package com.cydevia.lagudmasiv;

import android.content.Context;

final class AppInfo {

    private AppInfo() {
    }

    /** The app's label. The theme colour is accepted for the callers' sake and not needed for the name. */
    static String getAppName(final Context context, final int themeColor) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /** The theme's primary colour. */
    static int getThemeColor(final Context context) {
        return ThemeUtils.resolveColor(context, R.attr.colorPrimary);
    }
}
