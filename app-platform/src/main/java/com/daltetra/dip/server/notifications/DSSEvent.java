package com.daltetra.dip.server.notifications;

/**
 * Events around data science studio.
 *
 * Each event has a name that is used by notification handlers.
 */
public interface DSSEvent {
    /**
     * This name is the key that listeners subscribe under.
     */
    String getName();
    /**
     * Returning false suppresses dispatch trace and slow-dispatch logs for this event.
     */
    default boolean shouldLog() {
        return true;
    }
}
