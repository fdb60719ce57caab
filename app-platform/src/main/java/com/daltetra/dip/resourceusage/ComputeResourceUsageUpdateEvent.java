/*
 * A backend event named compute-resource-usage-update that carries one ComputeResourceUsage in its
 * public cru field; getName always returns NAME.
 */
package com.daltetra.dip.resourceusage;

import com.daltetra.dip.server.notifications.backend.BackendEvent;

public class ComputeResourceUsageUpdateEvent extends BackendEvent {

    public static final String NAME = "compute-resource-usage-update";
    
    public ComputeResourceUsage cru;
    
    public ComputeResourceUsageUpdateEvent(ComputeResourceUsage cru) {
        this.cru = cru;
    }
    
    @Override
    public String getName() {
        return NAME;
    }

}
