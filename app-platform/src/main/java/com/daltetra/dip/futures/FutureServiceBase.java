package com.daltetra.dip.futures;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

/**
 * Wraps calls to other services that are "long" by nature, by ensuring they are executed in a thread and giving
 * a call that always returns "quite fast" so that the user experience is not ruined by having to wait for long calls.
 */
public abstract class FutureServiceBase {
    private static final DKULogger logger = DKULogger.getLogger("dku.future");

    @PostConstruct
    public void scheduleClearUnclaimedJobs() {
        // Sweeps finished jobs five minutes after startup, then every six hours measured from the
        // end of each sweep, on a dedicated single thread.
        Executors.newSingleThreadScheduledExecutor().scheduleWithFixedDelay(
                this::clearUnclaimedJobs, 5, 60 * 6, TimeUnit.MINUTES);
    }


    public static final String JOB_ID_NOT_FOUND = "JobID not found";

    /** Regularly called by clients, this returns an update regarding the progress of an existing FutureResponse.
     */
    public synchronized <T> FutureResponse<T> getUpdate(String jobId) throws Exception {
        // An unknown id also covers a job whose final result was already handed out, since the
        // first update seen after death removes the entry.
        if (!runningJobs.containsKey(jobId)) {
            logger.warn(String.format("JobID not found: %s. Running jobs: %s", jobId, JSON.log(runningJobs.keySet())));
            throw ErrorContext.iaef("%s : %s.", JOB_ID_NOT_FOUND, jobId);
        } else {
            FutureThreadBase<?> ft = runningJobs.get(jobId);
            FutureResponse<T> fr = new FutureResponse<T>();
            fr.abortable = ft.abortable();
            if (ft.isAlive()) {
                fr.alive = true;
                fr.hasResult = false;
                fr.jobId = jobId;
                fr.progress = ft.getProgressSnapshot();
                fr.log = ft.getLog();
                fr.startTime = ft.creationTime;
                // finishTime stays 0 until run() finishes, so a live job measures against the
                // current clock; for example created at 1000 and polled at 4000 gives 3000 ms.
                fr.runningTime = (ft.finishTime > 0 ? ft.finishTime : System.currentTimeMillis()) - ft.creationTime;
                fr.fekPort = ft.getUsedFekPort();
            } else {
                fr.alive = false;
                // A dead job is removed on this read, so only one caller ever receives its result
                // or its stored failure; later calls get JOB_ID_NOT_FOUND.
                runningJobs.remove(jobId);

                fr.aborted = ft.aborted;
                fr.log = ft.getLog();
                // An aborted job never rethrows its failure; it is reported with aborted set and
                // whatever getResult returns.
                if (!ft.aborted && ft.storedException != null) {
                    throw ft.storedException;
                } else if (!ft.aborted && ft.storedError != null) {
                    throw ft.storedError;
                } else {
                    fr.hasResult = true;
                    fr.result = (T) ft.getResult();
                }
            }
            return fr;
        }
    }

    /**
     * Read-only view that leaves the job registered, unlike getUpdate; returns null for an unknown
     * id instead of throwing.
     */
    public synchronized <T> FutureResponse<T> getProgress(String jobId) {
        FutureThreadBase<?> ft = runningJobs.get(jobId);
        if (ft == null) return null;

        FutureResponse<T> fr = new FutureResponse<T>();
        fr.alive = ft.isAlive();
        fr.hasResult = !fr.alive;
        fr.jobId = jobId;
        fr.progress = ft.getProgressSnapshot();
        fr.log = ft.getLog();
        fr.payload = ft.getPayload();
        fr.jobDisplayName = fr.payload != null ? fr.payload.displayName : null;
        fr.aborted = ft.aborted;
        fr.abortable = ft.abortable();
        fr.startTime = ft.creationTime;
        fr.runningTime = (ft.finishTime > 0 ? ft.finishTime : System.currentTimeMillis()) - ft.creationTime;
        fr.tenantId = ft.tenantId;
        fr.owner = ft.getOwnerIdentifier();
        fr.fekPort = ft.getUsedFekPort();
        return fr;
    }

    /**
     * Works on a thread that may never have been registered and takes no lock; getPayload must not
     * return null here, unlike in the id-based variant.
     */
    public <T> FutureResponse<T> getProgress(FutureThreadBase<?> ft) {
        FutureResponse<T> fr = new FutureResponse<T>();
        fr.alive = ft.isAlive();
        fr.hasResult = !fr.alive;
        fr.jobId = ft.jobId;
        fr.progress = ft.getProgressSnapshot();
        fr.log = ft.getLog();
        fr.jobDisplayName = ft.getPayload().displayName;
        fr.payload = ft.getPayload();
        fr.aborted = ft.aborted;
        fr.abortable = ft.abortable();
        fr.startTime = ft.creationTime;
        fr.runningTime = (ft.finishTime > 0 ? ft.finishTime : System.currentTimeMillis()) - ft.creationTime;
        fr.tenantId = ft.tenantId;
        fr.owner = ft.getOwnerIdentifier();
        fr.fekPort = ft.getUsedFekPort();
        return fr;
    }

