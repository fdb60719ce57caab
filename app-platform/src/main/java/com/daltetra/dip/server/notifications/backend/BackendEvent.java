/*
 * Abstract base shared by backend events; it adds nothing to DSSEvent.
 */
package com.daltetra.dip.server.notifications.backend;

import com.daltetra.dip.server.notifications.DSSEvent;

public abstract class BackendEvent implements DSSEvent {

}
