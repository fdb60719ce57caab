package com.daltetra.dip.utils;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Exception text helpers and adapters for lambdas throwing checked exceptions.
 */
public class ExceptionUtils {
    private static final String CAUSED_BY = ", caused by: ";
    private static final String HTML_START = "<span>";
    private static final String HTML_END = "</span>";

    private ExceptionUtils() {
    }

    @FunctionalInterface
    public interface ThrowingRunnable<E extends Exception> {
        void run() throws E;
    }

    @FunctionalInterface
    public interface ThrowingFunction<T, R, E extends Exception> {
        R apply(T t) throws E;
    }

    @FunctionalInterface
    public interface ThrowingConsumer<T, E extends Exception> {
        void accept(T t) throws E;
    }

    @FunctionalInterface
    public interface ThrowingPredicate<T, E extends Exception> {
        boolean test(T t) throws E;
    }

    /** "SimpleClassName: message", or just the class name when there is no message. */
    public static String formatMessage(Throwable t) {
        String name = t.getClass().getSimpleName();
        // getSimpleName() is empty for anonymous classes, so the binary name is used instead.
        if (name.isEmpty()) {
            name = t.getClass().getName();
        }
        return t.getMessage() == null ? name : name + ": " + t.getMessage();
    }

    /**
     * The message of t followed by its causes: "message, caused by: IOException: cause message". A cause
     * whose text is already the wrapper's message (new Exception(cause)) is not repeated.
     */
    public static String getMessageWithCauses(Throwable t) {
        // A null message is replaced by the class name so that the text never starts with "null".
        StringBuilder sb = new StringBuilder(t.getMessage() != null ? t.getMessage() : formatMessage(t));
        appendCauses(sb, t, false);
        return sb.toString();
    }

    /** Same as getMessageWithCauses, as escaped HTML: a span holding err-msg and err-type spans. */
    public static String getMessageWithCausesHTML(Throwable t) {
        StringBuilder sb = new StringBuilder(HTML_START);
        if (t.getMessage() != null) {
            sb.append("<span class=\"err-msg\">").append(escape(t.getMessage())).append(HTML_END);
        } else {
            appendHTML(sb, t);
        }
        appendCauses(sb, t, true);
        return sb.append(HTML_END).toString();
    }

    /**
     * Appends t and its causes to a message built by getMessageWithCauses or getMessageWithCausesHTML. A
     * message starting with "&lt;span&gt;" is taken as HTML: the causes are escaped and put inside the
     * outer span.
     */
    public static String appendCause(String message, Throwable t) {
        if (t == null) {
            return message;
        }
        if (message == null) {
            message = "";
        }
        boolean html = message.startsWith(HTML_START);
        // No separator is added before the first part when the message is empty.
        StringBuilder added = new StringBuilder(message.isEmpty() ? "" : CAUSED_BY);
        if (html) {
            appendHTML(added, t);
        } else {
            added.append(formatMessage(t));
        }
        appendCauses(added, t, html);
        if (!html) {
            return message + added;
        }
        // "<span" counts every opening tag, including those with a class attribute. For
        // "<span><span class=\"err-msg\">x</span></span>" this gives 2 - 2 = 0.
        int unclosed = count(message, "<span") - count(message, HTML_END);
        // The message ends with the outer span here, so the causes are inserted just before its
        // last closing tag.
        if (unclosed <= 0 && message.endsWith(HTML_END)) {
            // Balanced: insert inside the outer span
            return message.substring(0, message.length() - HTML_END.length()) + added + HTML_END;
        }
        // Otherwise the causes are appended after the message, and one closing tag is added for
        // each span left open.
        StringBuilder sb = new StringBuilder(message).append(added);
        for (int i = 0; i < unclosed; i++) {
            sb.append(HTML_END);
        }
        return sb.toString();
    }

    /** Whether t or one of its causes has a message containing the given text. */
    public static boolean hasCauseWithMessage(Throwable t, String message) {
        // Identity set: the loop ends on a cycle in the cause chain instead of looping forever.
        Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Throwable cur = t; cur != null && seen.add(cur); cur = cur.getCause()) {
            if (cur.getMessage() != null && cur.getMessage().contains(message)) {
                return true;
            }
        }
        return false;
    }

    /** Adapts a function throwing checked exceptions; they are rethrown wrapped in an unchecked exception. */
    public static <T, R, E extends Exception> Function<T, R> checkedFunction(ThrowingFunction<T, R, E> f) {
        return t -> {
            try {
                return f.apply(t);
            } catch (Exception e) {
                throw unchecked(e);
            }
        };
    }

    /** Adapts a predicate throwing checked exceptions; they are rethrown wrapped in an unchecked exception. */
    public static <T, E extends Exception> Predicate<T> checkedPredicate(ThrowingPredicate<T, E> p) {
        return t -> {
            try {
                return p.test(t);
            } catch (Exception e) {
                throw unchecked(e);
            }
        };
    }

    private static RuntimeException unchecked(Exception e) {
        // Unchecked exceptions are rethrown as they are, so callers can still catch their own
        // type.
        if (e instanceof RuntimeException) {
            return (RuntimeException) e;
        } else if (e instanceof IOException) {
            // IOException gets its dedicated unchecked wrapper rather than a plain
            // RuntimeException.
            return new UncheckedIOException((IOException) e);
        }
        return new RuntimeException(e);
    }

    private static void appendCauses(StringBuilder sb, Throwable t, boolean html) {
        Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        seen.add(t);
        Throwable previous = t;
        // seen.add fails on a cause already visited, so a cyclic chain ends the loop.
        for (Throwable cur = t.getCause(); cur != null && seen.add(cur); cur = cur.getCause()) {
            // new Exception(cause) sets the wrapper's message to cause.toString(), so that cause
            // would only repeat the text already shown.
            boolean repeated = previous.getMessage() != null && previous.getMessage().equals(cur.toString());
            // Moved even when cur is skipped, so the next cause is compared with the one just
            // skipped.
            previous = cur;
            if (repeated) {
                continue;
            }
            sb.append(CAUSED_BY);
            if (html) {
                appendHTML(sb, cur);
            } else {
                sb.append(formatMessage(cur));
            }
        }
    }

    private static void appendHTML(StringBuilder sb, Throwable t) {
        String name = t.getClass().getSimpleName().isEmpty() ? t.getClass().getName() : t.getClass().getSimpleName();
        sb.append("<span class=\"err-type\">").append(escape(name)).append(HTML_END);
        if (t.getMessage() != null) {
            sb.append(": <span class=\"err-msg\">").append(escape(t.getMessage())).append(HTML_END);
        }
    }

    private static String escape(String s) {
        return StringEscapeUtils.escapeHtml(s);
    }

    private static int count(String s, String sub) {
        int n = 0;
        // Counts non-overlapping occurrences; the search resumes after the end of each match.
        for (int i = s.indexOf(sub); i >= 0; i = s.indexOf(sub, i + sub.length())) {
            n++;
        }
        return n;
    }
}
