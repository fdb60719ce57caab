/*
 * Drives the socket block link against a stub child process that StubKernel starts. The tests
 * cover synchronous JSON requests, large streamed input and output, async input streams with
 * acknowledgement, kernel errors mapped to Java exceptions, async mode with streaming and cancel,
 * and the secret handshake. Each test opens a ResponderKernelLink or a SingleCommandKernelLink
 * with a secret, starts the child on it in "sync" or "async" mode, kills the child and lets
 * try-with-resources close the link. DKUApp is configured once on a temporary folder.
 */
package com.daltetra.dip.io;

import static org.junit.jupiter.api.Assertions.*;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.io.JavaBlockLink.AsyncJavaLink;
import com.daltetra.dip.io.JavaBlockLink.RequestFailedException;
import com.daltetra.dip.kernels.StubKernel;
import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.function.Function;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The block link against the stub child (stubs/kernel/stub_kernel.py) run as a kernel process */
public class KernelLinkTest {
    @BeforeAll
    static void config(@TempDir java.nio.file.Path dir) {
        DKUApp.configureNoConfig(dir.toString(), dir.toString());
    }

    @Test
    public void syncRequestsAndStreamsRoundTrip() throws Exception {
        try (ResponderKernelLink link = new ResponderKernelLink()) {
            StubKernel kernel = StubKernel.started("responder", link, "sync");
            // sum of 1, 2 and 3 gives 6, read from the "result" member of the parsed reply.
            assertEquals(6, link.execute(Map.of("cmd", "sum", "values", List.of(1, 2, 3)), JsonObject.class).get("result").getAsInt());
            // executeString returns the child's reply text unparsed, spacing included; 1 / 4 gives
            // 0.25.
            assertEquals("{\"result\": 0.25}", link.executeString(Map.of("cmd", "divide", "a", 1, "b", 4)));
            kernel.kill();
        }
        // a non-ASCII secret: its length limit is counted in UTF-8 bytes
        try (SingleCommandKernelLink link = new SingleCommandKernelLink("s3cr3t-\u00e9t\u00e9")) {
            StubKernel kernel = StubKernel.started("single", link, "sync");
            // 1.5 MiB of input goes out as two blocks and a 0 block
            byte[] big = "abc\n".repeat(3 << 17).getBytes(StandardCharsets.UTF_8);
            // 3 << 17 is 393216 lines of 4 bytes, so 1572864 bytes. The child echoes both counts,
            // proving no block was lost or split wrongly.
            JsonObject counted = link.execute(Map.of("cmd", "count"), new ByteArrayInputStream(big), JsonObject.class, null);
            assertEquals(big.length, counted.get("bytes").getAsInt());
            assertEquals(3 << 17, counted.get("lines").getAsInt());

            ByteArrayOutputStream upper = new ByteArrayOutputStream();
            // The input stream goes to the child and the transformed bytes come back into upper;
            // the last line has no newline and comes back without one.
            link.executeStream(Map.of("cmd", "upper"), new ByteArrayInputStream("hello\nworld".getBytes(StandardCharsets.UTF_8)), upper);
            assertEquals("HELLO\nWORLD", upper.toString(StandardCharsets.UTF_8));
            ByteArrayOutputStream repeated = new ByteArrayOutputStream();
            // No input here: the child streams "ab" three times as output.
            link.executeStream(Map.of("cmd", "repeat", "text", "ab", "times", 3), repeated);
            assertEquals("ababab", repeated.toString(StandardCharsets.UTF_8));

            // async input stream: closing it sends the 0 block and checks the child's acknowledgement
            try (OutputStream os = link.executeWithAsyncStreamAsync(Map.of("cmd", "ingest"), OutputStream.class).call()) {
                // Two separate writes must arrive as one input of three numbers.
                os.write("1\n2.5\n".getBytes(StandardCharsets.UTF_8));
                os.write("-3\n".getBytes(StandardCharsets.UTF_8));
            }
            // Acknowledging by command name succeeds because the child parsed every line.
            assertTrue(link.acknowledgeLastCall(kernel, "ingest", "Not acknowledged").ok);
            kernel.kill();
        }
    }

