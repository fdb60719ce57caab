/*
 * Runs futures in-process through NoRemoteFutureService. The tests cover progress and log polling
 * while a job runs, one-time delivery of the final result, abort through hooks the job registers,
 * and rethrow of the job's failure. Each test builds a Job whose body is a lambda, and the latch
 * go hands control between the test thread and that body. JUnit's default per-method lifecycle
 * gives each test a fresh service and latch.
 */
package com.daltetra.dip.futures;

import static org.junit.jupiter.api.Assertions.*;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.SmartLogTail;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.SocketException;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class NoRemoteFutureServiceTest {
    private final NoRemoteFutureService service = new NoRemoteFutureService();
    /**
     * Count of 1: the first test's job waits on it, while in the abort test the job counts it down
     * and the test waits.
     */
    private final CountDownLatch go = new CountDownLatch(1);

    /** A future as the product defines one: its body, its log tail and its result */
    static class Job extends FutureThreadBase<String> {
        /**
         * The job body appends to this builder, and getLog returns its current snapshot to the
         * service.
         */
        final DKUtils.SmartLogTailBuilder log = new DKUtils.SmartLogTailBuilder();
        /**
         * The body receives the job itself, so it can write the log and set result.
         */
        final ExceptionUtils.ThrowingConsumer<Job, Exception> body;
        String result;

        Job(ExceptionUtils.ThrowingConsumer<Job, Exception> body) {
            super("tenant", "job");
            this.body = body;
        }
        public void execute() throws Exception { body.accept(this); }
        public String getResult() { return result; }
        public SmartLogTail getLog() { return log.get(); }
        public FuturePayload getPayload() { return FuturePayload.newSimple("test", "Test job"); }
        public double getDangerosity() { return 0; }
        public String getOwnerIdentifier() { return "tester"; }
        public void preExecute() {}
    }

    @BeforeAll
    static void config(@TempDir java.nio.file.Path dir) {
        // Both directories point at the JUnit temporary folder, set once before any future runs.
        DKUApp.configureNoConfig(dir.toString(), dir.toString());
    }

    @Test
    public void futureReportsProgressAndLogThenHandsItsResultOutOnce() throws Exception {
        Job job = new Job(j -> {
            // Pushes a progress state with target 3; try-with-resources pops it when the counting
            // loop ends.
            try (FutureProgress.AutocloseableFutureProgressState state = FutureProgress.pushAutoCloseableState("Counting", 3, FutureProgressState.StateUnit.NONE)) {
                for (int i = 1; i <= 3; i++) {
                    FutureProgress.incrementState(1);
                    j.log.appendLine("step " + i);
                    // Blocks after the second step, so the test sees exactly cur 2 and two log
                    // lines, with no race.
                    if (i == 2) {
                        go.await();
                    }
                }
            }
            j.result = "counted 3";
        });
        // The job is blocked on go, so the first response is still alive.
        FutureResponse<String> first = service.runFuture(job, 100, null);
        assertTrue(first.alive);
        assertTrue(first.jobId.startsWith("job_"));
        FutureResponse<String> update = service.getUpdate(job.jobId);
        // Polls until two lines appear; the job is then parked at step 2, which makes the progress
        // checks below deterministic.
        while (update.log.lines.size() < 2) {
            Thread.sleep(10);
            update = service.getUpdate(job.jobId);
        }
        FutureProgressState counting = update.progress.safePeek();
        assertEquals("Counting", counting.name);
        assertEquals(2, counting.cur);
        assertEquals(3, counting.target);

        // Releases the job so it can finish step 3 and set its result.
        go.countDown();
        FutureResponse<String> last = service.waitForFinalResponse(job.jobId);
        assertEquals("counted 3", last.result);
        assertEquals(3, last.log.lines.size());
        // Once the final response has been given out, the job id is forgotten and a later update
        // fails with the JOB_ID_NOT_FOUND prefix.
        IllegalArgumentException gone = assertThrows(IllegalArgumentException.class, () -> service.getUpdate(job.jobId));
        assertTrue(gone.getMessage().startsWith(FutureServiceBase.JOB_ID_NOT_FOUND));
    }

    @Test
    public void abortRunsTheHooksOfTheFuture() throws Exception {
        // accept() ignores interrupts: the job's own hook closes the socket to end it
        Job job = new Job(j -> {
            // Port 0 asks the OS for a free port. The hook is pushed after the socket exists, so
            // closing it from the hook ends accept().
            try (ServerSocket server = new ServerSocket(0);
                 FutureAborter.AutoCloseableAbortHook hook = FutureAborter.pushAutoCloseableHook(() -> {
                     j.log.appendLine("closing");
                     IOUtils.closeQuietly(server);
                 })) {
                // Counted down only after the hook is pushed, so the test's abort cannot arrive
                // before a hook is in place.
                go.countDown();
                server.accept();
            }
        });
        // Returns without waiting, and the test then waits on go for the job to reach accept().
        service.registerAndStartNoWait(job);
        go.await();
        service.abort(job.jobId);
        FutureResponse<String> aborted = service.waitForFinalResponse(job.jobId);
        assertTrue(aborted.aborted);
        assertNull(aborted.result);
        // The hook's log line is the first, and only, line the job wrote.
        assertEquals("closing", aborted.log.lines.get(0));
        // The SocketException from the closed accept is stored on the job, while the response
        // reports aborted with no result.
        assertInstanceOf(SocketException.class, job.storedException);
    }

    @Test
    public void failureOfTheFutureIsRethrownToItsPoller() throws Exception {
        IOException failure = new IOException("disk full");
        Job job = new Job(j -> {
            throw failure;
        });
        FutureResponse<String> first = service.runFuture(job, 0, null);
        // The poller gets the very same exception instance the body threw, not a wrapper.
        assertSame(failure, assertThrows(IOException.class, () -> service.waitForFinalResponse(first)));
        // A failed job is also dropped once its final response has been delivered.
        assertThrows(IllegalArgumentException.class, () -> service.getUpdate(job.jobId));
    }
}
