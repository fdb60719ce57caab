/*
 * Defines the ticket service contract and the types it hands around. A Ticket holds a secret, the
 * issuing auth context, an optional payload and bookkeeping such as creation time and the tickets
 * proxied through it. A TicketUsage is what callers get when they use a ticket: a per-use copy of
 * the auth context plus, for context-aware payloads, an open context that must be closed.
 * ExpirableTicket ties a ticket to its service, so closing it expires the ticket.
 */
package com.daltetra.dip.security.tickets;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.futures.FutureThreadBase;
import com.daltetra.dip.resourceusage.ComputeResourceUsageContext;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.auth.AuthCtxUsage;
import com.daltetra.dip.security.model.PublicAPIKey;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Creates, looks up and expires API tickets. An API ticket wraps an authentication context
 * (and an optional payload) under a secret, and tracks the futures that use it.
 */
public abstract class APITicketService {
    /**
     * Inner class bound to the service that created it, so it fits try-with-resources: closing it
     * calls that service's expireTicket on the wrapped ticket.
     */
    public class ExpirableTicket implements java.lang.AutoCloseable{

    	private final Ticket t;

		public ExpirableTicket(Ticket t) {
			this.t = t;
		}

    	public String getSecret() {
    		return t.getSecret();
    	}

		@Override
		public void close() {
			 APITicketService.this.expireTicket(t);
		}
    }

    /**
     * The caller owns the returned wrapper and expires the ticket by closing it.
     */
    public ExpirableTicket createExpiringTicket(AuthCtx authCtx, String description, Object payload){
    	return new ExpirableTicket(createTicket(authCtx, description, payload));
    }

    public abstract Ticket createTicket(AuthCtx authCtx, String description, Object payload);
    public abstract Ticket getTicket(String secret) throws IOException, DKUSecurityException;
    public abstract Ticket getSingleTicket();
	public abstract AuthCtx getTicketAuthCtx(String secret) throws IOException, DKUSecurityException;
    public abstract TicketUsage getAndUseTicket(String secret) throws IOException, DKUSecurityException;
    public abstract TicketUsage getAndUseSingleTicket();
    public abstract AuthCtx getTicketUser(String secret) throws IOException, DKUSecurityException;
    public abstract void expireTicket(Ticket t);

    public abstract void registerFutureUsingTicket(Ticket ticket, FutureThreadBase<?> future);
    public abstract void deregisterFutureUsingTicket(Ticket ticket, FutureThreadBase<?> future);
    public abstract void abortFutureUsingTicket(Ticket ticket);

    public static enum LocalFolderAwareWorkloadType {
    	WEBAPP,
    	AGENT,
    	AGENT_TOOL
    }

    /**
     * Plain holder with public fields; the no-argument constructor leaves type, projectKey and
     * workloadId null.
     */
    public static class LocalFolderAwareWorkload {
    	public LocalFolderAwareWorkloadType type;
    	public String projectKey;
    	public String workloadId;
    	public LocalFolderAwareWorkload() {}
    	public LocalFolderAwareWorkload(LocalFolderAwareWorkloadType type, String projectKey, String workloadId) {
    		this.type = type;
    		this.projectKey = projectKey;
    		this.workloadId = workloadId;
    	}
    }

    public static class Ticket {
        public String secret;
        public String description;
        /**
         * Protected so same-package services can replace it, as BackendAPITicketService does on
         * refresh; other readers go through getOriginalUser or getViaAuthCtx.
         */
        protected AuthCtx user;
        public boolean refreshableAuthCtx = true; // used to disable refresh of the ticket's auth context
        public PublicAPIKey key;
        public long creationTime;
        public String id;

        public LocalFolderAwareWorkload localFolderAwareWorkload;
        public Object payload;

        public Map<String,String> metadata = new HashMap<String, String>();

        public ComputeResourceUsageContext cruContext;

        public Ticket() {
        	creationTime = System.currentTimeMillis();
        }

        public String getSecret() {
            return secret;
        }

        public String getDescription() {
            return description;
        }

