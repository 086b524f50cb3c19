/*
 * Compares two objects while tolerating null on either side.
 */
package com.cydevia.lagudmasiv;

/**
 * Null-safe helpers for comparing objects.
 */
public final class ObjectUtils {

    private ObjectUtils() {
    }

    /**
     * True when both are null, or when a is non-null and a.equals(b).
     */
    public static boolean equal(final Object a, final Object b) {
        // The == covers both-null and the same reference. Otherwise a's equals decides, so
        // equal(null, x) is false for any non-null x.
        return a == b || (a != null && a.equals(b));
    }
}
