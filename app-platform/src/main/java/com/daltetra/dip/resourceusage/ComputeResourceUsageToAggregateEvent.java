/*
 * A backend event named compute-resource-usage-to-aggregate that carries one ComputeResourceUsage
 * in its public cru field; getName always returns NAME.
 */
package com.daltetra.dip.resourceusage;

import com.daltetra.dip.server.notifications.backend.BackendEvent;

public class ComputeResourceUsageToAggregateEvent extends BackendEvent {

    public static final String NAME = "compute-resource-usage-to-aggregate";
    
    public ComputeResourceUsage cru;
    
    public ComputeResourceUsageToAggregateEvent(ComputeResourceUsage cru) {
        this.cru = cru;
    }
    
    @Override
    public String getName() {
        return NAME;
    }

}