    public static class JobNotFoundException extends IllegalArgumentException {
        private static final long serialVersionUID = 1L;

        public JobNotFoundException(String msg) {
            super(msg);
        }
    }

    /** Try to abort a running future. Throws a JobNotFoundException if the JobID is not registered (anymore)
     */
    public void abort(String jobId) {
        logger.info("Aborting future: " + jobId);

        // Only the lookup is locked so a slow abort does not block every other caller of this
        // service.
        FutureThreadBase<?> ft;
        synchronized (this) {
            ft = runningJobs.get(jobId);
        }

        if (ft == null) {
            logger.warn(String.format("JobID not found: %s. Running jobs: %s", jobId, JSON.log(runningJobs.keySet())));
            throw new JobNotFoundException("JobID not found: " + jobId);
        } else {
            ft.abort();
        }
    }

    /** Try to abort a running future. Throws if the JobID is not registered (anymore).
     * Futures supporting it are given a message naming the user who aborted them.
     */
    public void abort(String jobId, AuthCtx user) {
        logger.info("Aborting future: " + jobId);

        FutureThreadBase<?> ft;
        synchronized (this) {
            ft = runningJobs.get(jobId);
        }

        if (ft == null) {
            logger.warn(String.format("JobID not found: %s. Running jobs: %s", jobId, JSON.log(runningJobs.keySet())));
            throw new IllegalArgumentException("JobID not found: " + jobId);
        } else {
            // Only a thread that also implements FutureThreadWithAbortMessage gets the named
            // message; user must be non-null in that case.
            if (ft instanceof FutureThreadWithAbortMessage) {
                ((FutureThreadWithAbortMessage) ft).abort("Manually aborted by " + user.getIdentifier());
            } else {
                ft.abort();
            }
        }
    }

    /**
     * Register and start the thread, but do not wait for the first response
     *         (the thread is still monitored as part of the "running jobs")
     */
    public <T> void registerAndStartNoWait(final FutureThreadBase<T> ft) {
        final String jobId = ft.jobId;

        // The thread starts before it is registered, so a very fast job can already be dead when
        // first looked up, which getUpdate handles as a finished job.
        ft.start();
        synchronized(this) {
            runningJobs.put(jobId, ft);
        }
    }

    /**
     * Registers and starts the thread asynchronously
     *
     * The future execution subsystem will wait for [waitTimeoutInMs] milliseconds for the thread to finish.
     *  If the thread is finished, then the call will directly return the result
     *  If the thread does not finish within that time, it will be monitored asynchronously, you may do so by
     *    calling waitForFinalResponse(future.jobId) or waitForFinalResponse(future).
     *
     */
    public abstract <T> FutureResponse<T> runFuture(final FutureThreadBase<T> ft, final long waitTimeoutInMs, final TypeToken<? extends FutureResponse<T>> resultClass) throws Exception;

    /** runs fast future locally in its own thread and registers it; don't use for long futures */
    public <T> FutureResponse<T> safeRunFuture(final FutureThreadBase<T> ft, final long waitTimeoutInMs) throws Exception {
        ft.start();

        synchronized(this) {
            runningJobs.put(ft.jobId, ft);
        }
        // Waits up to waitTimeoutInMs, polling every 20 ms; with a timeout of 0 it returns the
        // first snapshot at once.
        return waitForShortFuture(ft.jobId, waitTimeoutInMs);
    }

    /**
     * Runs a thread, and waits for its completion.
     */
    public <T> T runAndWait(final FutureThreadBase<T> ft, final TypeToken<? extends FutureResponse<T>> resultClass) throws Exception {
        // A zero timeout returns right away, then the blocking wait goes through
        // waitForFinalResponse.
        FutureResponse<T> resp = runFuture(ft, 0, resultClass);
        return waitForFinalResponse(resp).result;
    }

    private <T> FutureResponse<T> waitForShortFuture(String jobId, long waitTimeoutInMs) throws Exception {
        long before = System.currentTimeMillis();
        while (true) {
            FutureResponse<T> updated = getUpdate(jobId);
            if (updated.hasResult) {
                return updated;
            } else if (waitTimeoutInMs == 0) {
                return updated;
            } else {
                DKUtils.unsafeSleep(20);
                // The deadline is checked only after a sleep, so the real wait can exceed the
                // timeout by about 20 ms plus one update call.
                if (System.currentTimeMillis() - before > waitTimeoutInMs ) {
                    return updated;
                }
            }
        }
    }

    public synchronized FutureThreadBase<?> getThread(String jobId) {
        return runningJobs.get(jobId);
    }

