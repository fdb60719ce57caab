/*
 * A backend event that carries a completed compute resource usage, identified by the fixed name
 * compute-resource-usage-complete.
 */
package com.daltetra.dip.resourceusage;

import com.daltetra.dip.server.notifications.backend.BackendEvent;

public class ComputeResourceUsageCompleteEvent extends BackendEvent {

	public final static String NAME = "compute-resource-usage-complete";

	/**
	 * Holds the usage object as passed in, not a copy.
	 */
	public ComputeResourceUsage cru;

	public ComputeResourceUsageCompleteEvent(ComputeResourceUsage cru) {
		this.cru = cru;
	}
	
	@Override
	public String getName() {
		return NAME;
	}

}
