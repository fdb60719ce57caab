/*
 * Base for a service that owns a Quartz scheduler, schedules cron jobs supplied by a subclass, and
 * reports their state and recent activity. init starts the scheduler and attaches a listener that
 * records job starts, vetoes and results in a bounded in-memory log. It then calls
 * initScheduledTasks, where subclasses call addCron. getSchedulerState combines the scheduler's
 * job keys and triggers, the subclass's describe text and a copy of the log. fireNow runs a job
 * outside its schedule, and jobs implementing UnloggedJob stay out of the log.
 */
package com.daltetra.dip.maintainance;

import com.daltetra.dip.FeatureFlags;
import com.daltetra.dip.utils.DKUDateUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.common.collect.EvictingQueue;
import com.google.common.collect.Queues;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Queue;

import javax.annotation.Nullable;
import javax.annotation.PostConstruct;

import org.apache.commons.lang3.ClassUtils;
import org.quartz.CronScheduleBuilder;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;
import org.quartz.JobListener;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.impl.matchers.GroupMatcher;

/**
 * Base class for a Spring Quartz bean able to show the list of jobs it schedules
 *
 */
public abstract class DkuScheduledTasksService {

    /**
     * One line of the activity log; the timestamp is taken when the entry is built, which is when
     * the listener callback runs.
     */
    public static class LogEntry {
        LogEntry(JobDetail detail) {
            this.jobGroup = detail.getKey().getGroup();
            this.jobName = detail.getKey().getName();
        }
        String timestamp = DKUDateUtils.isoFormatLocalNow();
        String jobGroup;
        String jobName;
        String description;
    }
    
    /**
     * Holds the 30 most recent entries and drops the oldest on overflow; the synchronized wrapper
     * matters because listener callbacks run on Quartz worker threads while getSchedulerState
     * reads from others.
     */
    private Queue<LogEntry> logEntries = Queues.synchronizedQueue(EvictingQueue.<LogEntry>create(30));
    
    /**
     * Set only by init, and stays null when LEAN_BOOT is enabled.
     */
    Scheduler scheduler;
    
    private class JobLogger implements JobListener {

        @Override
        public String getName() {
            return "job logger";
        }

        @Override
        public void jobToBeExecuted(JobExecutionContext context) {
            JobDetail jd = context.getJobDetail();
            // Jobs whose class implements UnloggedJob get no entry from any of the three
            // callbacks.
            if (ClassUtils.isAssignable(jd.getJobClass(), UnloggedJob.class)) {
                return;
            }
            LogEntry le = new LogEntry(jd);
            le.description = "Job about to start";
            logEntries.add(le);
        }

        @Override
        public void jobExecutionVetoed(JobExecutionContext context) {
            JobDetail jd = context.getJobDetail();
            if (ClassUtils.isAssignable(jd.getJobClass(), UnloggedJob.class)) {
                return;
            }
            LogEntry le = new LogEntry(jd);
            le.description = "Job start vetoed";
            logEntries.add(le);
        }

        @Override
        public void jobWasExecuted(JobExecutionContext context, JobExecutionException jobException) {
            JobDetail jd = context.getJobDetail();
            if (ClassUtils.isAssignable(jd.getJobClass(), UnloggedJob.class)) {
                return;
            }
            LogEntry le = new LogEntry(jd);
            if (jobException == null) {
                // The run time comes from Quartz, e.g. "Job executed (t=1250ms)"; a failure
                // records the exception's message chain instead.
                le.description = "Job executed (t="+context.getJobRunTime()+"ms)";                
            } else {
                le.description = "Job failed: " + ExceptionUtils.getMessageWithCauses(jobException);
            }
            
            logEntries.add(le);
        }
        
    }
    
    public static class ScheduledTask {
        public String jobGroup;
        public String jobName;
        public String description;
        public boolean logged; // whether the job execution is logged
        @Nullable public String lastFire;
        @Nullable public String nextFire;
    }
    
    @UIModel
    public static class SchedulerState {
        List<ScheduledTask> tasks = new ArrayList<>();
        Collection<LogEntry> log;
    }
    
    protected abstract String describe(String group, String name);
    
    public void fireNow(String jobGroup, String jobName) throws SchedulerException {
        // JobKey takes the name first and the group second, the reverse of this method's
        // parameters.
        JobKey jobKey = new JobKey(jobName, jobGroup);
        scheduler.triggerJob(jobKey);
    }
    
    public SchedulerState getSchedulerState() throws SchedulerException {
        SchedulerState ret = new SchedulerState();
        for (JobKey jobKey : scheduler.getJobKeys(GroupMatcher.anyJobGroup())) {
            List<Trigger> triggers = (List<Trigger>)scheduler.getTriggersOfJob(jobKey);
            JobDetail jd = scheduler.getJobDetail(jobKey);
            ScheduledTask st = new ScheduledTask();
            st.jobName = jobKey.getName();
            st.jobGroup = jobKey.getGroup();
            st.logged = !ClassUtils.isAssignable(jd.getJobClass(), UnloggedJob.class);
            // Fire times are filled only for jobs with exactly one trigger, as addCron creates;
            // with none or several triggers they stay null.
            if (triggers.size() == 1) {
                Trigger t = triggers.get(0);
                st.lastFire = t.getPreviousFireTime() == null ? null : DKUDateUtils.isoFormatLocal(t.getPreviousFireTime().getTime());
                st.nextFire = t.getNextFireTime() == null ? null : DKUDateUtils.isoFormatLocal(t.getNextFireTime().getTime());
            }
            st.description = describe(st.jobGroup, st.jobName);
            ret.tasks.add(st);
        }
        // Copying gives callers a snapshot that later job events do not change.
        ret.log = new ArrayList<>(logEntries);
        return ret;
    }

    protected void addCron(Class<? extends Job> clazz, String group, String name, String cronExpr) throws SchedulerException {
        JobDetail job = JobBuilder.newJob(clazz).withIdentity(name, group).build();
        // The trigger is named after the job plus "-cron-trigger" in the same group, e.g. job
        // "purge" gets "purge-cron-trigger"; scheduleJob fails if that job key is already stored.
        Trigger trigger = TriggerBuilder.newTrigger().withIdentity(name + "-cron-trigger", group)
                .withSchedule(CronScheduleBuilder.cronSchedule(cronExpr))
                .build();
        scheduler.scheduleJob(job, trigger);
    }
    
    protected abstract void initScheduledTasks() throws IOException, SchedulerException;
    
    @PostConstruct
    public void init() throws SchedulerException, IOException {
        logger.debug("Init scheduled tasks service");
        // In lean boot no scheduler is created and no tasks are registered.
        if (FeatureFlags.isEnabled("LEAN_BOOT")) {
            logger.info("Lean boot mode enabled, no scheduler");
            return;
        }
        scheduler = StdSchedulerFactory.getDefaultScheduler();
        scheduler.start();
        // The listener matches every group and is added before initScheduledTasks schedules
        // anything, so even the first firings are logged.
        scheduler.getListenerManager().addJobListener(new JobLogger(), GroupMatcher.<JobKey>anyJobGroup());
        initScheduledTasks();
        logger.debug("Done init scheduled tasks service");
    }

    
    private static DKULogger logger = DKULogger.getLogger("dku.scheduler.backgroundtasks");
}
