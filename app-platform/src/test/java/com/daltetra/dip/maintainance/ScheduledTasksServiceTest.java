/*
 * Runs the running program's maintenance jobs through its Quartz scheduler and checks what they do
 * to the data folder. Shared setup creates run/nginx and bin/ under the data folder, saves
 * install.ini so it can be written back at the end, and empties run/nginx before each test. Each
 * test fires a job with fireAndWait. fireAndWait records the scheduler's log, triggers the job,
 * then polls for the first new entry for that job that is not its start notice. writeReopenLogs
 * replaces bin/dss with a shell script, so each test chooses whether reopening the log succeeds.
 */
package com.daltetra.dip.maintainance;

import static org.junit.jupiter.api.Assertions.*;

import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.TestBackend;
import com.daltetra.dip.server.services.BackendProfilingService;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobKey;

/**
 * The maintenance jobs of the started program, fired through its scheduler. The access log, install.ini's
 * [logs] section and the bin/dss reopenlogs script are set up in the program's data folder.
 */
public class ScheduledTasksServiceTest {
    static ScheduledTasksService tasks;
    static Path home, nginx, dss, ini;
    /**
     * install.ini before any test appended a [logs] section; the rotation tests rewrite the file
     * from it, and restore writes it back.
     */
    static String originalIni;

    @BeforeAll
    public static void start() throws Exception {
        TestBackend.get();
        tasks = SpringUtils.getBean(ScheduledTasksService.class);
        home = TestBackend.dipHome;
        nginx = Files.createDirectories(home.resolve("run/nginx"));
        dss = Files.createDirectories(home.resolve("bin")).resolve("dss");
        ini = home.resolve("install.ini");
        originalIni = Files.readString(ini);
    }

    @BeforeEach
    public void emptyNginxFolder() {
        // Empties run/nginx so each test's list of rotated logs holds only the files that test
        // created.
        for (File f : nginx.toFile().listFiles()) f.delete();
    }

    @AfterAll
    public static void restore() throws Exception {
        Files.writeString(ini, originalIni);
    }

    /**
     * The latch is static because the scheduler is given the class, not an instance, so the test
     * can only see a run through shared state.
     */
    public static class EverySecondJob implements Job {
        static final CountDownLatch fired = new CountDownLatch(1);
        @Override public void execute(JobExecutionContext context) { fired.countDown(); }
    }

    @Test
    public void scheduledJobsFireOnTheirCronAndOnDemand() throws Exception {
        // Only the maintenance group is checked, so jobs in other groups do not change the
        // expected set of three.
        List<DkuScheduledTasksService.ScheduledTask> listed = tasks.getSchedulerState().tasks.stream()
                .filter(t -> t.jobGroup.equals("maintenance")).collect(Collectors.toList());
        assertEquals(Set.of("access-log-rotation", "clean-performance-profiles", "sanity-check"),
                listed.stream().map(t -> t.jobName).collect(Collectors.toSet()));
        assertTrue(listed.stream().allMatch(t -> t.nextFire != null && t.description != null && t.logged));

        // Quartz cron with a seconds field fires every second, so three seconds leaves room for at
        // least one run; finally deletes the job so it does not keep firing during later tests.
        tasks.addCron(EverySecondJob.class, "test", "every-second", "* * * * * ?");
        try {
            assertTrue(EverySecondJob.fired.await(3, TimeUnit.SECONDS));
        } finally {
            tasks.scheduler.deleteJob(new JobKey("every-second", "test"));
        }
        assertTrue(fireAndWait("clean-performance-profiles").startsWith("Job executed"));
    }

    @Test
    public void rotationRenamesCompressesAndPurgesToTheConfiguredSize() throws Exception {
        writeReopenLogs("exit 0");
        // Random bytes barely compress, so the rotated log stays near 1000 bytes. With the two old
        // 500-byte logs that is about 2000, over 1600. Purging the oldest brings it to about 1500,
        // under the limit.
        Files.writeString(ini, originalIni + "[logs]\naccesslog_purge_size = 1600\n");
        Files.write(nginx.resolve("access.log"), randomBytes(1000));
        // The old logs are aged by modification time, two and three days back; the test expects
        // the three-day-old one to be purged.
        File kept = oldLog("access-2020-01-02.log.gz", 2), purged = oldLog("access-2020-01-01.log.gz", 3);

        assertTrue(fireAndWait("access-log-rotation").startsWith("Job executed"));
        // reopenlogs recreated the log; the rotated one is compressed, the oldest one over 1600 bytes is gone
        assertEquals(0, Files.size(nginx.resolve("access.log")));
        List<String> rotated = rotatedLogs();
        // The kept old log plus the one rotated from the current access.log.
        assertEquals(2, rotated.size(), rotated.toString());
        assertTrue(rotated.contains(kept.getName()) && !purged.exists());
        assertTrue(rotated.stream().allMatch(n -> n.endsWith(".log.gz")));
    }

