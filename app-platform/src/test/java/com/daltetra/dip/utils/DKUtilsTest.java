/*
 * Checks DKUtils process execution: ExecBuilder runs a shell command, feeds stdout and stderr
 * lines to separate LineSubscription collectors and returns the exit code, while execAndLogThrows
 * turns a non-zero exit into an IOException and leaves the command's output in the tail builder it
 * was given.
 */
package com.daltetra.dip.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

public class DKUtilsTest {
    @Test
    public void execCapturesOutputLinesAndExitCode() throws Exception {
        List<String> out = new ArrayList<>();
        List<String> err = new ArrayList<>();
        // The shell writes two lines to stdout and one to stderr, then exits with 3, so each
        // collector should hold only its own stream's lines, in order.
        int rc = new DKUtils.ExecBuilder()
                .withArgs(List.of("sh", "-c", "echo one; echo two; echo oops >&2; exit 3"))
                .withOutputConsumer(collector(out))
                .withErrorConsumer(collector(err))
                .exec();
        assertEquals(3, rc);
        assertEquals(List.of("one", "two"), out);
        assertEquals(List.of("oops"), err);
    }

    @Test
    public void failingCommandThrowsWithItsOutputTail() {
        DKUtils.SmartLogTailBuilder tail = new DKUtils.SmartLogTailBuilder();
        IOException e = assertThrows(IOException.class,
                () -> DKUtils.execAndLogThrows(new String[]{"sh", "-c", "echo broken; exit 2"}, null, tail));
        assertTrue(e.getMessage().contains("exit code 2"), e.getMessage());
        assertEquals(List.of("broken"), tail.get().lines);
    }

    /**
     * Adapts a list to LineSubscription by appending every line and ignoring the replace flag.
     * close does nothing because the list holds nothing that needs releasing.
     */
    private static DKUtils.LineSubscription collector(List<String> lines) {
        return new DKUtils.LineSubscription() {
            @Override
            public void handle(String line, boolean replace) {
                lines.add(line);
            }

            @Override
            public void close() {
            }
        };
    }
}
