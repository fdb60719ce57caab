package com.daltetra.dip.plugin;

/**
 * Progress reporting as seen by plugin code.
 */
public interface ProgressTracker {
    /** Handle on a pushed progress state: closing it pops the state */
    interface ProgressTrackerState extends AutoCloseable {
        /**
         * Narrows AutoCloseable.close to InterruptedException, so try-with-resources callers need
         * not catch Exception.
         */
        @Override
        void close() throws InterruptedException;
    }
}