    public synchronized FutureLiveliness getLiveliness(String jobId) {
        FutureLiveliness res = new FutureLiveliness();
        if (runningJobs.containsKey(jobId)) {
            FutureThreadBase<?> ft = runningJobs.get(jobId);
            res.alive = ft.isAlive();
            res.registered = true;
        } else {
            res.alive = false;
            res.registered = false;
        }
        return res;
    }

    public synchronized Map<String, FutureThreadBase<?>> getThreads(String owner) {
        // Purges stale finished jobs first so the owner view does not list long-dead entries.
        clearUnclaimedJobs();
        Map<String, FutureThreadBase<?>> threads = Maps.newHashMap();
        for (Entry<String, FutureThreadBase<?>> runningJob : runningJobs.entrySet()) {
            if (runningJob.getValue().getOwnerIdentifier().equals(owner)) {
                threads.put(runningJob.getKey(), runningJob.getValue());
            }
        }
        return threads;
    }

    public synchronized Map<String, FutureThreadBase<?>> getAllThreads() {
        clearUnclaimedJobs();
        return Maps.newHashMap(runningJobs);
    }

    private synchronized void clearUnclaimedJobs() {
        Set<String> doneJobs = Sets.newHashSet();
        for (Entry<String, FutureThreadBase<?>> job : runningJobs.entrySet()) {
            if (!job.getValue().isAlive()) {
                Class<?> jobClass = job.getValue().getClass();
                // Climbs to the direct subclass of FutureThreadBase to read its type argument; a
                // class that does not declare that argument as a parameterized type would fail the
                // cast below.
                while (jobClass.getSuperclass() != FutureThreadBase.class && jobClass.getSuperclass() != Object.class) {
                    jobClass = jobClass.getSuperclass();
                }
                ParameterizedType futureThreadType = (ParameterizedType) jobClass.getGenericSuperclass();
                Type futureThreadResultType = futureThreadType.getActualTypeArguments()[0];
                // Futures with a Void result are kept for the same six hours so their owner can still
                // see completion or failure.
                if (futureThreadResultType == Void.class && System.currentTimeMillis() - job.getValue().finishTime > 6*3600 *1000) {
                    doneJobs.add(job.getKey()); //Dead
                } else {
                    long delay = System.currentTimeMillis() - job.getValue().finishTime;
                    // Other finished jobs keep their result for six hours, 6*3600*1000 =
                    // 21,600,000 ms, before being dropped unclaimed.
                    if(delay> 6*3600 *1000) {
                        doneJobs.add(job.getKey());
                    }
                }
            }
        }
        for (String jobId : doneJobs) {
            FutureThreadBase<?> ft = runningJobs.get(jobId);
            // Failures of jobs nobody claimed are logged here so they are not lost when the entry
            // is dropped.
            if (!ft.aborted && ft.storedException != null) {
                logger.info("Future " + ft.jobId + " failed", ft.storedException);
            }
            if (!ft.aborted && ft.storedError != null) {
                logger.info("Future " + ft.jobId + " badly failed", ft.storedError);
            }
            // The result is still requested before removal even though its value is discarded.
            ft.getResult();
            runningJobs.remove(jobId);
        }
    }

    /** waits for a running future (not dead yet) **/
    public <T> FutureResponse<T> waitForFinalResponse(FutureResponse<T> resp) throws Exception {
        if (!resp.hasResult) {
            resp = waitForFinalResponse(resp.jobId);
        }

        return resp;
    }

    /** waits for a running future (not dead yet) **/
    public abstract <T> FutureResponse<T> waitForFinalResponse(final String jobId) throws Exception;

    /** waits for a running future even though it might become zombie - for abort only!! */
    public abstract <T> FutureResponse<T> waitForCompletion(final String jobId) throws Exception;


    public static class FutureLiveliness {
        public boolean alive, registered;
    }

    public static FuturePayload buildFuturePayload(FuturePayload remotePayload) {
        FuturePayload fp = new FuturePayload();
        fp.action = "remote";
        fp.withExtra("remotePayload", remotePayload);
        return fp;
    }

    public List<FutureResponse<?>> buildActiveFuturesList(Map<String, FutureThreadBase<?>> threads) {
        List<FutureResponse<?>> updates = Lists.newArrayList();
        for (Entry<String, FutureThreadBase<?>> running : threads.entrySet()) {
            FutureResponse<Object> progress = getProgress(running.getKey());
            if (progress != null) {
                updates.add(progress);
            }
        }
        // Keeps only live jobs, newest start time first.
        return updates.stream().filter(u -> u.alive).sorted((r1, r2) -> -Long.compare(r1.startTime, r2.startTime)).collect(Collectors.toList());
    }

    /**
     * Every access goes through synchronized methods or blocks on this service, except the warning
     * logs in abort.
     */
    protected Map<String, FutureThreadBase<?>> runningJobs = new HashMap<String, FutureThreadBase<?>>();
}
