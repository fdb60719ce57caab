package com.daltetra.dip.exceptions;

import com.google.gson.JsonObject;

/**
 * To be thrown when an operation on an object is forbidden.
 */
public class ForbiddenObjectException extends DKUSecurityException {
    private static final long serialVersionUID = 1L;
    /**
     * The payload is always an empty object, since nothing here adds to it.
     */
    JsonObject o = new JsonObject();

    public ForbiddenObjectException(String msg) {
        super(msg);
    }

    @Override
    public JsonObject getPayload() {
        return o;
    }
}
