/*
 * Decides whether a kernel pool should grow, shrink or stay the same size. Each execute call folds
 * one tick's request snapshots into two sliding-window averages, one of queued load and one of
 * active load. It then compares their sum with the capacity of READY and STARTING kernels. The
 * windows, the idle-tick counter and the debug counter persist across calls, so one instance must
 * serve one pool and see its ticks in order.
 */
package com.daltetra.dip.kernel;

import com.codahale.metrics.Reservoir;
import com.codahale.metrics.Snapshot;
import com.codahale.metrics.UniformSnapshot;
import com.daltetra.dip.utils.DKULogger;
import com.google.common.annotations.VisibleForTesting;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.math3.util.Precision;

/** Scaling method based on moving averages of the queued and active requests compared to the sum of capacities of all kernels in the pool */
public class MovingAverageCapacityStrategy implements KernelScalingStrategy {
    /**
     * decision is 1 to add a kernel, -1 to remove one, and 0 to keep the pool as it is.
     */
    public record ScalingReport(int decision, double currentLoad, double currentCapacity, long idleTicks) {}

    @VisibleForTesting
    final SlidingWindowOrderedReservoir queuedMA = new SlidingWindowOrderedReservoir(1);
    @VisibleForTesting
    final SlidingWindowOrderedReservoir activeMA = new SlidingWindowOrderedReservoir(1);
    private static final int LOGGING_FREQUENCY = 30;
    private final String baseLog;
    /**
     * Cycles from 1 to LOGGING_FREQUENCY, so debug messages go out on one execute call in 30.
     */
    private int logDebugCounter = 1;
    private final DKULogger logger;
    /**
     * Number of consecutive execute calls whose request list was empty; any non-empty list resets
     * it to 0.
     */
    private long idleTicks = 0;

    public MovingAverageCapacityStrategy(String kernelDescHash, DKULogger logger) {
        this.logger = logger;
        this.baseLog = "[" + kernelDescHash + "]";
    }

    /**
     * Fraction of the tick interval during which a request was present. For example, lastTick=100,
     * currentTick=110, arrivedAt=104 and completedAt=120 give start 104, end 110, ratio 0.6. A
     * request that arrived after currentTick gives 0.
     */
    @VisibleForTesting
    static double calculateRatio(long lastTick, long currentTick, long arrivedAt, long completedAt) {
        assert (lastTick < currentTick);
        var start = Math.max(lastTick, arrivedAt);
        var end = Math.min(currentTick, completedAt);
        return (double) Math.max(0, end - start) / (currentTick - lastTick);
    }

    /**
     * /!\ BIG ASSUMPTION: The snapshots of `requests` are coherent and include the status at `currentTick` and any status change they underwent between `lastTick` and `currentTick`.
     * Being precise here is not important, since this is anyway stochastic and estimated (because of the moving average)
     */
    private void measureCapacityAndUtilization(List<KernelPool.RequestSnapshot> requests, List<KernelPool.KernelSnapshot> kernels, int autoscaleTimeWindow, long lastTick, long currentTick) {
        // Fractional request counts, weighted by the time each request spent in the interval.
        double nbQueuedRequests = 0, nbActiveRequests = 0;
        for (var request : requests) {
            // A request that is not yet completed is treated as still present at currentTick.
            double ratio = calculateRatio(lastTick, currentTick, request.arrivedAtTime, request.state == KernelPool.RequestState.COMPLETED ? request.completedAtTime : currentTick);

            // Requests in any state other than QUEUED, DISPATCHED or COMPLETED add nothing to
            // either count.
            if (request.state == KernelPool.RequestState.QUEUED) {
                nbQueuedRequests += ratio;
            } else if (request.state == KernelPool.RequestState.DISPATCHED || request.state == KernelPool.RequestState.COMPLETED) {
                nbActiveRequests += ratio;
            }
        }

        //we don't want the ratio to completely disappear otherwise the moving average could miss a few requests
        int queuedUpdate = (int) (nbQueuedRequests > 0 ? Math.max(nbQueuedRequests, 1.0) : nbQueuedRequests);
        int activeUpdate = (int) (nbActiveRequests > 0 ? Math.max(nbActiveRequests, 1.0) : nbActiveRequests);
        // The int casts truncate, so 2.7 counts as 2, while 0.3 is first lifted to 1.
        updateMovingAverages(queuedMA, queuedUpdate, autoscaleTimeWindow);
        updateMovingAverages(activeMA, activeUpdate, autoscaleTimeWindow);

        if (logger.isDebugEnabled() || logger.isTraceEnabled()) {
            log(buildMessage(kernels, nbQueuedRequests, nbActiveRequests));
        }
        if (requests.isEmpty()) {
            idleTicks++;
        } else {
            idleTicks = 0;
        }
    }

    private void log(String message) {
        if (logger.isTraceEnabled()) {
            logger.trace(message);
        } else if (logger.isDebugEnabled() && logDebugCounter % LOGGING_FREQUENCY == 0) {
            logger.debug(message);
        }
    }

    private void incrementDebugCounter() {
        if (logger.isDebugEnabled()) {
            if (logDebugCounter % LOGGING_FREQUENCY == 0) {
                logDebugCounter = 1;
            } else {
                logDebugCounter++;
            }
        }
    }

