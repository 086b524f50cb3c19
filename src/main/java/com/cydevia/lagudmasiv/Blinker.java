/*
 * Repeats a task on the main thread every interval milliseconds; the wrapper reposts itself only
 * while running is true, so stop() clears the flag and removes the queued run.
 */
package com.cydevia.lagudmasiv;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task repeatedly on the main thread. The caller starts it by posting runnable on handler
 * and setting running; stop() ends the loop.
 */
public class Blinker {
    final Handler handler = new Handler(Looper.getMainLooper());
    /** Runs the task, then posts itself again after interval while running is set. */
    final Runnable runnable;
    boolean running;
    /**
     * Milliseconds between runs, read at each repost, so a change applies from the next repost.
     */
    long interval = 500L;

    public Blinker(final Runnable task) {
        this.runnable = new Runnable() {
            @Override
            public void run() {
                task.run();
                if (Blinker.this.running) {
                    Blinker.this.handler.postDelayed(this, Blinker.this.interval);
                }
            }
        };
    }

    void stop() {
        this.running = false;
        this.handler.removeCallbacks(this.runnable);
    }
}
