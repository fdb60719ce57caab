package com.daltetra.dip.utils;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Per-thread context (for example "In project FOO") prepended to error messages built on that thread.
 */
public class ErrorContext {
    private static final ThreadLocal<Deque<String>> contexts = ThreadLocal.withInitial(ArrayDeque::new);

    private ErrorContext() {
    }

    /** Enters a context on the current thread; must be balanced by pop(), typically in a finally block. */
    public static void push(String context) {
        contexts.get().addLast(context);
    }

    /** Leaves the innermost context of the current thread; does nothing when there is none. */
    public static void pop() {
        Deque<String> stack = contexts.get();
        if (!stack.isEmpty()) {
            stack.removeLast();
        }
        // Drops the thread's deque once it is empty, so a thread that has left every context keeps
        // no entry in the ThreadLocal.
        if (stack.isEmpty()) {
            contexts.remove();
        }
    }

    /** The message prefix for the current thread: "" without context, else "ctx1, ctx2: ". */
    public static String format() {
        Deque<String> stack = contexts.get();
        if (stack.isEmpty()) {
            // contexts.get() has just created an entry if there was none, so it is removed to
            // leave threads without context as they were.
            contexts.remove();
            return "";
        }
        // Outermost first: push("In project FOO") then push("In recipe X") gives "In project FOO,
        // In recipe X: ".
        return String.join(", ", stack) + ": ";
    }

    public static IllegalArgumentException iae(String message) {
        return new IllegalArgumentException(format() + message);
    }

    public static IllegalArgumentException iae(String message, Throwable cause) {
        return new IllegalArgumentException(format() + message, cause);
    }

    public static IllegalArgumentException iaef(String format, Object... args) {
        return iae(String.format(format, args));
    }
}
