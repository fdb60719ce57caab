/*
 * Builds the lookup-and-use methods on the subclass's getTicket and getSingleTicket, and tracks
 * which futures run under each ticket in a map keyed by secret so abortFutureUsingTicket can stop
 * them together. Registration, deregistration and the copy taken before aborting all run while
 * holding the instance monitor.
 */
package com.daltetra.dip.security.tickets;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.futures.FutureThreadBase;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public abstract class AbstractAPITicketService extends APITicketService {

    /**
     * Returns null for an unknown secret; otherwise the new usage may have opened a payload
     * context, so the caller must close it.
     */
    @Override
    public TicketUsage getAndUseTicket(String secret) throws IOException, DKUSecurityException {
        Ticket t = getTicket(secret);
        if (t == null) {
            return null;
        }
        return new TicketUsage(t);
    }

    /**
     * Same lookup, but yields only the via auth context and opens no payload context.
     */
    @Override
    public AuthCtx getTicketAuthCtx(String secret) throws IOException, DKUSecurityException {
        Ticket t = getTicket(secret);
        if (t == null) {
            return null;
        }
        return t.getViaAuthCtx();
    }

    @Override
    public TicketUsage getAndUseSingleTicket() {
        Ticket t = getSingleTicket();
        if (t == null) {
            return null;
        }
        return new TicketUsage(t);
    }

    /**
     * Lists are created on first registration and stay in the map even after all their futures are
     * deregistered.
     */
    private Map<String, List<FutureThreadBase<?>>> futuresUsingTicket = Maps.newHashMap();

    @Override
    public synchronized void registerFutureUsingTicket(Ticket ticket, FutureThreadBase<?> future) {
        List<FutureThreadBase<?>> futuresUsingAlimInstance = futuresUsingTicket.get(ticket.getSecret());
        if (futuresUsingAlimInstance == null) {
            futuresUsingAlimInstance = Lists.newArrayList();
            futuresUsingTicket.put(ticket.getSecret(), futuresUsingAlimInstance);
        }
        // Registering the same future (by equals) twice under one ticket is rejected.
        if (futuresUsingAlimInstance.indexOf(future) >= 0) {
            throw new IllegalArgumentException("The future is already registered as using this API ticket");
        }
        futuresUsingAlimInstance.add(future);
    }

    @Override
    public synchronized void deregisterFutureUsingTicket(Ticket ticket, FutureThreadBase<?> future) {
        List<FutureThreadBase<?>> futuresUsingAlimInstance = futuresUsingTicket.get(ticket.getSecret());
        // Deregistering a future that was never registered, or was already deregistered, throws
        // IllegalArgumentException.
        if (futuresUsingAlimInstance == null) {
            throw new IllegalArgumentException("No future declared an usage of this API ticket");
        }
        if (futuresUsingAlimInstance.indexOf(future) < 0) {
            throw new IllegalArgumentException("The future is not registered as using this API ticket");
        }
        futuresUsingAlimInstance.remove(future);
    }

    @Override
    public void abortFutureUsingTicket(Ticket ticket) {
        List<FutureThreadBase<?>> futuresUsingAlimInstance = null;
        // The list is copied under the lock and aborted outside it, so abort() runs without the
        // monitor held and concurrent register or deregister calls cannot disturb the loop;
        // aborted futures stay registered.
        synchronized (this) {
            if (futuresUsingTicket.containsKey(ticket.getSecret())) {
                futuresUsingAlimInstance = Lists.newArrayList(futuresUsingTicket.get(ticket.getSecret()));
            }
        }
        if (futuresUsingAlimInstance != null) {
            for (FutureThreadBase<?> fut : futuresUsingAlimInstance) {
                fut.abort();
            }
            logger.info("Aborted " + futuresUsingAlimInstance.size() + " futures having reported using ticket " + ticket.getDescription());
        }
    }

    private static DKULogger logger = DKULogger.getLogger("dip.tickets.abstract");
}
