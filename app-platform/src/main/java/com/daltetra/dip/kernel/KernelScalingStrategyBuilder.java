/*
 * Always builds a MovingAverageCapacityStrategy keyed by the spec's kernelDescHash, whatever the
 * kernel group types are.
 */
package com.daltetra.dip.kernel;

import com.daltetra.dip.utils.DKULogger;

public class KernelScalingStrategyBuilder<KernelGroupType, KernelDescType extends KernelGroupType> {
    public KernelScalingStrategy buildKernelStrategy(KernelPool.KernelSpec<KernelGroupType, KernelDescType> kernelSpec, DKULogger logger) {
        return new MovingAverageCapacityStrategy(kernelSpec.kernelDescHash, logger);
    }
}
