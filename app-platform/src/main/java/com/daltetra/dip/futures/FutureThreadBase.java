/*
 * Runs one unit of work on its own thread so that FutureServiceBase can register it by jobId, poll
 * it and abort it. Subclasses supply the work through preExecute and execute, along with the
 * payload, result and owner. run() names the thread, times the work, sets up progress and aborter
 * on this thread, and installs an interrupt hook around execute. It stores any failure in
 * storedException or storedError rather than letting it escape, and records finishTime. The
 * service reads these fields when it reports or clears the job.
 */
package com.daltetra.dip.futures;

import com.daltetra.common.audit.AuditContextBase;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.logging.MainLoggingConfigurator;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.SmartLogTail;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.NDC;

/** Represents a (preferably lightweight) thread which can be launched asynchronously and monitored by a FutureServiceBase,
 *  using the "synchronized" methods so that clients can retrieve information in a safe way
 *  (without overcomplicating the ton of locks used to deal with parallelism when dealing with Futures...)
 */

public abstract class FutureThreadBase<T> extends Thread {
    private static DKULogger logger = DKULogger.getLogger("dku.futures");

    public FutureThreadBase(String tenantId, String jobIdPrefix) {
        super();
        this.tenantId = tenantId;
        // A prefix of "export" gives "export_" followed by the generated key; a null prefix gives
        // the key alone.
        this.jobId = (jobIdPrefix == null ? "" : jobIdPrefix + "_") + SecretKeyGenerator.generate(8);
        this.creationTime = System.currentTimeMillis();
    }

    public String tenantId;
    public String jobId;
    public final long creationTime;
    /**
     * Stays 0 until run's finally block ends the work; while it is 0 the service measures running
     * time against the current clock.
     */
    public long finishTime = 0;

    protected FutureProgress progress;
    public FutureAborter aborter;
    public Exception storedException;
    public Error storedError;
    public boolean aborted = false;
    /**
     * Captured by the constructor on the creating thread, so run can give the future the creator's
     * audit context.
     */
    private final AuditContextBase.AuditContextData mainAuditContextData = AuditContextBase.getContextData();

    /**
     * The exception is checked before the error, and the aborted flag is ignored here, unlike in
     * getUpdate.
     */
    public void throwExceptionIfAny() throws Exception {
        if (storedException != null) {
            throw storedException;
        }
        if (storedError != null) {
            throw storedError;
        }
    }

    /**
     * Tells whether this future can be aborted or it should be waited for completion
     */
    public boolean abortable() {
        return true;
    }

    public void abort() {
        if (!abortable()) {
            logger.warn("Cannot abort the future");
            return;
        }

        FuturePayload payload = this.getPayload();
        String displayName = (payload != null ? payload.displayName : "Unnamed future");
        logger.info("Trying to abort " + this + " (" + displayName + ")");
        // The aborter is only assigned inside run, so aborting before start, or a second time,
        // calls no aborter; both cases still set aborted below.
        if(!aborted && aborter != null) {
            aborter.abort();
        } else {
            if(aborter==null) {
               logger.warn("No aborter available, not aborting " + this + " (" +displayName + ")");
            } else {
               logger.warn("Already aborted: " + this + " (" +displayName + ")");
            }
        }
        aborted = true;

    }

    public synchronized boolean isAborted() {
        return aborted;
    }

    public abstract FuturePayload getPayload();
    public String getPayloadForStartDoneMessage() {return null;}
    public abstract double getDangerosity();
    /** result of the future */
    public abstract T getResult();
    public FutureProgressStateSnapshot getProgressSnapshot() {
        return progress != null ? progress.getSnapshot() : null;
    }
    public SmartLogTail getLog() {
        return null;
    }
    public Integer getUsedFekPort() {return null;}
    public abstract void execute() throws Exception;
    public abstract String getOwnerIdentifier();
    public abstract void preExecute();
    public void postRunCleanup() {}

    /* returns name for thread and metrics */
    protected String getNameForThreadNameAndMetrics() {
        String clazzName = getClass().getSimpleName();
        try {
            // getSimpleName is empty for anonymous classes; toString then gives "class
            // a.b.Outer$1", which is cut after the last dot to "Outer$1".
            if (StringUtils.isEmpty(clazzName)) {
                clazzName = getClass().toString();
                int idxOfLastDot = clazzName.lastIndexOf(".");
                if (idxOfLastDot > 0 && idxOfLastDot < clazzName.length() - 1) {
                    clazzName = clazzName.substring(idxOfLastDot + 1);
                } else {
                    // When there is no usable dot, the "class " prefix is stripped instead.
                    clazzName = clazzName.replace("class ", "");
                }
            }
        } catch (Exception e) {
            // Eat all exceptions here
            logger.warn("Failed computing better name for future", e);
        }
        return clazzName;
    }

    @Override
    public void run() {
        String name = getNameForThreadNameAndMetrics();
        // Gives names of the form "FT-<class name>-<jobId>-<thread id>", so the job can be matched
        // to its thread in dumps and logs.
        this.setName("FT-" + name + "-" + jobId + "-" + this.getId());

        String suffix = getPayloadForStartDoneMessage();
        if (suffix == null) {
            suffix = "";
        } else {
            suffix = " (" + suffix + ")";
        }
        // The timer covers preExecute and execute, and is recorded under an overall key and a
        // per-class key.
        try (DSSMetrics.MTimeCtx tctx = DSSMetrics.mtimeCtx("dku.futures.execute.overall", "dku.futures.execute.byClass." + name)) {
            DKULogger.startCurrentCall();
            logger.info("Starting future execution: " + name + suffix);
            // Set on this thread; the finally block deinits only what was assigned, so a failing
            // init leaves nothing to undo.
            progress = FutureProgress.init();
            aborter = FutureAborter.init();
            preExecute();
            // While execute runs, aborter.abort() reaches FutureThreadInterrupt; closing the hook
            // removes it whether execute returns or throws.
            try (FutureAborter.AutoCloseableAbortHook aborterHook = FutureAborter.pushAutoCloseableHook(new FutureThreadInterrupt(this))) {
                if (mainAuditContextData != null) {
                    AuditContextBase.setContextData(mainAuditContextData); // Keep the same audit context data for this future
                }
                execute();
            }
        } catch (Exception e) {
            logger.warn("Future thread failed", e);
            storedException = e;
        } catch (Error e) {
            logger.warn("Future thread failed", e);
            storedError = e;
        } finally {
            finishTime = System.currentTimeMillis();
            logger.info("Completed future execution: " + name + suffix);
            if (progress != null) {
                FutureProgress.deinit();
            }
            if (aborter != null) {
                FutureAborter.deinit();
            }
            DKULogger.endCurrentCall();

            NDC.remove();
            if (DKUApp.getProcessType() == MainLoggingConfigurator.ProcessType.BACKEND) {
                this.postRunCleanup();
            }
        }
    }

    /**
     * Inner (non-static) class, so it can set the enclosing future's aborted flag; a thread that
     * has already ended is left alone.
     */
    private class FutureThreadInterrupt implements Runnable {
        private final Thread thread;

        public FutureThreadInterrupt(Thread thread) {
            this.thread = thread;
        }

        @Override
        public void run() {
            logger.info("Executing default abort hook (interrupt) on " + thread);
            if (thread.isAlive()) {
                aborted = true;
                thread.interrupt(); // Interrupt the thread -> will probably trigger an interruptedException at some point.
                logger.info("Done interrupting the thread");
            } else {
                logger.warn("Thread not alive anymore, not aborting it");
            }
        }
    }
}
