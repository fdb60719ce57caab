/*
 * Runs KernelPool over stub child processes to check start on demand, dispatch, scaling up to the
 * global maximum, cancellation of a queued request, scaling down by strategy, a kill on user
 * request, and death on a failing request. StubController names kernels desc-N, gives each a fresh
 * ResponderKernelLink, starts and kills them on the common pool, and sets tight limits: 2 kernels
 * in all, 1 request at a time per kernel, a 1-second autoscale window and a 3600-second retention.
 * Requests are Run lambdas returning futures, and the test reads kernel states from pool.dump
 * snapshots, polling with await.
 */
package com.daltetra.dip.kernel;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.*;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.exceptions.ProcessDiedException;
import com.daltetra.dip.io.ResponderKernelLink;
import com.daltetra.dip.kernel.KernelPool.DeathReason;
import com.daltetra.dip.kernel.KernelPool.KernelState;
import com.daltetra.dip.kernel.KernelPool.PoolDump.KernelDump;
import com.daltetra.dip.kernels.StubKernel;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.SmartLogTail;
import com.google.gson.JsonElement;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class KernelPoolTest {
    /** Test stand-in for the product's controller (outside code): each kernel is a stub child on its own link */
    static class StubController implements KernelPool.KernelController<StubKernel, String, String> {
        /**
         * Numbers kernels per controller. createKernel is synchronized so that concurrent
         * creations still get distinct ids.
         */
        private int created;

        public synchronized StubKernel createKernel(String desc) {
            try {
                // With desc "python", the first kernel is "python-1" and the second "python-2",
                // the ids the test expects.
                return new StubKernel(desc + "-" + (++created), new ResponderKernelLink(), "sync");
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        public CompletableFuture<Void> startKernel(StubKernel kernel, String desc) {
            // Starts off the caller's thread using the link's own secret; an IOException is
            // rethrown unchecked so the returned future fails.
            return CompletableFuture.runAsync(() -> {
                try {
                    kernel.start(kernel.link.getSecret(), false);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
        }
        public CompletableFuture<Void> killKernel(StubKernel kernel) {
            // Any failure to kill is wrapped so it completes the future exceptionally.
            return CompletableFuture.runAsync(() -> {
                try {
                    kernel.kill();
                } catch (Exception e) {
                    throw new CompletionException(e);
                }
            });
        }
        /**
         * With at most 2 kernels and 1 request each, a third concurrent request must queue.
         */
        public int getGlobalMaxKernelCount() { return 2; }
        public int getAutoscaleTimeWindowSeconds(String desc) { return 1; }
        /**
         * One hour of retention, so the scale-down stops at one kernel within the test.
         */
        public int getMinimumRetentionTimeSeconds(String desc) { return 3600; }
        public int getHardMaxParallelRequests(String desc) { return 1; }
        public int getSoftMaxParallelRequests(String desc) { return 1; }
        public boolean isAlive(StubKernel kernel) { return !kernel.isFinished(); }
        public String getKernelId(StubKernel kernel) { return kernel.getId(); }
        public SmartLogTail getKernelLog(StubKernel kernel) { return kernel.getLogTail(); }
    }

    /** A Run sending one request to the kernel it is given; answers "kernel-id=reply" */
    static KernelPool.Run<String, StubKernel> run(Map<String, Object> request) {
        // Prefixing the reply with the kernel id tells the test which kernel served it. An
        // IOException fails the future through a CompletionException.
        return kernel -> CompletableFuture.supplyAsync(() -> {
            try {
                return kernel.getId() + "=" + kernel.call(request, JsonElement.class, "Failed");
            } catch (IOException e) {
                throw new CompletionException(e);
            }
        });
    }

    @Test
    public void poolStartsKernelsDispatchesScalesAndKillsThem(@TempDir java.nio.file.Path dir) throws Exception {
        DKUApp.configureNoConfig(dir.toString(), dir.toString());
        KernelPool<StubKernel, String, String> pool = new KernelPool<>(new StubController(), "stub", DKULogger.getLogger("test.kernelpool"));
        try {
            // The first request makes the pool start python-1; JsonElement's toString gives the
            // compact JSON compared here.
            assertEquals("python-1={\"result\":6}", pool.handle(run(Map.of("cmd", "sum", "values", List.of(1, 2, 3))), "python", "h", "sum").get(30, SECONDS));

            // a burst of slow requests (one at a time per kernel) scales up to the global max of 2 kernels
            List<CompletableFuture<String>> burst = IntStream.range(0, 8)
                    .mapToObj(i -> pool.handle(run(Map.of("cmd", "countdown", "from", 3, "delay", 0.2)), "python", "h", "slow")).toList();
            // The text before "=" is the kernel id: the burst used both kernels and never a third.
            Set<String> used = burst.stream().map(f -> f.join().split("=")[0]).collect(Collectors.toSet());
            assertEquals(Set.of("python-1", "python-2"), used);
            assertTrue(burst.get(0).join().endsWith("=[{\"value\":3},{\"value\":2},{\"value\":1}]"));

            // a request cancelled while it waits for a kernel is completed by the pool and never runs
            List<CompletableFuture<String>> busy = IntStream.range(0, 2)
                    .mapToObj(i -> pool.handle(run(Map.of("cmd", "countdown", "from", 3, "delay", 0.2)), "python", "h", "slow")).toList();
            AtomicBoolean ran = new AtomicBoolean();
            // Cancelled while still queued: cancel(false) completes the future, and the pool must
            // then skip the Run.
            pool.handle(kernel -> { ran.set(true); return CompletableFuture.completedFuture("ran"); }, "python", "h", "cancelled").cancel(false);
            busy.forEach(CompletableFuture::join);
            // requests are dispatched in order, so the cancelled one would have run before this one
            assertTrue(pool.handle(run(Map.of("cmd", "sum", "values", List.of(1))), "python", "h", "sum").get(30, SECONDS).endsWith("={\"result\":1}"));
            assertFalse(ran.get());

            // idle again: the strategy scales down to the one kernel kept by the retention time
            await(() -> kernels(pool, KernelState.DEAD).size() == 1);
            // The one kernel stopped while idle was stopped by the scaling strategy.
            assertEquals(DeathReason.STRATEGY, kernels(pool, KernelState.DEAD).get(0).deathReason);
            String last = kernels(pool, KernelState.READY).get(0).id;
            // The remaining ready kernel is killed by request and must show USER_REQUEST as its
            // reason.
            pool.killKernel(last, DeathReason.USER_REQUEST);
            await(() -> kernels(pool, KernelState.DEAD).size() == 2);
            assertEquals(DeathReason.USER_REQUEST, kernels(pool, KernelState.DEAD).stream().filter(k -> k.id.equals(last)).findFirst().get().deathReason);
            // The logs of a dead kernel stay readable; its first line is the stub's connection
            // message.
            assertTrue(pool.getKernelLogs(last).get().lines.get(0).startsWith("stub kernel: connected to port"));

            // a child dying on a request: the request fails with ProcessDiedException, the pool buries the kernel
            ExecutionException died = assertThrows(ExecutionException.class,
                    () -> pool.handle(run(Map.of("cmd", "exit", "code", 7, "message", "bye")), "python", "h", "exit").get(30, SECONDS));
            assertEquals(7, ((ProcessDiedException) died.getCause()).getExitCode());
            await(() -> kernels(pool, KernelState.DEAD).stream().anyMatch(k -> k.deathReason == DeathReason.FAIL_RUNNING));
        } finally {
            // Shut down in finally so child processes do not outlive a failed test.
            pool.shutdown();
        }
    }

    private static List<KernelDump> kernels(KernelPool<?, ?, ?> pool, KernelState state) {
        // Each call takes a fresh dump, so polling through it sees state changes.
        return pool.dump(false).streamKernels().filter(k -> k.state == state).toList();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 50 ms and fails with "timed out" after 30 s.
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < deadline, "timed out");
            Thread.sleep(50);
        }
    }
}
