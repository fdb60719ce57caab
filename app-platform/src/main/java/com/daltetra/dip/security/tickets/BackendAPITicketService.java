/*
 * Keeps tickets in memory in a map keyed by secret, guarded by the instance monitor. Creation
 * stores a ticket with a generated id and the current compute resource usage context; lookup
 * refreshes the auth context on each read unless disabled; expiry removes the ticket, publishes a
 * BackendAPITicketExpiredEvent and cascades to its proxied tickets. getSingleTicket yields null,
 * so getAndUseSingleTicket does too.
 */
package com.daltetra.dip.security.tickets;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.resourceusage.CurrentComputeResourceUsageContext;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.DkuPubSubService;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKULogger;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BackendAPITicketService extends AbstractAPITicketService {

    @Autowired
    private DkuPubSubService pubSubService;

    private Map<String, Ticket> tickets = Maps.newHashMap();

    @Override
    public Ticket createTicket(AuthCtx authCtx, String description, Object payload) {
        String secret = SecretKeyGenerator.generate(64);
        return createTicketWithSecret(authCtx, description, payload, secret);
	}


	public ExpirableTicket createExpirableTicketWithKnownSecret(AuthCtx authCtx, String description, Object payload, String secret) {
		return new ExpirableTicket(createTicketWithSecret(authCtx, description, payload, secret));
	}


	private Ticket createTicketWithSecret(AuthCtx authCtx, String description, Object payload, String secret) {
		// The id is the description, an underscore and SecretKeyGenerator.generate(12), e.g.
		// "export_" plus that suffix.
		Ticket ticket = new Ticket().withId(description + "_" + SecretKeyGenerator.generate(12)).withSecret(secret).withUser(authCtx).withDescription(description).withPayload(payload);
        ticket.cruContext = CurrentComputeResourceUsageContext.get();
        logger.infoV("Creating API ticket for %s on behalf of %s id=%s", description, authCtx.getIdentifier(), ticket.getId());

        synchronized (this) {
        	// A secret already present is overwritten, dropping the earlier ticket.
        	tickets.put(secret, ticket);
        }

        return ticket;
	}

    @Override
    public Ticket getSingleTicket() {
        return null;
    }

    @Override
    public Ticket getTicket(String secret) throws IOException, DKUSecurityException {
    	Ticket ticket;

    	synchronized (this) {
    		ticket = tickets.get(secret);
    	}

    	// Refresh runs outside the lock and replaces the stored user, so later via contexts
    	// reflect it; refresh failures propagate as the declared exceptions.
    	if (ticket != null && ticket.refreshableAuthCtx) {
    		ticket.user = ticket.user.refresh();
    	}

        return ticket;
    }

    @Override
	public AuthCtx getTicketUser(String secret) throws IOException, DKUSecurityException {
		Ticket ticket = getTicket(secret);
		return ticket == null ? null : ticket.getViaAuthCtx();
	}

    @Override
    public synchronized void expireTicket(Ticket t) {
    	Ticket removed = tickets.remove(t.getSecret());
    	// A repeated expiry only warns: no event is published and no proxied tickets are expired
    	// again.
    	if (removed == null) {
    		logger.warn("Ticket not listed anymore. Expiring the same ticket several times?");
    	} else {
    		BackendAPITicketExpiredEvent event = new BackendAPITicketExpiredEvent(removed);
    		pubSubService.publish(event);

    		String onBehalf;
    		if (removed.getViaAuthCtx() != null) {
    			onBehalf = removed.getViaAuthCtx().getIdentifier();
    		} else if (removed.getKey() != null){
    			onBehalf = removed.getKey().label;
    		} else {
    			onBehalf = "????";
    		}
            logger.infoV("Destroying API ticket for %s on behalf of %s", removed.getDescription(), onBehalf);

            // Recursion re-enters this synchronized method on the same monitor; proxied tickets
            // cannot record tickets of their own, so the cascade stays one level deep.
            for (Ticket proxy : t.getTicketsObtainedUsingCookies().values()) {
            	expireTicket(proxy);
            }

    	}

    }

    public synchronized List<Ticket> getAllActiveTickets() {
    	// A copy, so callers can iterate while tickets are created or expired.
    	return Lists.newArrayList(tickets.values());
    }

    private static DKULogger logger = DKULogger.getLogger("dip.tickets");

}
