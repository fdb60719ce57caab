package com.daltetra.dip.utils;

import com.daltetra.dip.logging.LimitedLogFactory;

import java.util.IllegalFormatException;
import java.util.function.Supplier;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

/**
 * Thin wrapper over a log4j 1.x logger, adding printf-style "V" variants and lazy messages.
 * Events are logged with this class as the caller boundary, so log4j location info points at the
 * real caller.
 */
public class DKULogger {
    /**
     * Passed to log4j as the caller boundary: frames of this class are skipped when finding the
     * location.
     */
    private static final String FQCN = DKULogger.class.getName();
    /**
     * System.nanoTime values; only differences between them mean anything.
     */
    private static final ThreadLocal<Long> currentCallStart = new ThreadLocal<>();

    static {
        // The thread loading the logging layer (usually main) becomes a root for NDC inheritance
        InheritableNDC.register();
    }

    private final Logger logger;

    private DKULogger(Logger logger) {
        this.logger = logger;
    }

    public static DKULogger getLogger(String name) {
        return new DKULogger(Logger.getLogger(name));
    }

    public static DKULogger getLogger(Class<?> clazz) {
        return getLogger(clazz.getName());
    }

    /** The underlying log4j logger, for APIs that need one */
    public static Logger getRealLogger(String name) {
        return Logger.getLogger(name);
    }

    /** Marks the start of the "current call" on this thread */
    public static void startCurrentCall() {
        currentCallStart.set(System.nanoTime());
    }

    /**
     * Ends the current call of this thread and returns its duration in milliseconds (0 if no call
     * was started on this thread).
     */
    public static long endCurrentCall() {
        Long start = currentCallStart.get();
        // Removed so a pooled thread carries no start into a later call; a second endCurrentCall
        // returns 0.
        currentCallStart.remove();
        // Truncated to whole milliseconds: a call started 2,500,000 ns ago gives 2.
        return start == null ? 0 : (System.nanoTime() - start) / 1_000_000L;
    }

    public boolean isTraceEnabled() { return logger.isTraceEnabled(); }
    public boolean isDebugEnabled() { return logger.isDebugEnabled(); }
    public boolean isInfoEnabled() { return logger.isInfoEnabled(); }

    public void trace(String msg) { log(Level.TRACE, msg, null); }
    public void trace(Supplier<String> msg) {
        // The supplier is only evaluated when trace is enabled.
        if (logger.isTraceEnabled()) log(Level.TRACE, msg.get(), null);
    }

    public void debug(String msg) { log(Level.DEBUG, msg, null); }
    public void debug(String msg, Throwable t) { log(Level.DEBUG, msg, t); }

    public void info(Object msg) { log(Level.INFO, msg, null); }
    public void info(String msg) { log(Level.INFO, msg, null); }
    public void info(String msg, Throwable t) { log(Level.INFO, msg, t); }

    public void warn(String msg) { log(Level.WARN, msg, null); }
    public void warn(String msg, Throwable t) { log(Level.WARN, msg, t); }

    public void error(String msg) { log(Level.ERROR, msg, null); }
    public void error(String msg, Throwable t) { log(Level.ERROR, msg, t); }
    /**
     * A null throwable gives a null message.
     */
    public void error(Throwable t) { log(Level.ERROR, t == null ? null : t.toString(), t); }

    public void fatal(String msg, Throwable t) { log(Level.FATAL, msg, t); }

    public void traceV(String fmt, Object... args) { logV(Level.TRACE, null, fmt, args); }
    public void debugV(String fmt, Object... args) { logV(Level.DEBUG, null, fmt, args); }
    public void infoV(String fmt, Object... args) { logV(Level.INFO, null, fmt, args); }
    public void warnV(String fmt, Object... args) { logV(Level.WARN, null, fmt, args); }
    public void warnV(Throwable t, String fmt, Object... args) { logV(Level.WARN, t, fmt, args); }
    public void errorV(String fmt, Object... args) { logV(Level.ERROR, null, fmt, args); }
    public void errorV(Throwable t, String fmt, Object... args) { logV(Level.ERROR, t, fmt, args); }

    private void log(Priority level, Object msg, Throwable t) {
        // The level check is left to log4j, so callers of these methods build their string even
        // when the level is off.
        logger.log(FQCN, level, LimitedLogFactory.clip(msg), t);
    }

    /** The message is only formatted when the level is enabled; a bad format never throws */
    private void logV(Level level, Throwable t, String fmt, Object... args) {
        // Checked first so a disabled level costs no formatting.
        if (!logger.isEnabledFor(level)) return;
        String msg;
        try {
            msg = String.format(fmt, args);
        } catch (IllegalFormatException | NullPointerException e) {
            StringBuilder sb = new StringBuilder(String.valueOf(fmt));
            if (args != null) for (Object arg : args) sb.append(" ").append(arg);
            msg = sb.toString();
        }
        logger.log(FQCN, level, LimitedLogFactory.clip(msg), t);
    }
}
