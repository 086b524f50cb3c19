/*
 * Turns a millisecond count into a clock-style label, truncating to whole seconds.
 */
package com.cydevia.lagudmasiv;

import java.util.Locale;

/**
 * Formats playback times for the player labels.
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * "m:ss" below one hour, "h:mm:ss" from one hour on. Negative times give "0:00".
     */
    public static String format(final int millis) {
        if (millis <= 0) {
            return "0:00";
        }
        // Integer division drops the remainder, so 1999 ms shows as "0:01".
        int totalSeconds = millis / 1000;
        // For example, 3,661,000 ms is 3661 s, which is 1 h, 1 min and 1 s, giving "1:01:01".
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds % 3600) / 60;
        int seconds = totalSeconds % 60;
        if (hours > 0) {
            // Locale.US keeps ASCII digits whatever the device locale is.
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
