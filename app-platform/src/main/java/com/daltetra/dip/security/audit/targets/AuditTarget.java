/*
 * Base for audit destinations: subclasses set baseSettings and implement handle for each event,
 * and shutdown does nothing unless overridden.
 */
package com.daltetra.dip.security.audit.targets;

import com.daltetra.dip.security.audit.AuditObj;
import com.daltetra.dip.security.audit.model.AuditTrailTargetSettings;

public abstract class AuditTarget {
    /**
     * Left null unless a subclass constructor assigns it, which getSettings then returns.
     */
    protected AuditTrailTargetSettings baseSettings;
    public AuditTrailTargetSettings getSettings() {
        return baseSettings;
    }

    public void shutdown() throws Exception {

    }

    public abstract void handle(AuditObj obj) throws Exception;
}
