package com.daltetra.dip.exceptions;

/**
 * An exception that carries a hint on how to investigate it, sent along with the serialized error.
 */
public interface ExceptionWithDebuggingHint {
    /** May be null when there is no hint */
    DebuggingHint getDebuggingHint();

    /** Serialized as JSON with the fields title and details */
    public static class DebuggingHint {
        /**
         * Plain public fields with no defaults, so either may be null.
         */
        public String title;
        public String details;
    }
}
