package com.daltetra.dip.exceptions;

import com.daltetra.dip.utils.ErrorContext;

/**
 * Marks an internal error. Use only when a situation should never happen, ie if the condition checked is guaranteed
 * by upstream checks.
 * Do not use to fail generic preconditions, use an IllegalArgumentException in this case.
 */
public class DSSInternalErrorException extends RuntimeException {
    /**
     * For conditions that upstream checks should already rule out; messages get the error context
     * prefix.
     */
    private static final long serialVersionUID = 1L;

    public DSSInternalErrorException(String message) {
        super(ErrorContext.format() + message);
    }

    public DSSInternalErrorException(String message, Throwable cause) {
        super(ErrorContext.format() + message, cause);
    }
}
