package com.daltetra.dip.warnings;

/**
 * Warnings raised during an operation.
 */
public class WarningsContext {

    /** Serializable description of a (possibly foreign) throwable: class, message and stack text */
    public static class SerializedThrowable {
        public String clazz;
        public String message;
        public String stack;

        public SerializedThrowable() {}

        /**
         * Only message is set; clazz and stack stay null.
         */
        public SerializedThrowable(String message) {
            this.message = message;
        }
    }
}
