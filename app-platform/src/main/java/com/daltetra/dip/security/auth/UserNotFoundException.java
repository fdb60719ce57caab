package com.daltetra.dip.security.auth;

/**
 * The login does not exist in a user source.
 */
public class UserNotFoundException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * There is only a message constructor, so no cause can be attached.
     */
    public UserNotFoundException(String message) {
        super(message);
    }
}
