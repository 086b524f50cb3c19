/*
 * Resolves theme attributes into resource ids and colours so controls can match the theme they sit
 * on. getThemeContext wraps a context in a given theme, and the colour helpers then read that
 * wrapped theme. getIconColor and getInactiveIconColor build on resolveColor, which handles both
 * inline colours and colour-list resources.
 */
package com.cydevia.lagudmasiv;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours and resources from the current theme, so the screen can tint its controls to match
 * the toolbar.
 */
final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource id the theme gives the attribute, or 0 when it gives none. */
    static int resolveResourceId(final Context context, final int attr) {
        final TypedValue value = new TypedValue();
        // Passing true follows attribute references to the final value, so resourceId is that of
        // the resolved resource.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    static Context getThemeContext(final Context context, final int themeResId) {
        // Attributes read through the returned context come from themeResId, layered over the
        // context's own theme.
        return new ContextThemeWrapper(context, themeResId);
    }

    /** Icons take the theme's primary text colour. */
    static int getIconColor(final Context themeContext) {
        return resolveColor(themeContext, android.R.attr.textColorPrimary);
    }

    /** The colour with its alpha scaled by the theme's disabledAlpha, e.g. white at 0.5 gives 0x80FFFFFF. */
    static int getInactiveIconColor(final Context themeContext, final int color) {
        // This fallback is used when the theme has no float disabledAlpha.
        float alpha = 0.5f;
        final TypedValue value = new TypedValue();
        if (themeContext.getTheme().resolveAttribute(android.R.attr.disabledAlpha, value, true)
                && value.type == TypedValue.TYPE_FLOAT) {
            alpha = value.getFloat();
        }
        // RGB is kept and only the alpha byte is replaced. For 0xFFFFFFFF with alpha 0.26,
        // round(255 × 0.26) = 66, which gives 0x42FFFFFF.
        return (color & 0x00FFFFFF) | (Math.round(Color.alpha(color) * alpha) << 24);
    }

    /** A colour attribute of the theme, following a colour or colour-list resource; 0 when unset. */
    static int resolveColor(final Context context, final int attr) {
        final TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        // An inline colour is stored directly in data.
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        // Otherwise the attribute names a resource, and the colour-state-list's default colour is
        // taken; a plain colour resource also loads as a state list.
        return ContextCompat.getColorStateList(context, value.resourceId).getDefaultColor();
    }
}
