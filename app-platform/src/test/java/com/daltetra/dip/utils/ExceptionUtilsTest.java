/*
 * Checks two ExceptionUtils helpers. One flattens a cause chain into a single message in
 * top-to-bottom order and searches it by message. The other lets a ThrowingFunction that throws a
 * checked IOException be used as a stream mapper.
 */
package com.daltetra.dip.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

public class ExceptionUtilsTest {
    @Test
    public void messageChainListsEachCause() {
        Exception e = new RuntimeException("top", new IllegalStateException("middle", new IOException("disk full")));
        String msg = ExceptionUtils.getMessageWithCauses(e);
        // Only the relative order of the three messages is checked, not the separators or any
        // exception class names.
        assertTrue(msg.indexOf("top") < msg.indexOf("middle") && msg.indexOf("middle") < msg.indexOf("disk full"), msg);
        assertTrue(ExceptionUtils.hasCauseWithMessage(e, "disk full"));
        assertFalse(ExceptionUtils.hasCauseWithMessage(e, "other"));
    }

    @Test
    public void checkedFunctionRethrowsUnchecked() {
        ExceptionUtils.ThrowingFunction<String, String, IOException> f = s -> {
            if (s.isEmpty()) throw new IOException("empty");
            return s.toUpperCase();
        };
        assertEquals(List.of("A"), List.of("a").stream().map(ExceptionUtils.checkedFunction(f)).collect(Collectors.toList()));
        // The empty string makes f throw IOException, and the wrapper is expected to rethrow it as
        // UncheckedIOException when the stream is collected.
        assertThrows(UncheckedIOException.class, () -> List.of("").stream().map(ExceptionUtils.checkedFunction(f)).collect(Collectors.toList()));
    }
}
