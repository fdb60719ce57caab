package com.daltetra.dip.utils;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Forwards java.util.logging records to a log4j logger, mapping levels
 * (SEVERE=ERROR, WARNING=WARN, INFO=INFO, CONFIG/FINE=DEBUG, FINER/FINEST=TRACE).
 */
public class Jul2Log4JHandler extends Handler {
    // JUL keeps only weak references to its loggers: bridged ones are pinned so their setup stays
    private static final Set<java.util.logging.Logger> bridgedLoggers = ConcurrentHashMap.newKeySet();

    private final Logger target;
    private final SimpleFormatter formatter = new SimpleFormatter();

    public Jul2Log4JHandler(Logger target) {
        this.target = target;
    }

    /**
     * Routes all records of the JUL logger to the log4j target instead of the JUL parent handlers.
     * A previous bridge on the same JUL logger is replaced.
     */
    public void bridge(java.util.logging.Logger julLogger) {
        // Earlier bridge handlers are removed first, so calling bridge again on the same logger
        // does not log each record twice.
        for (Handler h : julLogger.getHandlers()) {
            if (h instanceof Jul2Log4JHandler) julLogger.removeHandler(h);
        }
        // Without this, records would also reach the parent JUL handlers and be written a second
        // time.
        julLogger.setUseParentHandlers(false);
        // Filtering is left to log4j, so later log4j level changes apply
        julLogger.setLevel(java.util.logging.Level.ALL);
        julLogger.addHandler(this);
        bridgedLoggers.add(julLogger);
    }

    @Override
    public void publish(LogRecord record) {
        if (record == null) return;
        Level level = toLog4J(record.getLevel());
        // The log4j level is checked before formatting, so records log4j would drop are never
        // formatted.
        if (!target.isEnabledFor(level)) return;
        String msg;
        try {
            // formatMessage fills in parameters; if it throws, the raw message is logged rather
            // than losing the record.
            msg = formatter.formatMessage(record);
        } catch (RuntimeException e) {
            msg = record.getMessage();
        }
        target.log(level, msg, record.getThrown());
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() {
    }

    /**
     * Custom JUL levels map by value to the nearest standard level below, e.g. 850 (between INFO
     * 800 and WARNING 900) gives INFO.
     */
    private static Level toLog4J(java.util.logging.Level level) {
        int v = level.intValue();
        if (v >= java.util.logging.Level.SEVERE.intValue()) return Level.ERROR;
        if (v >= java.util.logging.Level.WARNING.intValue()) return Level.WARN;
        if (v >= java.util.logging.Level.INFO.intValue()) return Level.INFO;
        // CONFIG (700) also lands here.
        if (v >= java.util.logging.Level.FINE.intValue()) return Level.DEBUG;
        return Level.TRACE;
    }
}
