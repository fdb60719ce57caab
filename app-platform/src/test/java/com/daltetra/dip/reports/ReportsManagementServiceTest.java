/*
 * Checks the order in which the running program's usage-report queue hands out stored reports, and
 * which reports it skips. The first test stores two reports, expects the instance-level one first,
 * and then expects a just-sent report to be held back when it is stored again. The second test
 * deletes one stored report's data file. It expects that report to be dropped from the queue index
 * without blocking the next one.
 */
package com.daltetra.dip.reports;

import static org.junit.jupiter.api.Assertions.*;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.reports.ReportsManagementService.ReadyReport;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.TestBackend;
import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The usage-report queue of the started program, in caches/ of its data folder.
 */
public class ReportsManagementServiceTest {
    @Test
    public void highPriorityReportsComeFirstAndSentOnesWaitTheMinimumAge() throws Exception {
        TestBackend.get();
        ReportsManagementService reports = SpringUtils.getBean(ReportsManagementService.class);
        JsonObject data = new JsonObject();
        data.addProperty("projects", 3);
        // The lower-priority report is stored first, so the pop order shows priority rather than
        // insertion order.
        reports.storeReports(List.of(new ReadyReport("project-usage-summary-1", data), new ReadyReport("instance-usage", data)));

        ReadyReport first = reports.popNextReport();
        assertEquals("instance-usage", first.reportId);
        assertEquals(3, first.reportData.get("projects").getAsInt());
        assertEquals("project-usage-summary-1", reports.popNextReport().reportId);
        // Sent just now: stored again, it waits dip.reports.minAgeToSend (7 days)
        reports.storeReports(List.of(new ReadyReport("instance-usage", data)));
        assertNull(reports.popNextReport());
    }

    @Test
    public void reportWhoseDataFileIsGoneDoesNotBlockTheNextOne() throws Exception {
        TestBackend.get();
        ReportsManagementService reports = SpringUtils.getBean(ReportsManagementService.class);
        // The high-priority one is selected first
        reports.storeReports(List.of(new ReadyReport("lost-usage", new JsonObject()), new ReadyReport("workspace-usage-summary-1", new JsonObject())));
        Files.delete(DKUApp.getFile("caches", "reports", "lost-usage.json").toPath());

        // Selecting the report whose data file is gone returns null instead of throwing; the next
        // pop returns the remaining report.
        assertNull(reports.popNextReport());
        assertEquals("workspace-usage-summary-1", reports.popNextReport().reportId);
        assertFalse(Files.readString(DKUApp.getFile("caches", "reports.json").toPath()).contains("lost-usage"));
    }
}
