/*
 * Quartz job that rotates the nginx access log under run/nginx. It renames access.log to a
 * timestamped file, runs the dss script's reopenlogs command, then compresses and trims the
 * rotated files to a size budget. The steps run in that order. Any failure after the existence
 * check is logged and rethrown as a JobExecutionException, so the scheduler records it.
 */
package com.daltetra.dip.maintainance;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.classpathfix.DKULongs;
import com.daltetra.dip.utils.DKUDateUtils;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;

import java.io.File;
import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * Rotate nginx access logs
 */
public class AccessLogRotation implements Job {

    static DKULogger logger = DKULogger.getLogger("dku.maint.logrotation");

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        logger.info("Rotating nginx access log");
        String iniVal = DKUApp.getIniValue("logs", "rotate_accesslog");
        // Only the exact value "false" disables rotation; an absent or any other value lets it
        // run.
        if("false".equals(iniVal)) {
            logger.info("disabled by configuration, aborting");
            return;
        }
        File accessLogFile = DKUApp.getFile("run", "nginx", "access.log");
        if(!accessLogFile.exists()) {
            logger.info("Access log file not found, doing nothing (" + accessLogFile + ")");
            return;
        }
        try {
            String suffix = DKUDateUtils.isoFormatFileFriendlyLocalNow();
            File newLogFile = DKUApp.getFile("run", "nginx", "access-"+suffix+".log");
            // File.renameTo reports failure by returning false, so that is turned into an
            // exception here.
            if(!accessLogFile.renameTo(newLogFile)) {
                throw new IOException("failed to move access log to " + newLogFile);
            }
            logger.info("new log file " + newLogFile + " successfully created");

            File dss = DKUApp.getFile("bin", "dss");
            // Reopening is needed after the rename, because a writer that holds the file open
            // keeps appending to the renamed file until it reopens the path.
            DKUtils.execAndLogThrows(new String[] { dss.getAbsolutePath(), "reopenlogs"}, null, (File) null);
            
            // Default budget is 64 MiB = 67,108,864 bytes; accesslog_purge_size replaces it only
            // when it parses to a positive number, so "0" or "abc" keep the default.
            long purgeThreshold = 64 * 1024 * 1024;
            String purgeThresholdStr = DKUApp.getIniValue("logs", "accesslog_purge_size");
            if(StringUtils.isNotBlank(purgeThresholdStr)) {
                Long purgeSize = DKULongs.tryParse(purgeThresholdStr);
                if(purgeSize != null && purgeSize > 0) {
                    purgeThreshold = purgeSize;
                }
            }
            logger.info("Purging old logs (max size = "+purgeThreshold+")");
            File nginxDir = DKUApp.getFile("run", "nginx");
            // Files are selected by the "access-" prefix and ".log" suffix, which the live
            // access.log does not match.
            DKUFileUtils.compressAndKeepLastFilesUpToSize(nginxDir, "access-", ".log", purgeThreshold, null);

            logger.info("Access log rotation done");
        } catch (Exception e) {
            logger.error("nginx access.log rotation failed", e);
            throw new JobExecutionException(e);
        }
    }

}
