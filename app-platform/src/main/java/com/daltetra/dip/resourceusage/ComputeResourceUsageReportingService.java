package com.daltetra.dip.resourceusage;

import com.daltetra.dip.resourceusage.k8s.KubernetesClusterUsageStatus;

/* Interface for reporting compute resource usage */
public interface ComputeResourceUsageReportingService {
    
    /* Reports start of a compute resource usage */
    public void reportStart(ComputeResourceUsage usage);
    
    /* Reports an update of a compute resource usage */
    public void reportUpdate(ComputeResourceUsage usage);
    
    /* Reports the completion of a compute resource usage */
    public void reportComplete(ComputeResourceUsage usage);
    
    /* Reports k8s cluster statuses */
    public void reportK8SClusterStatus(KubernetesClusterUsageStatus usage);
}
