package com.daltetra.dip.futures;

import com.daltetra.dip.utils.DKULogger;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * Thread-bound registry of abort hooks of a running future.
 *
 * The future's own thread calls init() and then pushes hooks around abortable operations
 * (pushAutoCloseableHook, popped on close). abort() is called from another thread (the one asking
 * for the abort) and runs the hooks currently pushed, the most recent first. A hook pushed after
 * the abort runs at once, on the pushing thread, so that later operations are aborted too.
 */
public class FutureAborter {
    private static final DKULogger logger = DKULogger.getLogger("dku.futures.aborter");

    /**
     * Holds one aborter per thread; a thread that never called init sees null and registers
     * nothing.
     */
    private static final ThreadLocal<FutureAborter> current = new ThreadLocal<>();

    private final Deque<Runnable> hooks = new ArrayDeque<>();
    /**
     * Guarded by this aborter's monitor, like hooks, because abort runs on another thread.
     */
    private boolean aborted;

    private FutureAborter() {}

    /** Binds a new aborter to the current thread and returns it */
    public static FutureAborter init() {
        FutureAborter aborter = new FutureAborter();
        // Replaces any aborter already bound to this thread.
        current.set(aborter);
        return aborter;
    }

    /** Unbinds the aborter of the current thread */
    public static void deinit() {
        current.remove();
    }

    /**
     * Pushes a hook on the aborter of the current thread, and returns the handle that pops it.
     * Outside a future (no aborter bound) nothing is registered.
     */
    public static AutoCloseableAbortHook pushAutoCloseableHook(Runnable hook) {
        FutureAborter aborter = current.get();
        if (aborter == null) {
            // This handle has no aborter, so its close does nothing.
            return new AutoCloseableAbortHook(null, hook);
        }
        boolean runNow;
        // The push and the aborted check share one lock. A hook is therefore either copied by
        // abort or sees aborted already set and runs here, and it never misses both.
        synchronized (aborter) {
            aborter.hooks.push(hook);
            runNow = aborter.aborted;
        }
        if (runNow) {
            logger.info("Future already aborted, running abort hook at once");
            // Runs outside the lock, so a slow hook does not block abort or close.
            runHook(hook);
        }
        return new AutoCloseableAbortHook(aborter, hook);
    }

    /**
     * Runs the pushed hooks, most recent first. A hook that fails does not prevent the others from
     * running.
     */
    public void abort() {
        List<Runnable> toRun;
        synchronized (this) {
            aborted = true;
            // The hooks are copied under the lock and run outside it, so a hook may close handles
            // without blocking. An ArrayDeque iterates from the last push, which gives most recent
            // first.
            toRun = new ArrayList<>(hooks);
        }
        logger.info("Aborting future, running " + toRun.size() + " abort hook(s)");
        for (Runnable hook : toRun) {
            runHook(hook);
        }
    }

    private static void runHook(Runnable hook) {
        try {
            hook.run();
        } catch (Exception e) {
            logger.warn("Abort hook failed", e);
        }
    }

    /** Handle on a pushed hook: close() pops it */
    public static class AutoCloseableAbortHook implements AutoCloseable {
        private final FutureAborter aborter;
        private final Runnable hook;

        private AutoCloseableAbortHook(FutureAborter aborter, Runnable hook) {
            this.aborter = aborter;
            this.hook = hook;
        }

        @Override
        public void close() {
            if (aborter != null) {
                synchronized (aborter) {
                    // Removes one occurrence, so the same Runnable pushed twice needs two closes.
                    // A hook that abort has already run is still removed here.
                    aborter.hooks.removeFirstOccurrence(hook);
                }
            }
        }
    }
}
