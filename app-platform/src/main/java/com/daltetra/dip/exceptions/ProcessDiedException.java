package com.daltetra.dip.exceptions;

import com.daltetra.dip.utils.SmartLogTail;

import java.io.IOException;

/**
 * A child process (e.g. a kernel) died: carries its exit code, the tail of its log and an
 * optional hint on how to investigate.
 */
public class ProcessDiedException extends IOException implements ExceptionWithLogTail, ExceptionWithDebuggingHint {

    private static final long serialVersionUID = 1L;

    private final SmartLogTail logTail;
    private final DebuggingHint debuggingHint;
    /**
     * Boxed so that an unknown exit code can be null.
     */
    private final Integer exitCode;

    public ProcessDiedException(String message, SmartLogTail logTail, DebuggingHint debuggingHint, Integer exitCode) {
        // No cause is kept; the details travel only in the log tail, the hint and the exit code.
        super(message);
        this.logTail = logTail;
        this.debuggingHint = debuggingHint;
        this.exitCode = exitCode;
    }

    @Override
    public SmartLogTail getLogTail() {
        return logTail;
    }

    @Override
    public DebuggingHint getDebuggingHint() {
        return debuggingHint;
    }

    /** Null when unknown */
    public Integer getExitCode() {
        return exitCode;
    }
}
