/*
 * Backend event carrying a ticket just removed from the store, published by
 * BackendAPITicketService.expireTicket under the name in NAME.
 */
package com.daltetra.dip.security.tickets;

import com.daltetra.dip.server.notifications.backend.BackendEvent;

@SuppressWarnings("serial")
public class BackendAPITicketExpiredEvent  extends BackendEvent {
	public static final String NAME = "backend-api-ticket-expired";

	private final APITicketService.Ticket ticket;

	public BackendAPITicketExpiredEvent(APITicketService.Ticket ticket) {
		this.ticket = ticket;
	}

	public APITicketService.Ticket getTicket() {
		return ticket;
	}

	@Override
	public String getName() {
		return NAME;
	}

}
