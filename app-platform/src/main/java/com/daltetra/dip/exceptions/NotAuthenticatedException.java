/*
 * Security exception for a failed authentication that carries a type string and a JSON payload.
 * The with overloads add properties to the payload and return this, so details can be chained onto
 * a new instance before it is thrown. getPayload returns that same object.
 */
package com.daltetra.dip.exceptions;

import com.google.gson.JsonObject;

public class NotAuthenticatedException extends DKUSecurityException {

    private static final long serialVersionUID = 1L;
    
    /**
     * Set by both constructors and exposed only through getType.
     */
    private final String type; 

    JsonObject o = new JsonObject();

    public NotAuthenticatedException with(String key, String val) {
        // Reusing a key replaces its earlier value in the payload.
        o.addProperty(key, val);
        return this;
    }
    public NotAuthenticatedException with(String key, Number val) {
        o.addProperty(key, val);
        return this;
    }
    public NotAuthenticatedException with(String key, boolean val) {
        o.addProperty(key, val);
        return this;
    }

    public NotAuthenticatedException(String msg, String type) {
        super(msg);
        this.type = type;
    }

	public NotAuthenticatedException(String msg, String type, Throwable cause) {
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
