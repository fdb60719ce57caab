/*
 * Implements the reporting interface with empty methods. Every report call, including k8s cluster
 * status, returns at once and ignores its argument.
 */
package com.daltetra.dip.resourceusage;

import com.daltetra.dip.resourceusage.k8s.KubernetesClusterUsageStatus;

public class NoopComputeResourceUsageReportingService implements ComputeResourceUsageReportingService {
    
    @Override
    public void reportStart(ComputeResourceUsage cru) {}

    @Override
    public void reportUpdate(ComputeResourceUsage cru) {}

    @Override
    public void reportComplete(ComputeResourceUsage cru) {}

    @Override
    public void reportK8SClusterStatus(KubernetesClusterUsageStatus usage) {}

}
