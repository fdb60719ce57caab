/*
 * Contract for keeping recent audit events; AuditBuffer wraps the event list that get returns, and
 * each event records its supertype and JSON body.
 */
package com.daltetra.dip.security.audit;

import com.daltetra.j2ts.annotations.UIModel;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public interface IAuditTrailBufferService {
    void add(String supertype, JsonObject obj);
    AuditBuffer get(boolean includeAllCalls);

    static class AuditBufferEvent {
        /**
         * Set when the event object is built, which AuditTrailBufferService does inside add.
         */
        public long timestamp = System.currentTimeMillis();
        public String superType;
        public JsonObject obj;
    }

    static @UIModel class AuditBuffer {
        public List<AuditBufferEvent> events = new ArrayList<AuditBufferEvent>();
    }
}
