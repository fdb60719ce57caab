package com.daltetra.dip.security.audit;

import com.google.gson.JsonObject;

/**
 * Buffer service that keeps nothing and always returns an empty buffer.
 */
public class NoopAuditTrailBufferService implements IAuditTrailBufferService {

    @Override
    public void add(String supertype, JsonObject obj) {
    }

    @Override
    public AuditBuffer get(boolean includeAllCalls) {
        return new AuditBuffer();
    }
}
