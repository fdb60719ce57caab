/*
 * Checks how a kernel reports a child process that exits in the middle of a request. The stub
 * child is told to exit, and the call fails with ProcessDiedException carrying the exit code and
 * the tail of the child's output.
 */
package com.daltetra.dip.kernels;

import static org.junit.jupiter.api.Assertions.*;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.exceptions.ProcessDiedException;
import com.daltetra.dip.io.ResponderKernelLink;
import com.google.gson.JsonObject;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class DSSKernelBaseTest {
    @Test
    public void childDyingDuringARequestIsReportedWithExitCodeAndLogTail(@TempDir java.nio.file.Path dir) throws Exception {
        DKUApp.configureNoConfig(dir.toString(), dir.toString());
        try (ResponderKernelLink link = new ResponderKernelLink()) {
            StubKernel kernel = StubKernel.started("dies", link, "sync");
            ProcessDiedException e = assertThrows(ProcessDiedException.class,
                    () -> kernel.call(Map.of("cmd", "exit", "code", 3, "message", "giving up"), JsonObject.class, "Failed"));
            assertEquals("Process died (exit code: 3)", e.getMessage());
            assertEquals(3, e.getExitCode());
            // The message the child sends before exiting must appear in the collected log tail;
            // the list is printed if the check fails.
            assertTrue(e.getLogTail().lines.contains("giving up"), e.getLogTail().lines.toString());
            assertTrue(kernel.isFinished());
        }
        // With exit code 137 the message gets an extra hint, while exit code 3 above shows only
        // the plain exit code.
        try (ResponderKernelLink link = new ResponderKernelLink()) {
            StubKernel kernel = StubKernel.started("killed", link, "sync");
            ProcessDiedException e = assertThrows(ProcessDiedException.class,
                    () -> kernel.call(Map.of("cmd", "exit", "code", 137), JsonObject.class, "Failed"));
            assertEquals("Process died (exit code: 137, killed - maybe out of memory ?)", e.getMessage());
        }
    }
}
