/*
 * Holds at most one ticket, set through setTicket and dropped by clearTicket or close. Lookups
 * compare the given secret against it and throw IllegalArgumentException when none is held;
 * createTicket ignores its arguments and returns the current ticket, and expiry does nothing, so
 * closing an ExpirableTicket leaves the ticket in place.
 */
package com.daltetra.dip.security.tickets;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;

import java.io.Closeable;

public class SingleTicketService extends AbstractAPITicketService implements Closeable {

    private Ticket ticket;

    @Override
    public Ticket createTicket(AuthCtx authCtx, String description, Object payload) {
    	return ticket;
    }

    @Override
    public Ticket getTicket(String secret) {
        Ticket t = getSingleTicket();
        // Unlike BackendAPITicketService, the user is returned without a refresh.
        if (t.getSecret().equals(secret)) {
            return t;
        } else {
            return null;
        }
    }

    @Override
    public Ticket getSingleTicket() {
        if (ticket == null) {
            throw new IllegalArgumentException("No API ticket available, or service has been decommissioned");
        }
        return ticket;
    }

    @Override
	public AuthCtx getTicketUser(String secret) {
		Ticket ticket = getSingleTicket();
		if (ticket.getSecret().equals(secret)) {
			return ticket.getViaAuthCtx();
		}
		return null;
	}

    @Override
	public void expireTicket(Ticket t) {
    	//noop
	}

    @Override
    public void close() {
        ticket = null;
    }

    protected final void setTicket(AuthCtx authContext, String ticketSecret, String description) {
        ticket = new Ticket().withSecret(ticketSecret).withDescription(description).withUser(authContext);
    }

    public void setTicket(AuthCtx authContext, String ticketSecret) {
        logger.traceV("Setting single API ticket in auth context: %s", authContext.getIdentifier());
        // Tickets set this way carry description "remoteFuture", so their via marker is
        // "ticket:remoteFuture".
        setTicket(authContext, ticketSecret, "remoteFuture");
    }

    public void clearTicket() {
        logger.trace("Clearing single API ticket");
        // Clearing twice is tolerated and only logged.
        if (ticket == null) {
            logger.info("Ticket has already been cleared, or was never set.");
        } else {
            ticket = null;
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dip.tickets.single");

}
