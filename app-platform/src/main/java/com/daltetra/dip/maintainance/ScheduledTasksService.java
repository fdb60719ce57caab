package com.daltetra.dip.maintainance;

import com.daltetra.dip.sanitycheck.SanityCheckService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.DkuTransactionService;

import java.util.HashSet;
import java.util.Map;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.SchedulerException;
import org.springframework.stereotype.Service;

/**
 * The backend's maintenance jobs, in the group "maintenance": access-log rotation (nightly; install.ini
 * [logs] turns it off and sets its purge size), cleanup of old performance profiles and the instance
 * sanity check. The first two run under the watchdog.
 */
@Service
public class ScheduledTasksService extends DkuScheduledTasksService {
    private static final Map<String, String> DESCRIPTIONS = Map.of(
            "access-log-rotation", "Rotate, compress and purge the nginx access logs",
            "clean-performance-profiles", "Delete old performance profiles",
            "sanity-check", "Run the instance sanity check");

    @Override
    protected void initScheduledTasks() throws SchedulerException {
        // Quartz cron fields are seconds, minutes, hours, day of month, month and day of week. The
        // three jobs run daily at 00:00, 01:00 and 02:00, an hour apart.
        addCron(AccessLogRotationTask.class, "maintenance", "access-log-rotation", "0 0 0 * * ?");
        addCron(CleanPerformanceProfilesTask.class, "maintenance", "clean-performance-profiles", "0 0 1 * * ?");
        addCron(SanityCheckTask.class, "maintenance", "sanity-check", "0 0 2 * * ?");
    }

    @Override
    protected String describe(String group, String name) {
        // Looks up by name only and ignores group. An unknown name gives null, and a null name
        // throws NullPointerException because Map.of maps reject null keys.
        return DESCRIPTIONS.get(name);
    }

    public static class AccessLogRotationTask extends InterruptAndPrintStackTraceAfterTimeoutTask {
        @Override
        public void executeWithTimeout(JobExecutionContext jec) throws JobExecutionException {
            new AccessLogRotation().execute(jec);
        }
    }

    /**
     * Quartz will not start this job while an earlier run with the same job key is still going.
     * Only this task carries the annotation.
     */
    @DisallowConcurrentExecution
    public static class CleanPerformanceProfilesTask extends InterruptAndPrintStackTraceAfterTimeoutTask {
        @Override
        public void executeWithTimeout(JobExecutionContext jec) throws JobExecutionException {
            new CleanPerformanceProfiles().execute(jec);
        }
    }

    /** Starts the sanity check as a future, owned by the backend; the future writes run/sanity-check.json */
    public static class SanityCheckTask implements Job {
        @Override
        public void execute(JobExecutionContext jec) throws JobExecutionException {
            try {
                // A fresh empty set is passed on each run, so no set is shared between runs.
                SpringUtils.getBean(SanityCheckService.class).run(DkuTransactionService.DSS_SYSTEM, new HashSet<>());
            } catch (Exception e) {
                // Any failure, checked or unchecked, reaches Quartz as a JobExecutionException.
                throw new JobExecutionException(e);
            }
        }
    }
}
