package com.daltetra.dip.io;

import java.util.Iterator;
import java.util.Random;

public class PortRangeParams {

    public boolean enabled;
    public int start = 1024;
    public int end = 65535;
    public boolean autoSparkConfig;

    public boolean isValid() {
        // Ports under 1024 are rejected; end must be strictly greater than start, so a range needs
        // at least two ports.
        return start >= 1024 && end > start && end <= 65535;
    }

    protected int newStartingPoint() {
        // Random start in [start, end] inclusive; the +1 lets end itself be picked.
        return new Random().nextInt(end-start + 1) + start;
    }

    /**
     * Creates an iterable on the a range with a new random starting point.
     */
    public Iterable<Integer> getRange() {
        int startingValue = newStartingPoint();
        return getRange(startingValue);
    }

    /**
     * Creates an iterable on the range with a given starting point.
     * So if passed 50 (with a range of 0..100) will iterate from 50, 51, 52..., 100, 0, 1, .. 49
     */
    public Iterable<Integer> getRange(final int startingValue) {
        assert(enabled): "Can't get range iterable because port range disabled";
        assert(isValid()): "Invalid Port range params";
        // The iterator visits every port once, wrapping from end back to start and stopping just
        // before returning to startingValue. The asserts run only when the JVM has assertions
        // enabled.
        return () -> {
            return new Iterator<Integer>() {
                // -1 marks the iterator as not started; it cannot clash with a port because valid
                // ports are at least 1024.
                int nextValue = -1;
                public boolean hasNext() {
                    return nextValue != startingValue;
                }
                public Integer next() {
                    if (nextValue == -1) {
                        nextValue = startingValue;
                    }
                    int ret = nextValue;
                    if (ret == end) {
                        this.nextValue = start;
                    } else {
                        this.nextValue++;
                    }
                    return ret;
                }
            };
        };
    }
}