    @Test
    public void rotationTurnedOffLeavesTheLogAlone() throws Exception {
        writeReopenLogs("exit 0");
        Files.writeString(ini, originalIni + "[logs]\nrotate_accesslog = false\n");
        Files.writeString(nginx.resolve("access.log"), "GET /\n");
        List<String> before = rotatedLogs();

        assertTrue(fireAndWait("access-log-rotation").startsWith("Job executed"));
        assertEquals("GET /\n", Files.readString(nginx.resolve("access.log")));
        assertEquals(before, rotatedLogs());
    }

    @Test
    public void failedReopenIsRecordedAsAFailedJob() throws Exception {
        // The script still empties the log, then prints a line and exits with 3; the job's end
        // entry must carry that exit code.
        writeReopenLogs("echo nginx is down; exit 3");
        // Writing the ini back unchanged removes the [logs] settings left by earlier tests.
        Files.writeString(ini, originalIni);
        Files.writeString(nginx.resolve("access.log"), "GET /\n");

        String result = fireAndWait("access-log-rotation");
        assertTrue(result.startsWith("Job failed") && result.contains("exit code 3"), result);
    }

    @Test
    public void oldProfilesAreCleanedAndRecentOnesKept() throws Exception {
        Path profiles = Files.createDirectories(home.resolve("run/profiles"));
        Path old = Files.writeString(profiles.resolve("20200101-000000-1-backend.jfr"), "old");
        // The old profile's modification time is eight days back; the other profile keeps the
        // current time and must survive the job.
        old.toFile().setLastModified(System.currentTimeMillis() - 8 * 86400_000L);
        Path recent = Files.writeString(profiles.resolve("20200102-000000-2-backend.jfr"), "recent");
        // The loop below polls listProfiles up to 100 times, 50 ms apart, which is about five
        // seconds. A timeout is not an error by itself; the assertions that follow report it.
        BackendProfilingService profiling = SpringUtils.getBean(BackendProfilingService.class);
        // The profiler learns its folder on a thread of its own once the program has started
        for (int i = 0; i < 100 && profiling.listProfiles().size() < 2; i++) Thread.sleep(50);

        assertTrue(fireAndWait("clean-performance-profiles").startsWith("Job executed"));
        assertFalse(Files.exists(old));
        assertTrue(Files.exists(recent));
        Files.delete(recent);
    }

    /** Fires the maintenance job now and returns the description of its end in the scheduler's log */
    static String fireAndWait(String name) throws Exception {
        // An identity set, so the entries skipped are exactly the objects already in the log,
        // whatever equals the entry type defines.
        Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        seen.addAll(tasks.getSchedulerState().log);
        tasks.fireNow("maintenance", name);
        // Up to 200 polls, 50 ms apart, which is about ten seconds, before the test fails.
        for (int i = 0; i < 200; i++) {
            for (DkuScheduledTasksService.LogEntry e : tasks.getSchedulerState().log) {
                // Skips entries present before firing and the job's start notice. The first entry
                // left for this job is its end.
                if (!seen.contains(e) && e.jobName.equals(name) && !e.description.equals("Job about to start")) {
                    return e.description;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("job " + name + " did not end");
    }

    static void writeReopenLogs(String onReopen) throws Exception {
        // The script exits 2 on any command other than reopenlogs. On reopenlogs it empties
        // run/nginx/access.log, found from its own location, then runs the given line, whose exit
        // status becomes the script's.
        Files.writeString(dss, "#!/bin/sh\n[ \"$1\" = reopenlogs ] || exit 2\n: > \"$(dirname \"$0\")/../run/nginx/access.log\"\n" + onReopen + "\n");
        dss.toFile().setExecutable(true);
    }

    static File oldLog(String name, int daysAgo) throws Exception {
        File f = Files.write(nginx.resolve(name), randomBytes(500)).toFile();
        // The L suffix makes the product a long; for example, 3 days gives 259,200,000 ms before
        // now.
        f.setLastModified(System.currentTimeMillis() - daysAgo * 86400_000L);
        return f;
    }

    static List<String> rotatedLogs() {
        // Keeping only names that start with access- leaves out access.log itself; sorting makes
        // lists taken at different times comparable.
        return List.of(nginx.toFile().list()).stream().filter(n -> n.startsWith("access-")).sorted().collect(Collectors.toList());
    }

    static byte[] randomBytes(int n) {
        byte[] b = new byte[n];
        // Seeded with n, so a given size always yields the same bytes and the sizes are repeatable
        // between runs.
        new Random(n).nextBytes(b);
        return b;
    }
}
