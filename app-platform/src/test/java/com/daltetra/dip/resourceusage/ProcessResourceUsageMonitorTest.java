package com.daltetra.dip.resourceusage;

import static org.junit.jupiter.api.Assertions.*;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.io.ResponderKernelLink;
import com.daltetra.dip.kernels.StubKernel;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.Params;
import com.google.gson.JsonElement;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Runs a stub kernel with usage reporting on and checks what the local-process monitor measures
 * and reports. Forced params make it sample every 100 ms and send an update every second sample. A
 * Spring context of the test's own supplies a capturing reporting bean. The test waits for the
 * first update, kills the kernel, and checks the completed report against the child's pid and its
 * sampled memory and CPU. The previous SpringUtils instance and the forced params are restored in
 * finally.
 */
public class ProcessResourceUsageMonitorTest {
    /** Reporting bean that keeps what the kernel reports */
    static class CapturingReportingService extends NoopComputeResourceUsageReportingService {
        /**
         * Copy-on-write lists, because reports are added while the test thread polls and reads
         * them.
         */
        final List<String> updates = new CopyOnWriteArrayList<>();
        final List<ComputeResourceUsage> completed = new CopyOnWriteArrayList<>();

        @Override
        public void reportUpdate(ComputeResourceUsage cru) {
            updates.add(cru.id);
        }

        @Override
        public void reportComplete(ComputeResourceUsage cru) {
            completed.add(cru);
        }
    }

    @Test
    public void runningKernelIsMeasuredFromProcAndReported(@TempDir java.nio.file.Path dir) throws Exception {
        DKUApp.configureNoConfig(dir.toString(), dir.toString());
        // With samples 100 ms apart and an update every two samples, the first update is due after
        // about 200 ms, well inside the ten-second deadline below.
        DKUApp.setForcedParams(new Params(Map.of("dku.cru.localProcess.measurementIntervalMS", "100",
                "dku.cru.localProcess.updateEveryMeasures", "2")));
        CapturingReportingService reporting = new CapturingReportingService();
        // A context of its own; the running program's SpringUtils (if any) is put back afterwards
        Field instance = SpringUtils.class.getDeclaredField("instance");
        instance.setAccessible(true);
        Object previous = instance.get(null);
        // Cleared before the new context registers SpringUtils; finally puts the saved instance
        // back through the reflected field.
        SpringUtils.kill();
        AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext();
        ctx.register(SpringUtils.class);
        ctx.registerBean(ComputeResourceUsageReportingService.class, () -> reporting);
        ctx.refresh();
        try (ResponderKernelLink link = new ResponderKernelLink()) {
            StubKernel kernel = new StubKernel("measured", link, "sync");
            kernel.start(link.getSecret(), true);
            int pid = kernel.getProcess().getWorkingPid();
            // A countdown of four steps, 0.1 s apart, keeps the child running while the monitor
            // takes several samples.
            link.execute(Map.of("cmd", "countdown", "from", 4, "delay", 0.1), JsonElement.class);
            long deadline = System.currentTimeMillis() + 10000;
            while (reporting.updates.isEmpty()) {
                assertTrue(System.currentTimeMillis() < deadline, "no update reported");
                Thread.sleep(20);
            }
            // Killing the child ends its monitoring, which produces the completed report read
            // next.
            kernel.kill();

            ComputeResourceUsage.LocalProcessResourceUsageData usage = reporting.completed.get(0).localProcess;
            assertEquals(reporting.updates.get(0), reporting.completed.get(0).id);
            assertEquals(pid, usage.pid);
            assertEquals("stub_kernel", usage.commandName);
            // The last sample may see the killed child as a zombie with no memory lines: check the sampled peak
            assertTrue(usage.vmRSSPeakMB > 0 && usage.vmRSSPeakMB >= usage.vmRSSMB, usage.vmRSSPeakMB + " " + usage.vmRSSMB);
            assertTrue(usage.cpuTotalMS > 0 && usage.cpuTotalMS >= usage.cpuUserTimeMS);
            assertNotNull(reporting.completed.get(0).endTime);
        } finally {
            ctx.close();
            instance.set(null, previous);
            DKUApp.setForcedParams(new Params());
        }
    }
}
