package com.daltetra.dip.utils;

import com.daltetra.dss.shadelibgcp.com.google.api.client.util.BackOff;

/**
 * Immutable description of a back-off; build() gives a fresh BackOff each time.
 */
public class BackOffStrategy {
    private final long initialMs;
    private final long maxMs;
    private final double multiplier;

    private BackOffStrategy(long initialMs, long maxMs, double multiplier) {
        this.initialMs = initialMs;
        this.maxMs = maxMs;
        this.multiplier = multiplier;
    }

    /**
     * Exponential back-off without jitter and without end: initialMs, then each interval multiplied by
     * multiplier, capped at maxMs (for example 5, 10, 20, 40, 80, 120, 120... minutes).
     */
    public static BackOffStrategy expBackOff(int initialMs, int maxMs, double multiplier) {
        // multiplier >= 1 keeps the delays non-decreasing. An initialMs of 0 yields 0 forever,
        // since 0 * multiplier stays 0.
        if (initialMs < 0 || maxMs < initialMs || multiplier < 1) {
            throw new IllegalArgumentException("Invalid back-off: initial=" + initialMs + " max=" + maxMs + " multiplier=" + multiplier);
        }
        return new BackOffStrategy(initialMs, maxMs, multiplier);
    }

    public BackOff build() {
        return new BackOff() {
            // Each built BackOff has its own state. The methods are synchronized, so one instance
            // can be shared across threads.
            private long next = initialMs;

            @Override
            public synchronized void reset() {
                next = initialMs;
            }

            @Override
            public synchronized long nextBackOffMillis() {
                long ret = next;
                // Never returns STOP. With initial 1000, multiplier 2.0 and max 5000 the delays
                // are 1000, 2000, 4000, 5000, 5000 and so on.
                next = (long) Math.min((double) maxMs, next * multiplier);
                return ret;
            }
        };
    }
}
