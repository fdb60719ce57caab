/*
 * Samples a Linux process's CPU and memory use from /proc on a background thread and writes the
 * figures into the localProcess part of a shared ComputeResourceUsage. The constructor installs a
 * fresh localProcess record. run then polls the WithMaybePid source every measurement interval,
 * calls update once a positive pid is known, and every UPDATE_EVERY samples stores the averaged
 * CPU load and calls reportUpdateNoFail. update parses /proc/<pid>/stat and /proc/<pid>/status and
 * keeps state between calls for the CPU rate, the RSS peak and an RSS-over-time total. finish
 * stops the loop through a shared lock, waits for the thread to end and may take one last sample.
 */
package com.daltetra.dip.resourceusage;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class ProcessResourceUsageMonitor extends Thread {
    private final ComputeResourceUsage usage;
    private final WithMaybePid wmp;
    /**
     * Milliseconds between samples; UPDATE_EVERY and LOG_EVERY count samples rather than time, so
     * the default of 12 × 5000 ms gives one minute only while this stays at 5000.
     */
    private final long MEASUREMENT_INTERVAL = DKUApp.getParams().getLongParam("dku.cru.localProcess.measurementIntervalMS", 5000);
    /**
     * This and LOG_EVERY must be positive: a zero value makes the modulo in run throw
     * ArithmeticException, which ends the thread.
     */
    private final long UPDATE_EVERY = DKUApp.getParams().getLongParam("dku.cru.localProcess.updateEveryMeasures", 12); // 1 minute
    private final long LOG_EVERY = DKUApp.getParams().getLongParam("dku.cru.localProcess.logEveryMeasures", 12); // 1 minute

    private boolean aborted;

    /**
     * Clock ticks per second, used to turn /proc tick counts into milliseconds; the constructor
     * replaces it with DKU_HZ when that is set, and a non-numeric value makes parseInt throw.
     */
    private int HZ = 100; // sysconf(_SC_CLK_TCK)
    
    
    /**
     * Largest vmRSSMB seen across this monitor's own samples, separate from the kernel's VmHWM
     * figure.
     */
    private long vmRSSPeakMB = 0;
    
    // for CPU average over last 60s, we need to keep track of some state
    private long previousTotalCPU;
    /**
     * Zero until the first successful sample; update also uses it to skip a second call within the
     * same millisecond.
     */
    private long previousTotalCPUMeasurementTimestamp;

    /**
     * Zero until the first sample, so the first sample adds nothing to vmRSSTotalMBS.
     */
    private long previousMemorySumMeasurementTimestamp;

    /**
     * Sum of cpuCurrent values since the last report; run divides it by measureCount to get
     * cpuAverageOverPast60Seconds.
     */
    private double sumAverageCPU = 0; // we need to average the CPU 
    private long measureCount = 0;
    
    /**
     * Field 22 of /proc/<pid>/stat from the first sample, compared against each later sample.
     */
    private String firstRecordedProcessStartTime = null;
    
    /**
     * Replaces any existing localProcess on usage, so from here on the record is written by this
     * monitor.
     */
    public ProcessResourceUsageMonitor(ComputeResourceUsage usage, String commandName, WithMaybePid wmp) {
        super();
        this.usage = usage;
        this.usage.localProcess = new ComputeResourceUsage.LocalProcessResourceUsageData();
        this.usage.localProcess.commandName = commandName;
        this.usage.localProcess.vmRSSTotalMBS = 0L;
        this.wmp = wmp;
        if (System.getenv("DKU_HZ") != null){
            this.HZ = Integer.parseInt(System.getenv("DKU_HZ"));
        }
    }

    /**
     * Guards aborted and is the monitor run waits on; run holds it for the whole loop except
     * inside wait, so abort can only take it while run is waiting, and notifyAll then wakes run to
     * see the flag.
     */
    private final Object lock = new Object();
    
    private void abort() {
        synchronized (lock) {
            this.aborted = true;
            lock.notifyAll();
        }
    }

    /**
     * abort then join ensures the thread has stopped before the final update runs on the caller's
     * thread, so the two never sample at once; the final sample needs a positive recorded pid and
     * is neither averaged nor reported.
     */
    public void finish(boolean grabFinalValues) throws InterruptedException {
        abort();
        join();
        if (grabFinalValues && this.usage.localProcess.pid != null && this.usage.localProcess.pid > 0) {
            update(this.usage.localProcess.pid);
        }
    }

    @Override
    public void run() {
        setName("process-resource-monitor-unkpid-" + getId());
        try {
            synchronized(lock) {
                int updates = 0;
                while (!this.aborted) {
                    // The pid is requested on every pass, so sampling starts as soon as the
                    // process has one and the thread name follows it.
                    int pid = wmp.getPidIfAvailable();
                    if (pid > 0) {
                        setName("process-resource-monitor-" + pid + "-" + getId());
                        this.usage.localProcess.pid = pid;
                        update(pid);
                        // updates > 0 skips pass 0; with UPDATE_EVERY 12, reports happen on passes
                        // 12, 24 and so on, so the first average covers 13 samples and later ones
                        // 12, after which the sums reset.
                        if (updates > 0 && updates % UPDATE_EVERY == 0) {
                            this.usage.localProcess.cpuAverageOverPast60Seconds = measureCount > 0 ? sumAverageCPU / (double)measureCount : 0.0;
                            this.usage.reportUpdateNoFail();
                            this.sumAverageCPU = 0;
                            this.measureCount = 0;
                        }
                        // Unlike reporting, this includes pass 0, so stats are logged once right
                        // after the first sample.
                        if (updates % LOG_EVERY == 0) {
                            logger.debug("Process stats for pid " + pid + ": " + JSON.log(this.usage.localProcess));
                        }
                        updates++;
                    } else {
                        logger.debug("pid not available yet");
                        setName("process-resource-monitor-unkpid-" + getId());
                    }
                    // wait releases the lock so abort can get in, and returns after the interval
                    // or on notifyAll; an early wakeup just samples sooner.
                    lock.wait(MEASUREMENT_INTERVAL);
                }
            }
        } catch (InterruptedException e) {
            // An interrupt ends sampling without a final report.
            logger.info("Monitor thread was interrupted");
        }
    }

    private void update(int pid) {
        long now = System.currentTimeMillis();
        // Skips a repeat call in the same millisecond, which would otherwise divide by a zero
        // elapsed time when computing cpuCurrent.
        if (this.previousTotalCPUMeasurementTimestamp == now) {
            return;
        }
        // A short stat line or a non-numeric field is caught and logged, and the sample is
        // dropped. Fields set before the failure keep their new values, while the timestamps and
        // sums do not advance.
        try {
            logger.trace(() -> "Updating process stats from process " + pid);
            // /proc exists only on Linux, so on macOS and Windows nothing is measured and every
            // field keeps its value.
            if (DKUtils.isOsMacOS() || DKUtils.isOsWindows()) return;

            File statFile = new File(String.format("/proc/%d/stat", pid));
            if (!statFile.exists()) {
                logger.warn("stat file for pid " + pid + " does not exist. Process died?");
                // A missing stat file ends this sample without changing any field.
                return;
            }
            String stat = DKUFileUtils.readFileToStringUTF8(statFile);

            // see proc(5)
            // 1 pid
            // 2 comm
            // 3 state
            // 4 ppid
            // 5 pgrp
            // 6 session
            // 7 tty_nr
            // 8 tpgid
            // 9 flags
            // 10 minflt
            // 11 cminflt
            // 12 majflt
            // 13 cmajflt
            // 14 utime
            // 15 stime
            // 16 cutime
            // 17 cstime
            
            String[] statChunks = StringUtils.split(stat, ' ');

            // Chunks are 0-based, so index 21 is stat field 22 (starttime), and indices 11–16
            // below are fields 12–17 of the list above.
            String starttime = statChunks[21];
            if (this.firstRecordedProcessStartTime == null) {
                this.firstRecordedProcessStartTime = starttime;
                logger.traceV("starttime of pid %s is %s.", pid, this.firstRecordedProcessStartTime);
            } else { 
                // A different start time is only logged; the first value is kept and the new
                // figures are still dispatched.
                if (!this.firstRecordedProcessStartTime.equals(starttime)) {
                    logger.warnV("starttime changed from %s to %s for pid %s.", this.firstRecordedProcessStartTime, starttime, pid);
                }
            }
                
            long majflt = Long.parseLong(statChunks[11]);
            long cmajflt = Long.parseLong(statChunks[12]);
            
            long utime = Long.parseLong(statChunks[13]);
            long stime = Long.parseLong(statChunks[14]);
            long cutime = Long.parseLong(statChunks[15]);
            long cstime = Long.parseLong(statChunks[16]);

            // dispatch
            this.usage.localProcess.majorFaults = majflt;
            this.usage.localProcess.childrenMajorFaults = cmajflt;
            
            // Ticks become milliseconds by multiplying before dividing, with truncation; e.g.
            // utime 250 with HZ 100 gives 250 × 1000 / 100 = 2500 ms.
            this.usage.localProcess.cpuUserTimeMS = (utime * 1000) / HZ;
            this.usage.localProcess.cpuSystemTimeMS = (stime * 1000) / HZ;
            this.usage.localProcess.cpuChildrenUserTimeMS = (cutime * 1000) / HZ;
            this.usage.localProcess.cpuChildrenSystemTimeMS = (cstime * 1000) / HZ;
            // Summing the ticks before converting avoids adding up four separately truncated
            // values.
            this.usage.localProcess.cpuTotalMS = ((utime + stime + cutime + cstime) * 1000) / HZ;
            
            
            
            File statusFile = new File(String.format("/proc/%d/status", pid));
            String status = DKUFileUtils.readFileToStringUTF8(statusFile);

            String[] statusLines = StringUtils.split(status, "\n");
            
            // A line that never matches leaves its value at 0; /proc status gives these in kB, and
            // if several lines match, the last one wins.
            long vmPeak=0, vmSize=0, vmRss=0, vmHwm=0, rssAnon=0, vmData=0;
            
            // find is unanchored, so the label may appear anywhere in a line; VmPeak allows any
            // non-digit text before the number, while the others need whitespace.
            Pattern vmPeakP = Pattern.compile("VmPeak:[^0-9]*([0-9]*)");
            Pattern vmSizeP = Pattern.compile("VmSize:\\s+([0-9]*)");
            Pattern vmRssP = Pattern.compile("VmRSS:\\s+([0-9]*)");
            Pattern vmHwmkP = Pattern.compile("VmHWM:\\s+([0-9]*)");
            Pattern rssAnonP = Pattern.compile("RssAnon:\\s+([0-9]*)");
            Pattern vmDataP = Pattern.compile("VmData:\\s+([0-9]*)");
            for (String statusLine: statusLines) {
                Matcher m;
                m = vmPeakP.matcher(statusLine); if (m.find()) { vmPeak = Long.parseLong(m.group(1)); }
                m = vmSizeP.matcher(statusLine); if (m.find()) { vmSize = Long.parseLong(m.group(1)); }
                m = vmRssP.matcher(statusLine);  if (m.find()) { vmRss = Long.parseLong(m.group(1)); }
                m = vmHwmkP.matcher(statusLine); if (m.find()) { vmHwm = Long.parseLong(m.group(1)); }
                m = rssAnonP.matcher(statusLine);if (m.find()) { rssAnon = Long.parseLong(m.group(1)); }
                m = vmDataP.matcher(statusLine); if (m.find()) { vmData = Long.parseLong(m.group(1)); }
            }

            // dispatch 
            this.usage.localProcess.vmSizePeakMB = vmPeak/1024L;
            this.usage.localProcess.vmSizeMB = vmSize/1024L;
            this.usage.localProcess.vmRSSMB = vmRss/1024L;
            this.usage.localProcess.vmHWMMB = vmHwm/1024L;
            this.usage.localProcess.vmRSSAnonMB = rssAnon/1024L;
            this.usage.localProcess.vmDataMB = vmData/1024L;
            if (this.usage.localProcess.vmRSSMB > vmRSSPeakMB) {
                vmRSSPeakMB = this.usage.localProcess.vmRSSMB;
            }
            this.usage.localProcess.vmRSSPeakMB = vmRSSPeakMB;

            // Counts only the process's own user and system time, not its children's, unlike
            // cpuTotalMS.
            long currentTotalCPU = this.usage.localProcess.cpuUserTimeMS  + this.usage.localProcess.cpuSystemTimeMS;
            
            // CPU milliseconds per wall-clock millisecond, so 1.0 is one fully busy core; e.g.
            // 4000 ms of CPU over 5000 ms gives 0.8. On the first sample there is no previous
            // timestamp, so cpuCurrent is not set here.
            if (previousTotalCPUMeasurementTimestamp > 0) {
                this.usage.localProcess.cpuCurrent = 
                        ((double)(currentTotalCPU - previousTotalCPU))/((double)(now - previousTotalCPUMeasurementTimestamp));
            }
            previousTotalCPU = currentTotalCPU;
            previousTotalCPUMeasurementTimestamp = now;
            // Added on every successful sample, including the first one and the one taken by
            // finish.
            sumAverageCPU += this.usage.localProcess.cpuCurrent;
            measureCount++;

            if (previousMemorySumMeasurementTimestamp == 0) {
                previousMemorySumMeasurementTimestamp = now;
            }
            // Adds MB × whole elapsed seconds, giving MB-seconds; e.g. 512 MB over 5000 ms adds
            // 512 × 5 = 2560, while 4999 ms counts as 4 s because the seconds are truncated.
            this.usage.localProcess.vmRSSTotalMBS += vmRss/1024L * ((now - previousMemorySumMeasurementTimestamp) / 1000L);
            previousMemorySumMeasurementTimestamp = now;
            
            logger.trace(() -> "Update complete for pid " + pid + ": " + JSON.log(this.usage.localProcess));
            
        } catch (Exception e) {
            // sad, it will miss some info
            logger.warn("Parsing failed", e);
        }
    }

    private static DKULogger logger = DKULogger.getLogger("dku.resource");
}
