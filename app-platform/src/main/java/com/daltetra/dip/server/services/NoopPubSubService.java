/*
 * Pub/sub implementation that does nothing: it refuses every subscription by returning false and
 * drops every published event.
 */
package com.daltetra.dip.server.services;

import com.daltetra.dip.server.notifications.DSSEvent;
import com.daltetra.dip.server.notifications.DSSEventListener;

public class NoopPubSubService implements IPubSubService {

	@Override
	public boolean subscribe(String notificationType, DSSEventListener<? extends DSSEvent> listener) {
		return false;
	}

	@Override
	public void publish(DSSEvent evt) {
	}
}
