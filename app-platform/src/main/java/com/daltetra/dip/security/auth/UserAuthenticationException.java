package com.daltetra.dip.security.auth;

/**
 * The credentials of a user were rejected by an authenticator.
 */
public class UserAuthenticationException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * This is a checked exception, so every caller of a method that declares it must catch or
     * rethrow it.
     */
    public UserAuthenticationException(String message) {
        super(message);
    }

    public UserAuthenticationException(String message, Throwable cause) {
        super(message, cause);
    }
}
