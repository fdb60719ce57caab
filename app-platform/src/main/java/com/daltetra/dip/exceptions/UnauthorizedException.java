/*
 * Security exception for a refused operation, holding a type string and a JSON payload that
 * getPayload returns. Each with overload writes a property and returns this, so several can follow
 * the constructor in one expression.
 */
package com.daltetra.dip.exceptions;

import com.google.gson.JsonObject;

public class UnauthorizedException extends DKUSecurityException {

    private static final long serialVersionUID = 1L;
    
    /**
     * Fixed by whichever constructor ran; getType only reads it.
     */
    private final String type; 

    JsonObject o = new JsonObject();

    public UnauthorizedException with(String key, String val) {
        // Adding an existing key again overwrites the previous value.
        o.addProperty(key, val);
        return this;
    }
    public UnauthorizedException with(String key, Number val) {
        o.addProperty(key, val);
        return this;
    }
    public UnauthorizedException with(String key, boolean val) {
        o.addProperty(key, val);
        return this;
    }

    public UnauthorizedException(String msg, String type) {
        super(msg);
        this.type = type;
    }

	public UnauthorizedException(String msg, String type, Throwable cause) {
        super(msg, cause);
        this.type = type;
    }

    public String getType() {
        return type;
    }

    @Override
    public JsonObject getPayload() {
        return o;
    }
}
