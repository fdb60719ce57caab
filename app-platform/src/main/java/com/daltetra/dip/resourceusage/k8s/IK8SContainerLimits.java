/*
 * Exposes a container's memory request and limit in MB, and its CPU request and limit.
 */
package com.daltetra.dip.resourceusage.k8s;

public interface IK8SContainerLimits {
    int getMemRequestMB();
    int getMemLimitMB();
    
    double getCpuRequest();
    double getCpuLimit();
}
