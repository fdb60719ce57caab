package com.daltetra.dip.transactions.exceptions;

import java.io.IOError;
import java.io.IOException;

/**
 * This is a marking class to signal that this exception is meant to be
 * a final exception in the sense that it probably means that this transaction failed to be reverted
 * or something very wrong happened during the transaction that makes it's new state corrupted or unpredictable.
 * We thus need to avoid any other write transaction, and ideally a restart is required.
 */
public class TransactionBadlyFailedError extends IOError {
    
    private static final long serialVersionUID = -6713825638500695049L;

    /**
     * Wraps the cause unchanged, so the IOError's message and stack trace are those of the cause.
     */
    public TransactionBadlyFailedError(Throwable cause) {
        super(cause);
    }
    
    /**
     * The message is carried by an IOException built here, since IOError itself only takes a
     * cause.
     */
    public TransactionBadlyFailedError(String message) {
        this(new IOException(message));
    }
    
    public TransactionBadlyFailedError(String message, Throwable t) {
        this(new IOException(message, t));
    }
}
