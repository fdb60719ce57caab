package com.daltetra.dip.transactions.exceptions;

import java.io.IOError;

/**
 * This exception is used when some manipulations are attempted out of a given transaction closure
 */
public class TransactionContextError extends IOError {
    private static final long serialVersionUID = 8954497222245969977L;

    /**
     * IOError accepts only a cause, so the message travels inside a RuntimeException.
     */
    public TransactionContextError(String msg) {
        super(new RuntimeException(msg));
    }
}
