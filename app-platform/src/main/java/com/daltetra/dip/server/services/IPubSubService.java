package com.daltetra.dip.server.services;

import com.daltetra.dip.server.notifications.DSSEvent;
import com.daltetra.dip.server.notifications.DSSEventListener;

/**
 * Events are routed by the name they report.
 */
public interface IPubSubService {
    /**
     * @return true if subscription was successful, false if already subscribed
     */
    boolean subscribe(String notificationType, DSSEventListener<? extends DSSEvent> listener);
    /**
     * Push a notification to the listeners subscribed to its name.
     */
    void publish(DSSEvent evt);
}
