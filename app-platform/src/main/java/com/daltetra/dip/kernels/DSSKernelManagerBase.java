/*
 * Keeps a pool of reusable kernels in four collections: startingKernels while they boot,
 * freeKernels when idle, usedKernels while a job holds them, and returnedKernels while they wait
 * to be checked. acquireKernel takes an idle kernel that answers a ping, or starts one on the
 * spot, and moves it to the used list. releaseKernel either destroys it or queues it for
 * PoolReturnerThread, which health-checks it back into the free list. PoolMaintainerThread keeps
 * starting kernels until the free count reaches the configured minimum, and both threads loop
 * until stop is set. The free and used lists are ArrayLists guarded by the manager's monitor, and
 * kills always happen outside that lock.
 */
package com.daltetra.dip.kernels;

import com.codahale.metrics.Gauge;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Manages a pool of kernels.
 */
public abstract class DSSKernelManagerBase<T extends DSSKernelManagerBase.KernelHandle> {

    /**
     * getTargetMinFreeKernels, getPoolStartWait and getPoolCheckInterval drive the maintainer
     * thread, and getMaxFreeKernels caps the returner. canReuseKernels switches between pooling
     * and destroying every released kernel.
     */
    public interface KernelManagerConfig {
        int getTargetMinFreeKernels();
        int getMaxFreeKernels();
        int getPoolCheckInterval();
        int getPoolStartWait();
        boolean canReuseKernels();
    }

    public interface KernelHandle {
        void start() throws Exception;
        String getId();
        /**
         * Marks the kernel for removal: releaseKernel and the returner destroy a sentenced kernel
         * instead of pooling it.
         */
        void sentence();
        /* Kill the kernel */
        void killWithoutMercy() throws IOException, InterruptedException;
         /* Check that the kernel is ready to at least respond to a ping */
        void ping() throws Exception;
        /* Check the kernel health once it has been returned, before putting it back into the pool */
        void checkHealthAtEnd() throws Exception;

        boolean isSentenced();

        /**
         * Called by acquireKernel outside the manager's lock, before the kernel joins the used
         * list.
         */
        void acquire(String jobId, AuthCtx authCtx, String projectKey);
        void release();
    }

    private final DKULogger logger;
    private final String metricsPrefix;
    private final KernelManagerConfig config;

    /**
     * Created without a capacity, so the put in releaseKernel does not wait for space.
     */
    private final LinkedBlockingQueue<T> returnedKernels = new LinkedBlockingQueue<>();
    /**
     * A concurrent map, since it is changed outside the manager's lock; it lets getStarting find a
     * kernel while its start() is still running.
     */
    private final Map<String, T> startingKernels = Maps.newConcurrentMap();
    private final List<T> freeKernels = new ArrayList<>();
    private final List<T> usedKernels = new ArrayList<>();
    private final String processType;

    protected abstract T createKernelHandle(String id);

    protected T getStarting(String id) {
        return startingKernels.get(id);
    }

    public void onStart() {
        // The free gauge reads the list size under the manager lock through getFreeKernelCount;
        // the in-use gauge locks the same way.
        DSSMetrics.registry().register(metricsPrefix + ".pool.freeKernels", new Gauge<Integer>() {
            @Override
            public Integer getValue() {
                return getFreeKernelCount();
            }
        });
        DSSMetrics.registry().register(metricsPrefix + ".pool.inUseKernels", new Gauge<Integer>() {
            @Override
            public Integer getValue() {
                synchronized (DSSKernelManagerBase.this) {
                    return usedKernels.size();
                }
            }
        });

    }
    public DSSKernelManagerBase(DKULogger logger, String metricsPrefix, String processType, KernelManagerConfig config) {
        this.processType = processType;
        this.logger = logger;
        this.metricsPrefix = metricsPrefix;
        this.config = config;
    }

    public int getFreeKernelCount() {
        synchronized (this) {
            return freeKernels.size();
        }
    }

    synchronized T getFreeKernel(String id) {
        // Linear search by id over idle kernels; returns null if none matches.
        return freeKernels.stream().filter(k -> k.getId().equals(id)).findFirst().orElse(null);
    }

    synchronized int getFreeKernelsSize() {
        return freeKernels.size();
    }
    synchronized int getUsedKernelsSize() {
        return usedKernels.size();
    }

    public synchronized T getUsedKernel(String id) {
        return usedKernels.stream().filter(k -> k.getId().equals(id)).findFirst().orElse(null);
    }

