/*
 * Fires the sanity check with a disk-usage threshold of zero and checks that its report flags the
 * disks as full. The property is appended to dip.properties, and touchProperties makes the running
 * program pick it up. finally writes the original file back and touches it again.
 */
package com.daltetra.dip.sanitycheck;

import static org.junit.jupiter.api.Assertions.*;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.dao.SanityCheckDAO;
import com.daltetra.dip.maintainance.ScheduledTasksService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.TestBackend;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * The sanity check of the started program, fired through its scheduler: the future runs the disk
 * detector on this machine's disks and writes run/sanity-check.json.
 */
public class SanityCheckServiceTest {
    @Test
    public void sanityCheckWritesTheDiskFindingsAndALowThresholdReportsAFullDisk() throws Exception {
        TestBackend.get();
        Path props = TestBackend.dipHome.resolve("config/dip.properties");
        String original = Files.readString(props);
        Files.writeString(props, original + "dku.sanitycheck.diskusage.threshold=0\n");
        DKUApp.touchProperties();
        try {
            SanityCheckService sanityCheck = SpringUtils.getBean(SanityCheckService.class);
            // The loop below polls up to 200 times, 50 ms apart, which is about ten seconds, until
            // the latest run is no older than this timestamp.
            long before = System.currentTimeMillis();
            SpringUtils.getBean(ScheduledTasksService.class).fireNow("maintenance", "sanity-check");
            for (int i = 0; i < 200 && sanityCheck.getLatestRun().lastRunTimestamp < before; i++) Thread.sleep(50);

            SanityCheckDAO.SanityCheckFile latest = sanityCheck.getLatestRun();
            assertTrue(Files.isRegularFile(TestBackend.dipHome.resolve("run/sanity-check.json")));
            List<InfoMessage> messages = latest.report.messages;
            List<String> codes = messages.stream().map(m -> m.code).collect(Collectors.toList());
            // A failed detector would also leave no disk findings; the codes are printed if this
            // check fails.
            assertFalse(codes.contains("FATAL_DETECTOR_ANALYSIS_FAILURE"), codes.toString());
            // The data folder and its tmp/ are each at least 0% full
            assertEquals(2, messages.stream().filter(m -> m.code.equals("ERR_MISC_DISK_FULL") && m.severity == InfoMessage.Severity.ERROR
                    && m.details.startsWith("Filesystem '")).count(), codes.toString());
        } finally {
            Files.writeString(props, original);
            DKUApp.touchProperties();
        }
    }
}
