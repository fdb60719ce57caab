/*
 * A Git failure thrown as an IOException subclass, so code that catches IOException, which
 * IGitManager.commit declares, also receives it.
 */
package com.daltetra.dip.transactions.git;

import java.io.IOException;

public class TransactionGitException extends IOException {
    private static final long serialVersionUID = -106831591870176333L;

    public TransactionGitException() {
        super();
    }

    public TransactionGitException(String msg) {
        super(msg);
    }

    public TransactionGitException(String msg, Throwable t) {
        super(msg, t);
    }
}
