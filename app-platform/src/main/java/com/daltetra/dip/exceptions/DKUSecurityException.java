package com.daltetra.dip.exceptions;

import com.daltetra.dip.coremodel.InfoMessage;
import com.google.gson.JsonObject;

/**
 * Base of authentication and authorization failures (sent as HTTP 403 unless a more specific
 * subclass maps otherwise). It has no message code; subclasses may carry a JSON payload, which
 * is copied into the serialized error.
 */
public class DKUSecurityException extends Exception implements ICodedException {

    private static final long serialVersionUID = 1L;

    /**
     * Unlike the coded exceptions, the message gets no error-context prefix.
     */
    public DKUSecurityException(String message) {
        super(message);
    }

    public DKUSecurityException(String message, Throwable cause) {
        super(message, cause);
    }

    @Override
    public InfoMessage.MessageCode getCode() {
        // Always null, so a security failure never carries a message code of its own.
        return null;
    }

    /** Null unless a subclass gives details */
    @Override
    public JsonObject getPayload() {
        return null;
    }
}
