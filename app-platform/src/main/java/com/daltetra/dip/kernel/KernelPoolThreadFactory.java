/*
 * Builds the executors for one kernel pool, naming every thread after the pool's kernel type so
 * each pool's threads can be told apart.
 */
package com.daltetra.dip.kernel;

import com.daltetra.dip.DKUApp;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class KernelPoolThreadFactory {

    private final String kernelType;

    public KernelPoolThreadFactory(String kernelType) {
        this.kernelType = kernelType;
    }

    /**
     * Single-thread scheduler, so maintenance tasks for this pool run one at a time.
     */
    public ScheduledExecutorService buildMaintenanceThreadPool() {
        return Executors.newSingleThreadScheduledExecutor(
            new ThreadFactoryBuilder()
                .setNameFormat("kernel-pool-" + kernelType + "-maintainer")
                .build()
        );
    }

    public ExecutorService buildDispatcherThreadPool() {
        return Executors.newSingleThreadExecutor(new ThreadFactoryBuilder()
            .setNameFormat("kernel-pool-" + kernelType + "-dispatcher").build());
    }

    /**
     * Thread count comes from the parameter
     * "dku.kernelpool.<kernelType>.completionHandlerThreads", defaulting to 2; %d numbers the
     * threads, e.g. "kernel-pool-python-completion-handler-0" for kernel type "python".
     */
    public ExecutorService buildRequestCompletionHandlerThreadPool() {
        return Executors.newFixedThreadPool(
            DKUApp.getParams().getIntParam("dku.kernelpool." + kernelType + ".completionHandlerThreads", 2),
            new ThreadFactoryBuilder().setNameFormat("kernel-pool-" + kernelType + "-completion-handler-%d").build()
        );
    }
}
