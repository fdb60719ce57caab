/*
 * Keeps the most recent audit events in memory for later display. The EvictingQueue drops the
 * oldest event once BUFFER_LIMIT is reached, so adding a 1001st event removes the first. add and
 * get lock the queue itself. get copies it under the lock, then filters and orders the copy
 * outside it.
 */
package com.daltetra.dip.security.audit;

import com.google.common.base.Predicate;
import com.google.common.collect.EvictingQueue;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Lists;
import com.google.gson.JsonObject;

import org.springframework.stereotype.Service;

@Service
public class AuditTrailBufferService
        implements IAuditTrailBufferService {

    public static final int BUFFER_LIMIT = 1000;

    private EvictingQueue<AuditBufferEvent> fifo = EvictingQueue.create(BUFFER_LIMIT);

    @Override
    public void add(String supertype, JsonObject obj) {
        AuditBufferEvent abe = new AuditBufferEvent();
        abe.superType = supertype;
        // The body is stored by reference, so later changes to that JsonObject show up in the
        // buffer.
        abe.obj = obj;
        synchronized (fifo) {
            fifo.add(abe);
        }
    }

    @Override
    public AuditBuffer get(boolean includeAllCalls) {
        AuditBuffer buf = new AuditBuffer();
        synchronized (fifo) {
            buf.events = Lists.newArrayList(fifo);
        }
        if(!includeAllCalls) {
            buf.events = FluentIterable
                    .from(buf.events)
                    .filter(new Predicate<AuditBufferEvent>() {
                        @Override
                        public boolean apply(AuditBufferEvent event) {
                            // Hides events whose supertype is "allcalls" when includeAllCalls is
                            // false.
                            return !"allcalls".equals(event.superType);
                        }
                    })
                    .toList();
        }
        // Turns oldest-first queue order into newest-first: events added as A, B, C come back as
        // C, B, A.
        buf.events = Lists.reverse(buf.events);
        return buf;
    }
}
