/*
 * Unchecked exception carrying only a message, so callers need no throws clause.
 */
package com.daltetra.dip.security.auth;

public class NotLoggedInException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public NotLoggedInException(String message) {
        super(message);
    }

}
