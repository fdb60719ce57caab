/*
 * Single-ticket service whose ticket is set once in the constructor: the two-argument setTicket
 * throws and clearTicket does nothing, so only the inherited close() removes it.
 */
package com.daltetra.dip.security.tickets;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;

public class FixedTicketService extends SingleTicketService {

    public FixedTicketService(AuthCtx authContext, String ticketSecret, String ticketDescription) {
        logger.infoV("Creating service for fixed API ticket in auth context: %s", authContext.getIdentifier());
        // Goes through the protected final three-argument setter, which the throwing override
        // cannot intercept.
        super.setTicket(authContext, ticketSecret, ticketDescription);
    }

    @Override
    public void setTicket(AuthCtx authContext, String ticketSecret) {
        throw new UnsupportedOperationException("This service does not support setting a new API ticket");
    }

    @Override
    public void clearTicket() {
        // ignore call in a fixed ticket service
    }

    private static final DKULogger logger = DKULogger.getLogger("dip.tickets.fixed");

}
