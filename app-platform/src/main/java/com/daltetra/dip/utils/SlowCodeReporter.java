package com.daltetra.dip.utils;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * Reports slow code paths marked with PerfUtils.markSlowCode(). What a slow path is depends on where the
 * code runs (for example inside a backend transaction), so the context is captured by a capturer
 * registered by that layer; without capturer, or when it returns null, marks are ignored. Each distinct
 * path (name and deduplication stack) is logged once.
 */
public class SlowCodeReporter {
    private static final DKULogger logger = DKULogger.getLogger("dku.perf.slowcode");
    /** Bound on remembered paths; beyond it, new paths are logged every time. */
    private static final int MAX_REMEMBERED_PATHS = 1000;

    /**
     * Volatile so a capturer set by one thread is seen by marks on other threads without locking.
     */
    private static volatile Supplier<? extends SlowCodeContext> contextCapturer;
    private static final Set<String> reportedPaths = ConcurrentHashMap.newKeySet();

    private SlowCodeReporter() {
    }

    /** One occurrence of a slow code path. */
    public static abstract class SlowCodeContext {
        private final String name;

        protected SlowCodeContext(String name) {
            this.name = name;
        }

        /** The report sent for this occurrence. */
        public abstract JsonObject serialize();

        /** The stack of the code that was marked slow. */
        public abstract List<StackTraceElement> getStackTrace();

        /** A shorter stack, used to deduplicate reports of the same path. */
        public abstract List<StackTraceElement> getSimpleStackTrace();
    }

    /**
     * Sets what captures the context of a mark; it is called synchronously from markSlowCode, so the stack
     * contains the marker frame. Null disables reporting.
     */
    public static void setContextCapturer(Supplier<? extends SlowCodeContext> capturer) {
        contextCapturer = capturer;
    }

    static void report() {
        // Read once into a local, so a concurrent setContextCapturer(null) cannot cause a
        // NullPointerException between the check and the call.
        Supplier<? extends SlowCodeContext> capturer = contextCapturer;
        if (capturer == null) {
            return;
        }
        SlowCodeContext context;
        // A failing capturer must not break the marked code, such as an HTTP request; the failure
        // is logged and the mark dropped.
        try {
            context = capturer.get();
        } catch (RuntimeException e) {
            logger.warn("Failed to capture slow code context", e);
            return;
        }
        if (context == null) {
            return;
        }
        // The name is part of the key: the same simple stack under two names is reported twice.
        String key = context.name + "\n" + StackUtils.getStringStack(context.getSimpleStackTrace());
        // Check and add are not atomic, so two threads hitting a new path at once may both log it.
        if (reportedPaths.contains(key)) {
            return;
        }
        // Racing threads can push the set slightly past the bound.
        if (reportedPaths.size() < MAX_REMEMBERED_PATHS) {
            reportedPaths.add(key);
        }
        logger.warn("Slow code path detected (" + context.name + "): " + context.serialize());
    }
}
