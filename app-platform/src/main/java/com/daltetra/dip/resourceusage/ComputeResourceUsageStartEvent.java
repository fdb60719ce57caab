/*
 * A backend event named compute-resource-usage-start that carries one ComputeResourceUsage in its
 * public cru field; getName always returns NAME.
 */
package com.daltetra.dip.resourceusage;

import com.daltetra.dip.server.notifications.backend.BackendEvent;

public class ComputeResourceUsageStartEvent extends BackendEvent {

    public static final String NAME = "compute-resource-usage-start";
    
    public ComputeResourceUsage cru;
    
    public ComputeResourceUsageStartEvent(ComputeResourceUsage cru) {
        this.cru = cru;
    }
    
    @Override
    public String getName() {
        return NAME;
    }

}