    private T newKernel() throws Exception {
        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx(metricsPrefix + ".startKernel")) {
            // The id is processType, a dash, then SecretKeyGenerator.generate(8). For example,
            // type "python-kernel" gives "python-kernel-" followed by that key.
            String id = processType + "-" + SecretKeyGenerator.generate(8);
            logger.info("Starting new " + processType + " " + id);

            T kernel = createKernelHandle(id);

            startingKernels.put(kernel.getId(), kernel);
            try {
                kernel.start();
                logger.info(processType + " " + kernel.getId() + " started and ready to work");
            } catch (Exception e) {
                logger.warn(processType + " failed to start, remove from list");
                throw e;
            } finally {
                // Removed on success and failure alike, so a kernel that fails to start leaves no
                // entry behind; the failure itself propagates to the caller.
                startingKernels.remove(kernel.getId());
            }
            return kernel;
        }
    }

    /** Destroy all free kernels and mark the used ones for removal */
    public void invalidateKernels() {
        DSSMetrics.registry().meter(metricsPrefix + ".globalInvalidations").mark();
        logger.info("Invalidating all " + processType + "s");
        List<T> toKill;
        synchronized (this) {
            // Without reuse, used kernels are destroyed on release anyway, so only the reuse mode
            // needs them sentenced.
            if (config.canReuseKernels()) {
                for (T kernel : usedKernels) {
                    kernel.sentence();
                }
                for (T kernel : returnedKernels) {
                    kernel.sentence();
                }
            }

            // Free kernels are copied out and the list emptied under the lock; the kills happen
            // after the lock is released.
            toKill = Lists.newArrayList(freeKernels);
            freeKernels.clear();
        }

        for (T kernel : toKill) {
            destroyKernel(kernel);
        }
    }

    /** Release a job-specific kernel, put it back into the pool */
    public void releaseKernel(T kernel) {
        DSSMetrics.registry().meter(metricsPrefix + ".releasedKernels").mark();

        logger.info("Release " + processType + " " + kernel.getId());
        synchronized (this) {
            // These asserts only run with assertions enabled; the removal itself happens either
            // way.
            assert(usedKernels.contains(kernel));
            assert(!freeKernels.contains(kernel));
            usedKernels.remove(kernel);
        }

        // Without reuse, every released kernel is killed, and release() is not called first.
        if (!config.canReuseKernels()) {
            logger.info("Not reusing kernels");
            destroyKernel(kernel);
        } else {
            kernel.release();

            if (kernel.isSentenced()) {
                logger.info(processType + " " + kernel.getId() + " has been marked for removal, destroying it");
                destroyKernel(kernel);
            } else {
                try {
                    // Hands the kernel to PoolReturnerThread instead of checking its health on the
                    // caller's thread.
                    returnedKernels.put(kernel);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    logger.info("Failed to return the " + processType, e);
                    destroyKernel(kernel);
                }
            }
        }
    }

    public void releaseAndKillKernel(T kernel) {
        DSSMetrics.registry().meter(metricsPrefix + ".releasedAndKilledKernels").mark();

        // Sentencing makes releaseKernel destroy the kernel in reuse mode; without reuse it is
        // destroyed regardless.
        if (config.canReuseKernels()) {
            kernel.sentence();
        }

        releaseKernel(kernel);
    }

    /**
     * Kills the kernel and logs rather than rethrows any failure, so callers carry on. The asserts
     * require it to be on neither list already.
     */
    private void destroyKernel(T kernel) {
        DSSMetrics.registry().meter(metricsPrefix + ".destroyedKernels").mark();

        synchronized (this) {
            assert(!freeKernels.contains(kernel));
            assert(!usedKernels.contains(kernel));
        }

        try {
            kernel.killWithoutMercy();
        } catch(Exception e) {
            logger.error("Failure while destroying the kernel", e);
        }
        logger.info("Destroyed " + processType + " " + kernel.getId());
    }

    public T acquireKernel(String jobId, AuthCtx authCtx, String projectKey) throws Exception {
        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx(metricsPrefix + ".acquireKernel")) {
            logger.debug("Acquiring a " + processType);
            T kernel = null;
            List<T> toKill = new ArrayList<>();
            synchronized (this) {
                // Takes from the end of the list, so the most recently freed kernel is tried
                // first. Kernels that fail the ping are set aside and killed only after the lock
                // is released.
                while (!freeKernels.isEmpty() && kernel == null) {
                    kernel = freeKernels.remove(freeKernels.size() - 1);
                    try {
                        kernel.ping();
                    } catch(Exception e) {
                        toKill.add(kernel);
                        kernel = null;
                    }
                 }
            }

            for (T k: toKill) {
                logger.warn(processType + " " + k.getId() + " not usable anymore, destroying it");
                destroyKernel(k);
            }

            // When the pool is empty or every kernel failed its ping, a kernel is started
            // synchronously; a start failure propagates to the caller.
            if (kernel == null) {
                logger.info("No working " + processType + " available in pool, starting a new one");
                DSSMetrics.registry().meter(metricsPrefix + ".synchronousKernelCreated").mark();
                try (DSSMetrics.TimeCtx creationTimer = DSSMetrics.timeCtx(metricsPrefix + ".synchronousKernelCreation")) {
                    kernel = newKernel();
                }
            }

            // The kernel joins usedKernels only after acquire returns, so a throwing acquire
            // leaves it on neither list.
            kernel.acquire(jobId, authCtx, projectKey);

            synchronized (this) {
                usedKernels.add(kernel);
                return kernel;
            }
        }
    }

    /**
     * Shared stop flag, checked once per loop iteration by both pool threads.
     */
    AtomicBoolean stop = new AtomicBoolean(false);

    public class PoolMaintainerThread extends Thread {
        @Override
        public void run() {
            // Waits getPoolStartWait once before the first check, then uses getPoolCheckInterval
            // between checks.
            int start = config.getPoolStartWait();
            DKUtils.unsafeSleep(start);
            int checkInterval = config.getPoolCheckInterval();
            logger.info("Starting " + processType + " pool thread");
            while(!stop.get()) {
                int poolSize = config.getTargetMinFreeKernels();

                int currentFreeSize = 0;
                synchronized (DSSKernelManagerBase.this) {
                    currentFreeSize = freeKernels.size();
                }

                // For example, with a target of 3 and 1 free kernel, it logs "( 2 / 3 )", starts
                // one kernel, and loops straight back without sleeping. It sleeps only once the
                // free count reaches 3.
                if (currentFreeSize >= poolSize) {
                    DKUtils.unsafeSleep(checkInterval);
                    continue;
                }

                try {
                    logger.info(String.format("Background thread creating new kernel ( %d / %d )", currentFreeSize + 1, poolSize));
                    DSSMetrics.registry().meter(metricsPrefix + ".backgroundThreadKernelCreated").mark();

                    // Kernels are started outside the lock; only the add to the free list is
                    // locked.
                    T createdKernel = newKernel();

                    synchronized (DSSKernelManagerBase.this) {
                        freeKernels.add(createdKernel);
                    }
                } catch(Throwable t) {
                    // Any failure, including Errors, is logged and followed by a pause of one
                    // check interval before the next attempt.
                    logger.error("Failed to create new kernel", t);
                    DKUtils.unsafeSleep(checkInterval);
                }
            }
        }
    }

    public class PoolReturnerThread extends Thread {
        @Override
        public void run() {
            logger.info("Starting " + processType + " returner thread");
            while(!stop.get()) {
                try {
                    T kernel = returnedKernels.take();
                    try {
                        // The first check skips the health check for kernels already sentenced;
                        // the lock block checks again before the free list is touched.
                        if (kernel.isSentenced()) {
                            throw new Exception("No need to return " + processType + ", it was sentenced");
                        }
                        kernel.checkHealthAtEnd();

                        // Read outside the lock, then compared with the free count under it. For
                        // example, with a max of 2 and 2 kernels free, the returned kernel is
                        // destroyed instead of added.
                        int maxFreeKernels = config.getMaxFreeKernels();
                        synchronized (DSSKernelManagerBase.this) {
                            if (kernel.isSentenced()) {
                                throw new Exception("No need to return " + processType + ", it was sentenced");
                            } else if (freeKernels.size() >= maxFreeKernels) {
                                throw new Exception("Already enough free " + processType + "s " + freeKernels.size() + " >= " + maxFreeKernels + ")");
                            } else {
                                DSSMetrics.registry().meter(metricsPrefix + ".keptReturnedKernels").mark();
                                freeKernels.add(kernel);
                                logger.debugV("%s %s is in good shape, returning it to pool (now free=%d)", processType, kernel.getId(), freeKernels.size());
                            }
                        }
                    } catch(Exception ex) {
                        // Every rejection, whether sentenced, unhealthy or over the cap, ends here
                        // and the kernel is destroyed.
                        DSSMetrics.registry().meter(metricsPrefix + ".unkeptReturnedKernels").mark();
                        logger.info(processType + " " + kernel.getId() + " has ceased to be useful.", ex);

                        destroyKernel(kernel);
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    logger.warn("Failed to get a kernel to return", e);
                }
            }
        }
    }
}
