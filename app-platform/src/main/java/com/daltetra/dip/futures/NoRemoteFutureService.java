/*
 * Runs every future on a local thread through safeRunFuture. Both wait methods poll with a growing
 * sleep. waitForFinalResponse polls getUpdate, which unregisters a finished job and rethrows its
 * stored failure. waitForCompletion polls getProgress, which leaves the job registered.
 */
package com.daltetra.dip.futures;

import com.daltetra.dip.utils.DKULogger;
import com.google.gson.reflect.TypeToken;

/**
 * Default implementation of the FutureService, which does
 * not provide "remote" capabilities (all jobs are executed locally)
 */

public class NoRemoteFutureService extends FutureServiceBase{

    public <T> FutureResponse<T> runFuture(FutureThreadBase<T> ft, final long waitTimeoutInMs) throws Exception {
        return safeRunFuture(ft, waitTimeoutInMs);
    }

    @Override
    public <T> FutureResponse<T> runFuture(FutureThreadBase<T> ft, long waitTimeoutInMs, TypeToken<? extends FutureResponse<T>> resultClass) throws Exception {
        return safeRunFuture(ft, waitTimeoutInMs);
    }

    @Override
    public <T> FutureResponse<T> waitForFinalResponse(final String jobId)  throws Exception {
        int delay = 25;
        while (true) {
            Thread.sleep(delay);
            // Sleeps go 25, 50, 75 … ms and stay at 500 from the twentieth round; even a job that
            // is already done waits 25 ms.
            delay = Math.min(delay + 25, 500);
            FutureResponse<T> reponse = getUpdate(jobId);
            if (reponse.isCompleted()) {
                return reponse;
            }
        }
    }

    @Override
    public <T> FutureResponse<T> waitForCompletion(final String jobId) throws Exception {
        int delay = 25;
        while (true) {
            Thread.sleep(delay);
            delay = Math.min(delay + 25, 500);
            FutureResponse<T> reponse = getProgress(jobId);
            if (reponse.isCompleted()) {
                return reponse;
            }
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.future");
}
