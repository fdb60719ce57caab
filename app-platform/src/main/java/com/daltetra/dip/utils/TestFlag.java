package com.daltetra.dip.utils;

/** Switch for tests (e.g. to skip an initialization); off unless a test activates it */
public class TestFlag {
    /**
     * volatile, so a value set by a test on one thread is seen by other threads.
     */
    private volatile boolean activated;

    public boolean isActivated() {
        return activated;
    }

    public void setActivated(boolean activated) {
        this.activated = activated;
    }
}
