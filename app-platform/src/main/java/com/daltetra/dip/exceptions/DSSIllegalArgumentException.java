package com.daltetra.dip.exceptions;

import com.daltetra.dip.utils.ErrorContext;

/**
 * Marks a generic IllegalArgumentException, as opposed to a more specific one.
 */
public class DSSIllegalArgumentException extends IllegalArgumentException {
    /**
     * Generic illegal-argument error; its message is prefixed with the current error context text.
     */
    private static final long serialVersionUID = 1L;

    public DSSIllegalArgumentException(String message) {
        super(ErrorContext.format() + message);
    }

    public DSSIllegalArgumentException(String message, Throwable cause) {
        super(ErrorContext.format() + message, cause);
    }
}
