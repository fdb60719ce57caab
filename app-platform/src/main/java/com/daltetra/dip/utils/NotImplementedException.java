package com.daltetra.dip.utils;

/**
 * Thrown by operations that are not supported by an implementation.
 */
public class NotImplementedException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * Fixed message; callers cannot supply their own text.
     */
    public NotImplementedException() {
        super("Not implemented");
    }
}
