package com.daltetra.dip.security.tickets;

/**
 * When a ticket's payload implements this, a context is opened for each TicketUsage of the ticket
 * and closed when that usage is closed.
 */
public interface ContextAwareTicketPayload {
	/**
	 * Called once per TicketUsage; the returned closeable may be null.
	 */
	AutoCloseable openTicketContext();
}
