package com.daltetra.dip.server.notifications;

/**
 * Listener for notifications.
 *
 * These listeners must return as soon as possible, and anything lengthy
 * must be run in a future/thread. The notification dispatcher is single-threaded.
 *
 */
public interface DSSEventListener<EventType extends DSSEvent> {
    /**
     * This runs on the single dispatcher thread, so a slow handler delays every later event.
     */
    public void on(EventType event) throws Exception;
}
