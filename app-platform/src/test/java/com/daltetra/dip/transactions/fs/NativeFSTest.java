/*
 * Tests that an atomic-write NativeFS keeps the old file when a stream write fails partway, leaves
 * no extra file behind, and replaces the content on a later complete write.
 */
package com.daltetra.dip.transactions.fs;

import static org.junit.jupiter.api.Assertions.*;

import com.daltetra.dip.server.TestBackend;
import com.daltetra.dip.transactions.fs.ifaces.RelFileOutputStream;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class NativeFSTest {
    @BeforeAll
    public static void start() throws Exception {
        TestBackend.get();
    }

    @Test
    public void atomicWriteReplacesTheFileOnlyWhenTheWholeWriteSucceeded(@TempDir File dir) throws Exception {
        // atomicWrite(true) is what the assertions below depend on: the target file changes only
        // after a write that fully succeeds.
        NativeFS fs = NativeFS.from(dir).atomicWrite(true).build();
        RelFile f = new RelFile("sessions.json");
        fs.writeBytes(f, "old".getBytes(StandardCharsets.UTF_8));
        try (RelFileOutputStream os = fs.writeStreamNoMkdir(f)) {
            os.write("ne".getBytes(StandardCharsets.UTF_8));
            // The file's stream fails midway, as on a full disk
            os.unwrap().close();
            assertThrows(IOException.class, () -> os.write('w'));
        }
        assertEquals("old", Files.readString(new File(dir, "sessions.json").toPath()));
        // Only sessions.json remains, so the failed write left no partial file beside it.
        assertArrayEquals(new String[] {"sessions.json"}, dir.list());

        fs.writeBytes(f, "new".getBytes(StandardCharsets.UTF_8));
        assertEquals("new", Files.readString(new File(dir, "sessions.json").toPath()));
    }
}
