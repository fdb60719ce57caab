/*
 * Base Quartz job that runs the subclass's executeWithTimeout on a separate thread while the
 * Quartz thread watches it. The watcher polls every 300 ms. Each time a growing timeout passes, it
 * logs the worker's stack trace, interrupts it, then waits for the next, longer timeout. execute
 * returns only once the worker has ended and then rethrows any JobExecutionException the worker
 * raised. A Quartz interrupt() is passed on to the worker.
 */
package com.daltetra.dip.maintainance;

import com.daltetra.dip.utils.BackOffStrategy;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelibgcp.com.google.api.client.util.BackOff;

import java.io.IOException;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.quartz.InterruptableJob;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.UnableToInterruptJobException;

public abstract class InterruptAndPrintStackTraceAfterTimeoutTask implements Job, InterruptableJob {

    public static final int INITIAL_STACKTRACE_TIMEOUT_MS = 300_000; // 5min
    public static final int MAX_STACKTRACE_TIMEOUT_MS = 7_200_000; // 2h
    /**
     * Built with a 5 min start, a 2 h ceiling and a factor of 2 for successive timeouts.
     */
    private static final BackOffStrategy STACKTRACE_INTERVAL_BACKOFF_STRATEGY = BackOffStrategy.expBackOff(INITIAL_STACKTRACE_TIMEOUT_MS, MAX_STACKTRACE_TIMEOUT_MS, 2d);
    public static final long MONITOR_EVERY_MS = 300L;

    private Thread jobThread;
    private String jobKey;
    /**
     * Nominal milliseconds since the last stack dump, counted in 300 ms sleep steps rather than
     * measured.
     */
    private int elapsedMs;
    private long currentTimeout;

    /**
     * Sum of the completed timeout periods; this is the duration each stack dump reports.
     */
    private long cumulativeElapsedMs;    
    private JobExecutionException jobFailure;

    @Override
    public void execute(JobExecutionContext jec) throws JobExecutionException {
        jobKey = jec.getJobDetail().getKey().toString();
        String parentThreadName = Thread.currentThread().getName();
        jobThread = new Thread(() -> {
            // The worker takes the parent's name plus "-Deferred", so a Quartz thread named X runs
            // the job as X-Deferred.
            Thread.currentThread().setName(parentThreadName + "-Deferred");
            try {
                executeWithTimeout(jec);
            } catch (JobExecutionException e) {
                // Kept for execute, which rethrows it once the thread has ended
                jobFailure = e;
            }
        });
        cumulativeElapsedMs = 0L;
        jobThread.start();
        elapsedMs = 0;
        BackOff backOff = STACKTRACE_INTERVAL_BACKOFF_STRATEGY.build();
        try {
            // The first timeout is taken here, so the first dump comes after 1000 polls of 300 ms
            // = 300,000 ms.
            currentTimeout = backOff.nextBackOffMillis();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        while (jobThread.isAlive()) {
            try {
                Thread.sleep(MONITOR_EVERY_MS);
                elapsedMs += MONITOR_EVERY_MS;
                if (elapsedMs >= currentTimeout) {
                    // Added before printStackTrace so the first dump reports 300000 ms rather than
                    // 0.
                    cumulativeElapsedMs += elapsedMs;
                    elapsedMs = 0;
                    currentTimeout = backOff.nextBackOffMillis();
                    printStackTrace();
                    logger.infoV("Job %s, trying to call interrupt() on the job thread.",
                            jobKey);
                    // interrupt only sets the flag; the job stops only if its code reacts to
                    // interruption, otherwise polling goes on to the next, longer timeout.
                    jobThread.interrupt();
                }
            } catch (InterruptedException | IOException e) {
                throw new RuntimeException(e);
            }
        }
        logger.infoV("Execution of job %s completed.",
                jobKey);
        // Read only after the worker has ended; a thread's termination happens-before isAlive
        // returning false, so its write to jobFailure is visible here.
        if (jobFailure != null) {
            throw jobFailure;
        }
    }

    private void printStackTrace() {
        String stackTrace =
                Arrays.stream(jobThread.getStackTrace())
                        .map(StackTraceElement::toString)
                        .collect(Collectors.joining(System.lineSeparator() + "\tat "));
        logger.errorV("Execution of job %s is taking longer than %s ms. The job thread stacktrace is: %s", jobKey, cumulativeElapsedMs, stackTrace);
    }

    public abstract void executeWithTimeout(JobExecutionContext jec) throws JobExecutionException;


    @Override
    public void interrupt() throws UnableToInterruptJobException {
        logger.errorV("Interrupt was called for job %s. Interrupting underlying thread.", jobKey);
        // Interrupts the worker thread, not the Quartz thread that is polling inside execute.
        jobThread.interrupt();
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.maint.timeout");
}