        public AuthCtx getOriginalUser() {
            return user;
        }

        public PublicAPIKey getKey() {
        	return key;
        }

        public Object getPayload() {
        	return payload;
        }

        public String getId() {
        	return id;
        }

        /**
         * Each with* method mutates this ticket and returns it, so tickets are built by chaining
         * calls after new Ticket().
         */
        public Ticket withSecret(String secret) {
            this.secret = secret;
            return this;
        }

        public Ticket withDescription(String description) {
            this.description = description;
            return this;
        }

        public Ticket withUser(AuthCtx user) {
            this.user = user;
            return this;
        }

        public Ticket withKey(PublicAPIKey key) {
            this.key = key;
            return this;
        }

        public Ticket withPayload(Object payload) {
            this.payload = payload;
            return this;
        }

        public Ticket withId(String id) {
            this.id = id;
            return this;
        }

        public Ticket withRefreshableAuthCtx(boolean refreshableAuthCtx) {
			this.refreshableAuthCtx = refreshableAuthCtx;
			return this;
		}

        /**
         * Deep-copies the user before adding the via marker, so the stored auth context stays
         * unchanged; description "export" gives via "ticket:export". Requires the user to be set.
         */
        public AuthCtx getViaAuthCtx() {
        	AuthCtx via = getOriginalUser().deepCopy();
        	via.addVia("ticket:" + getDescription());
        	return via;
        }

        /*
        Each ticket keep a map of all the cookies authcontexts that already obtained a proxied ticket,
        this also acts as a marker to ensure that we can't go through more than a single forwarding step
        */

        private boolean isProxied;
        public Map<AuthCtx, Ticket> obtainedUsingCookies = Maps.newHashMap();

        /**
         * Example: recording proxied ticket B on ticket A marks B as proxied, so a later
         * B.withTicketObtainedUsingCookies throws while A can still record more; an equal cookie
         * context replaces the earlier entry.
         */
        public Ticket withTicketObtainedUsingCookies(AuthCtx cookieAuthCtx, Ticket proxiedTicket) throws DKUSecurityException {
        	if (isProxied) {
        		throw new DKUSecurityException("Cannot chain ticket proxying");
        	}
        	obtainedUsingCookies.put(cookieAuthCtx, proxiedTicket);
        	proxiedTicket.isProxied = true;
        	return this;
        }

        /**
         * Returns the live map, which BackendAPITicketService.expireTicket walks to expire every
         * proxied ticket along with this one.
         */
        public Map<AuthCtx, Ticket> getTicketsObtainedUsingCookies() {
			return obtainedUsingCookies;
		}
    }

    public static class TicketUsage implements AuthCtxUsage {

    	private final Ticket ticket;
    	private final AutoCloseable ctx;
    	private final AuthCtx authCtx;

		/**
		 * Opens a payload context only for a ContextAwareTicketPayload, and builds a fresh via
		 * auth context for this usage.
		 */
		protected TicketUsage(Ticket ticket) {
			this.ticket = ticket;
			if (ticket.getPayload() != null && ticket.getPayload() instanceof ContextAwareTicketPayload) {
	    		ContextAwareTicketPayload payloadWithContext = (ContextAwareTicketPayload) ticket.getPayload();
	    		ctx = payloadWithContext.openTicketContext();
	    	} else {
	    		ctx = null;
	    	}
			this.authCtx = ticket.getViaAuthCtx();
		}

		/**
		 * Shares the base's ticket and open context but swaps the auth context, so closing either
		 * usage closes the same context.
		 */
		public TicketUsage(TicketUsage base, AuthCtx authCtx) {
			this.ticket = base.ticket;
			this.ctx = base.ctx;
			this.authCtx = authCtx;
		}

		@Override
		public void close() throws Exception {
	    	if (ctx != null) {
	    		ctx.close();
	    	}
		}

		public Ticket getTicket() {
			return ticket;
		}

		@Override
		public AuthCtx getAuthCtx() {
			return authCtx;
		}

		@Override
		public Object getPayload() {
			return ticket;
		}
     }

}
