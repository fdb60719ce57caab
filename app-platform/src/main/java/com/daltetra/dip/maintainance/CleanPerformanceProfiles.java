/*
 * Quartz job that deletes finished backend performance profiles older than a configurable age
 * through the profiling service. DisallowConcurrentExecution keeps Quartz from running two
 * instances at once.
 */
package com.daltetra.dip.maintainance;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.DkuBackendProfilingService;
import com.daltetra.dip.utils.DKULogger;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Cron job cleaning old performance profiles
 */
@DisallowConcurrentExecution
public class CleanPerformanceProfiles implements Job {

    private static DKULogger logger = DKULogger.getLogger("dku.maintenance.profiling");

    @Autowired
    private DkuBackendProfilingService<?> backendProfilingService;

    public CleanPerformanceProfiles() {
        // Fills backendProfilingService from Spring at construction; execute relies on it being
        // set.
        SpringUtils.getInstance().autowire(this);
    }

    @Override
    public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
        logger.info("Cleaning old performance profiles");
        // 1000L keeps the product in long arithmetic; the default 7 * 86400 = 604,800 s gives
        // 604,800,000 ms, one week.
        long cleanProfilesAfterMs = 1000L * DKUApp.getParams().getIntParam("dku.maintenance.profiling.cleanAfterSeconds", 7 * 86400);
        // Active profiles are kept whatever their age; a failed delete is logged and the remaining
        // profiles are still processed.
        backendProfilingService.listProfiles().stream()
                .filter(profile -> !profile.active)
                .filter(profile -> profile.date + cleanProfilesAfterMs < System.currentTimeMillis())
                .forEach(profile -> {
                    try {
                        backendProfilingService.deleteProfile(profile.id);
                    } catch (Exception e) {
                        logger.error("Failed to delete profile " + profile.id, e);
                    }
                });
    }
}
