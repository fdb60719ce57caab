package com.daltetra.dip.server.controllers;

/**
 * The requested object does not exist; sent as HTTP 404.
 */
public class NotFoundException extends RuntimeException {

    /**
     * Serialization version of this exception.
     */
    private static final long serialVersionUID = 1L;

    public NotFoundException(String message) {
        super(message);
    }
}
