/*
 * Contract for turning request and kernel snapshots from one pool tick into a scaling report.
 */
package com.daltetra.dip.kernel;

import java.util.List;

public interface KernelScalingStrategy {
    MovingAverageCapacityStrategy.ScalingReport execute(
        List<KernelPool.RequestSnapshot> requests,
        List<KernelPool.KernelSnapshot> kernels,
        int autoscaleTimeWindow,
        long lastTick,
        long currentTick,
        int retentionTimeSeconds
    );
}
