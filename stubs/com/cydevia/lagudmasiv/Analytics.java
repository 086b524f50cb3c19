/*
 * Events stay in one static list; getEvents hands back a copy.
 */
package com.cydevia.lagudmasiv;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the analytics service, which is not rebuilt here. Events are recorded in memory as
 * "category/action/label" and sent nowhere.
 */
public final class Analytics {

    private static final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    private Analytics() {
    }

    public static void trackEvent(String category, String action, String label) {
        events.add(category + "/" + action + "/" + label);
    }

    /** The events recorded so far, oldest first. */
    public static List<String> getEvents() {
        return new ArrayList<>(events);
    }
}