    @Test
    public void kernelErrorsBecomeKernelExceptions() throws Exception {
        try (SingleCommandKernelLink link = new SingleCommandKernelLink("secret")) {
            StubKernel kernel = StubKernel.started("errors", link, "sync");
            // The third argument becomes the exception's title; the message and the Python class
            // come from the child.
            SocketBlockLinkKernelException e = assertThrows(SocketBlockLinkKernelException.class,
                    () -> link.execute(Map.of("cmd", "divide", "a", 1, "b", 0), JsonObject.class, "Division failed"));
            assertEquals("Division failed", e.title);
            assertEquals("division by zero", e.getMessage());
            assertEquals("ZeroDivisionError", e.error.getPythonExceptionClassName());
            // The foreign stack trace holds at least one frame from the stub's script file.
            assertTrue(e.getForeignStackTrace().stream().anyMatch(elt -> elt.file != null && elt.file.endsWith("stub_kernel.py")));
            assertEquals("PackagedPythonException", e.getSerializedThrowable().clazz);

            // acknowledging the failed call fails with its error and the kernel's log tail
            SocketBlockLinkKernelException ack = assertThrows(SocketBlockLinkKernelException.class,
                    () -> link.acknowledgeLastCall(kernel, "divide", "Not acknowledged"));
            assertEquals("division by zero", ack.getMessage());
            // The kernel's own log line about the failure is carried in the exception's log tail.
            assertTrue(ack.getLogTail().lines.contains("stub kernel: divide failed: division by zero"));
            // the link stays in step
            assertEquals(2, link.execute(Map.of("cmd", "sum", "values", List.of(2)), JsonObject.class, "x").get("result").getAsInt());

            // Not in try-with-resources, because close is the call expected to throw.
            OutputStream os = link.executeWithAsyncStreamAsync(Map.of("cmd", "ingest"), OutputStream.class).call();
            // "abc" is not a number, so the child fails the ingest, and the error surfaces only at
            // close with a ValueError.
            os.write("1\nabc\n".getBytes(StandardCharsets.UTF_8));
            SocketBlockLinkKernelException ingest = assertThrows(SocketBlockLinkKernelException.class, os::close);
            assertEquals("Failed to write data", ingest.title);
            assertEquals("ValueError", ingest.error.getPythonExceptionClassName());

            // a child dying before its output stream ends fails the call instead of giving a cut output
            assertThrows(SocketBlockLinkIOException.class,
                    () -> link.executeStream(Map.of("cmd", "exit", "code", 3, "message", "bye"), new ByteArrayOutputStream()));
            kernel.kill();
        }
    }

    @Test
    public void asyncModeStreamsFailsCancelsAndStops() throws Exception {
        try (ResponderKernelLink link = new ResponderKernelLink()) {
            StubKernel kernel = StubKernel.started("async", link, "async");
            // The async API runs over the same link, which the child serves in "async" mode.
            AsyncJavaLink async = link.getBlockLink().getAsyncLink();
            assertEquals(6, async.request(Map.of("cmd", "sum", "values", List.of(1, 2, 3)), JsonObject.class).get("result").getAsInt());
            // countdown from 3 streams three messages, collected in order.
            assertEquals(List.of(3, 2, 1), async.asyncStreamRequest(Map.of("cmd", "countdown", "from", 3), JsonObject.class)
                    .map(o -> o.get("value").getAsInt()).collectList().block());

            // The identity error mapper keeps the RequestFailedException as the cause of the
            // ExecutionException.
            ExecutionException failed = assertThrows(ExecutionException.class,
                    () -> async.asyncSendRequest(Map.of("cmd", "divide", "a", 1, "b", 0), JsonObject.class, (Function<Throwable, Throwable>) e -> e).get());
            assertEquals("builtins.ZeroDivisionError", ((RequestFailedException) failed.getCause()).pythonExceptionPath);

            // taking two values cancels the subscription, which sends CANCEL to the child
            assertEquals(2, async.asyncStreamRequest(Map.of("cmd", "countdown", "from", 1000, "delay", 0.05), JsonObject.class)
                    .take(2).count().block());
            long deadline = System.currentTimeMillis() + 5000;
            // Polls the child's log every 20 ms for up to 5 s, until it reports the cancel with
            // the number of results it had sent.
            while (kernel.getLogTail().lines.stream().noneMatch(l -> l.matches("stub kernel: request .* cancelled after \\d+ result\\(s\\)"))) {
                assertTrue(System.currentTimeMillis() < deadline, "child never saw the CANCEL");
                Thread.sleep(20);
            }
            link.close(); // STOP, answered by STOPPED
            // A clean stop gives return code 0 and a final "stopped" line.
            kernel.waitForShutdown();
            assertEquals(0, kernel.getReturnCode());
            assertTrue(kernel.getLogTail().lines.contains("stub kernel: stopped"));
        }
    }

    @Test
    public void childMustSendTheSecretFirst() throws Exception {
        try (ResponderKernelLink link = new ResponderKernelLink()) {
            StubKernel impostor = new StubKernel("impostor", link, "sync");
            // Sixteen "x" characters are not the link's secret, so the start fails with a
            // SecurityException, and the child is then force-killed.
            assertThrows(SecurityException.class, () -> impostor.start("x".repeat(16), false));
            impostor.killWithoutMercy();
        }
        // a first connection with an over-long first block is dropped, and the next one is waited for
        try (ResponderKernelLink link = new ResponderKernelLink(); Socket squatter = new Socket("127.0.0.1", link.getPort())) {
            // DataOutputStream writes 100 as a 4-byte big-endian length, and the socket stays open
            // until the try ends.
            new DataOutputStream(squatter.getOutputStream()).writeInt(100);
            StubKernel kernel = StubKernel.started("after-squatter", link, "sync");
            // The real child, started after the squatter, is served normally.
            assertEquals(4, link.execute(Map.of("cmd", "sum", "values", List.of(4)), JsonObject.class).get("result").getAsInt());
            kernel.kill();
        }
    }
}
