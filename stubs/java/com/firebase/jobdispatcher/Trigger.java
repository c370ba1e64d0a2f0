// Stand-in for Firebase JobDispatcher's Trigger, which can't be had here.
package com.firebase.jobdispatcher;

/**
 * When a job runs: between windowStart and windowEnd seconds after it is scheduled (and, for a
 * recurring job, after each run).
 */
public class Trigger {

    final int windowStart;
    final int windowEnd;

    private Trigger(int windowStart, int windowEnd) {
        this.windowStart = windowStart;
        this.windowEnd = windowEnd;
    }

    public static Trigger executionWindow(int windowStart, int windowEnd) {
        if (windowStart < 0 || windowEnd < windowStart) {
            throw new IllegalArgumentException("window " + windowStart + ".." + windowEnd);
        }
        return new Trigger(windowStart, windowEnd);
    }
}