    private String buildMessage(List<KernelPool.KernelSnapshot> kernels, double queuePerHash, double activePerHash) {
        long totalCapacity = kernels.stream()
                .filter(k -> k.state == KernelPool.KernelState.READY || k.state == KernelPool.KernelState.STARTING)
                .mapToInt(k -> k.maxRequests).sum();
        // The averages are rounded to one decimal, e.g. 3.46 becomes 3.5.
        return baseLog + " queue=" + queuePerHash + " (~" + (Math.round(queuedMA.getSnapshot().getMean() * 10)/(double) 10) + "), active=" + activePerHash + "/" + totalCapacity
                + " (~" + (Math.round(activeMA.getSnapshot().getMean() * 10)/(double) 10) + ")"
                + ", kernels=" + kernels.stream()
                .map(k -> k.state.toString() + "(" + k.nbProcessingRequests +")")
                .collect(Collectors.joining(","));
    }

    @Override
    public synchronized ScalingReport execute(List<KernelPool.RequestSnapshot> requests, List<KernelPool.KernelSnapshot> kernels, int autoscaleTimeWindow, long lastTick, long currentTick, int retentionTimeSeconds) {
        double todoMAValues, activeMAValues;

        measureCapacityAndUtilization(requests, kernels, autoscaleTimeWindow, lastTick, currentTick);
        todoMAValues = queuedMA.getSnapshot().getMean();
        // Only READY and STARTING kernels count toward capacity, each adding its maxRequests.
        long totalCapacity = kernels.stream().filter(k -> k.state == KernelPool.KernelState.READY || k.state == KernelPool.KernelState.STARTING).mapToInt(k -> k.maxRequests).sum();
        activeMAValues = (activeMA.getSnapshot().getMean());
        // The first kernel in the list, whatever its state, stands in for the capacity that one
        // scale-down would remove; if there are no kernels, nothing is removed.
        KernelPool.KernelSnapshot typicalKernel = kernels.stream().findFirst().orElse(null);
        long totalCapacityIfScaledDown = typicalKernel == null ? 0 : Math.max(0, totalCapacity - typicalKernel.maxRequests);
        log(baseLog + " Total moving avg=" + Precision.round(todoMAValues + activeMAValues, 2) +
                ", Total capacity=" + totalCapacity +
                ", Total capacity if scaled down=" + totalCapacityIfScaledDown +
                ", Capacity threshold to scale down=" + Precision.round(totalCapacityIfScaledDown * 0.8, 1));

        // Called after both log calls, so the two messages of one execute share the same counter
        // value.
        incrementDebugCounter();

        int decision;
        // Example: three READY kernels with maxRequests 4 give capacity 12 and 8 after a
        // scale-down, so the threshold is 6.4. A summed average of 13 gives 1, 10 gives 0 and 5
        // gives -1.
        if (todoMAValues + activeMAValues > totalCapacity) {
            decision = 1;
        } else if (todoMAValues + activeMAValues <= totalCapacityIfScaledDown * 0.8) {
            //keep the last instance until the pool has been idle for longer than the retention time
            long nbValidKernels = kernels.stream().filter(k -> k.state == KernelPool.KernelState.READY || k.state == KernelPool.KernelState.STARTING).count();
            // idleTicks is compared with retentionTimeSeconds as-is; once it goes past that value,
            // even the last kernel may be removed.
            boolean forceKeepAtLeastOneInstance = nbValidKernels == 1 && idleTicks <= retentionTimeSeconds;
            if (forceKeepAtLeastOneInstance) {
                log(baseLog + " Keeping last instance instance for " + retentionTimeSeconds + "s");
                decision = 0;
            } else {
                decision = -1;
            }
        } else {
            decision = 0;
        }
        return new ScalingReport(decision, todoMAValues + activeMAValues, totalCapacity, idleTicks);
    }

    @VisibleForTesting
    static void updateMovingAverages(SlidingWindowOrderedReservoir ma, int value, int autoscaleTimeWindow) {
        // Resizing keeps the most recent values, so a change of window takes effect without
        // clearing history.
        if (ma.size() != autoscaleTimeWindow) {
            ma.resize(autoscaleTimeWindow);
        }

        ma.update(value);
    }

    /**
     * Fixed-size circular buffer of longs whose snapshot covers every slot. Slots not yet written
     * stay 0 and pull the mean down until the window fills.
     */
    static class SlidingWindowOrderedReservoir implements Reservoir {
        private long[] measurements;
        private int lastInsertedIndex;

        public SlidingWindowOrderedReservoir(int size) {
            this.measurements = new long[size];
            // Starting at size-1 makes the first update land at index 0.
            this.lastInsertedIndex = size - 1;
        }

        @Override
        public synchronized int size() {
            return measurements.length;
        }

        @Override
        public synchronized void update(long value) {
            //circular insertion right after the last inserted index, overwriting the oldest value
            int insertIndex = (lastInsertedIndex + 1) % measurements.length;
            measurements[insertIndex] = value;
            lastInsertedIndex = insertIndex;
        }

        @Override
        public synchronized Snapshot getSnapshot() {
            return new UniformSnapshot(measurements);
        }

        public synchronized void resize(int size) {
            long[] newMeasurements = new long[size];
            int valuesCount = Math.min(size, measurements.length);
            // Index of the oldest value to keep. For example, with length 5 and lastInsertedIndex
            // 1, shrinking to 3 gives start (5+1-3+1)%5=4, so slots 4, 0 and 1 are copied in that
            // order. Growing to 8 copies all five slots from index 2 and leaves slots 5 to 7 at 0.
            int startIndex = (measurements.length + lastInsertedIndex - valuesCount + 1) % measurements.length;
            for (int i = 0; i < valuesCount; i++) {
                //copy the most recent values in insertion order, so that the last inserted value ends up last
                newMeasurements[i] = measurements[(startIndex + i) % measurements.length];
            }
            measurements = newMeasurements;
            // The next update goes right after the copied values, e.g. at index 5 after growing
            // from 5 to 8.
            lastInsertedIndex = valuesCount - 1;
        }
    }
}
