package com.daltetra.dip.server.notifications.backend;

import com.daltetra.dip.reports.IReflectedEventsService;

/**
 * Wraps a reflected event so that it can be published to notification handlers.
 */
public class ReflectedEventEvent extends BackendEvent {
    /**
     * Dispatch checks this name to avoid publishing a failure event about a failing failure
     * handler, which would loop.
     */
    public static final String NAME = "reflected-event";
    public IReflectedEventsService.ReflectedEvent payload;
    public ReflectedEventEvent(IReflectedEventsService.ReflectedEvent payload) {
        this.payload = payload;
    }
    public String getName() {
        return NAME;
    }
}
