/*
 * Gives out increasing int ids from one shared atomic counter, with no locking needed by callers.
 */
package com.cydevia.lagudmasiv;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out process-wide unique ids, for example PendingIntent request codes.
 */
public final class IdGenerator {

    /**
     * Static, so one sequence is shared by every caller in the process.
     */
    private static final AtomicInteger counter = new AtomicInteger();

    private IdGenerator() {
    }

    /**
     * Thread-safe; the first id is 1, and each call returns the next integer.
     */
    public static int nextId() {
        // After Integer.MAX_VALUE the counter wraps to Integer.MIN_VALUE, so ids repeat only after
        // 2^32 calls.
        return counter.incrementAndGet();
    }
}
