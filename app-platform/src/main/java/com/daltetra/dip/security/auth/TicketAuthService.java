/*
 * Authenticates requests by the ticket in the X-DKU-APITicket header and delegates the lookup to
 * APITicketService. The plain getters may return null when no ticket matches. The Mand variants
 * and failIfNoTicket turn that null into SecurityException, adding a reload hint when
 * X-DKU-CallOrigin is notebook.
 */
package com.daltetra.dip.security.auth;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.tickets.APITicketService;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TicketAuthService {

    public static final String INVALID_TICKET_MESSAGE = "Ticket not given or unrecognized";

    @Autowired
    private APITicketService apiTicketService;

    public APITicketService.TicketUsage getAndUseTicket(final HttpServletRequest req) throws IOException, DKUSecurityException {
        // A missing header passes null to APITicketService, which decides how that is handled.
        return apiTicketService.getAndUseTicket(req.getHeader("X-DKU-APITicket"));
    }

    public AuthCtx getTicketAuthCtx(final HttpServletRequest req) throws IOException, DKUSecurityException {
        return apiTicketService.getTicketAuthCtx(req.getHeader("X-DKU-APITicket"));
    }

    /**
     * Returns an open TicketUsage that the caller must close, as failIfNoTicket does with its own.
     */
    public APITicketService.TicketUsage getAndUseMandTicket(final HttpServletRequest req) throws IOException, DKUSecurityException {
        APITicketService.TicketUsage t = getAndUseTicket(req);
        if(t == null) {
            final String origin = req.getHeader("X-DKU-CallOrigin");
            // Only the exact, case-sensitive value "notebook" adds the reload hint; any other or
            // missing origin gets the bare message.
            if(StringUtils.isNotBlank(origin) && origin.equals("notebook")) {
                throw new SecurityException(INVALID_TICKET_MESSAGE + ". Force reload the notebook.");
            } else {
                throw new SecurityException(INVALID_TICKET_MESSAGE);
            }
        } else {
            return t;
        }
    }

    /**
     * Same null check and messages as getAndUseMandTicket, but it yields the ticket's AuthCtx
     * instead of a TicketUsage.
     */
    public AuthCtx getMandTicketAuthCtx(final HttpServletRequest req) throws IOException, DKUSecurityException {
        AuthCtx t = getTicketAuthCtx(req);
        if(t == null) {
            final String origin = req.getHeader("X-DKU-CallOrigin");
            if(StringUtils.isNotBlank(origin) && origin.equals("notebook")) {
                throw new SecurityException(INVALID_TICKET_MESSAGE + ". Force reload the notebook.");
            } else {
                throw new SecurityException(INVALID_TICKET_MESSAGE);
            }
        } else {
            return t;
        }
    }

    /**
     * Checks only that a ticket is present, with its own "not allowed" messages rather than
     * INVALID_TICKET_MESSAGE.
     */
    public void failIfNoTicket(final HttpServletRequest req) throws Exception {
        APITicketService.TicketUsage ticket = getAndUseTicket(req);
        if (ticket == null) {
            final String origin = req.getHeader("X-DKU-CallOrigin");
            if(StringUtils.isNotBlank(origin) && origin.equals("notebook")) {
                throw new SecurityException("You are not allowed to call this API. Force reload the notebook.");
            } else {
                throw new SecurityException("You are not allowed to call this API");
            }
        } else {
            // The usage is closed at once, since this method needs nothing from the ticket beyond
            // its presence.
            ticket.close();
        }
    }
}
