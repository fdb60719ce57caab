/*
 * Wraps an existing transaction reference so that reads, path resolution, liveness and debug info
 * all go to that reference, while closing the wrapper never calls close on it. When built with
 * detachOnClose, closing only detaches this wrapper from the TransactionContext, asserting that a
 * transaction is attached before the detach and none is after.
 */
package com.daltetra.dip.transactions.impl;

import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.TransactionDebugInfo;
import com.daltetra.dip.transactions.fs.ProxiedReadOnlyFS;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.ifaces.ReadOnlyFS;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.transactions.ifaces.TransactionRef;

import java.io.File;

public class CloseShieldTransaction extends ProxiedReadOnlyFS implements Transaction {

    private final TransactionRef transactionRef;

    /**
     * When false, close does nothing at all, so whoever holds the reference stays responsible for
     * ending it.
     */
    private final boolean detachOnClose;

    public CloseShieldTransaction(TransactionRef transactionRef, boolean detachOnClose) {
        this.transactionRef = transactionRef;
        this.detachOnClose = detachOnClose;
    }

    @Override
    public void close() {
        // The two assertions bracket the detach, so a close on a thread whose context does not
        // hold exactly this attachment fails rather than silently leaving state behind.
        if (detachOnClose) {
            TransactionContext.assertAttachedTransaction();
            TransactionContext.detach(this);
            TransactionContext.assertNoAttachedTransaction();
        }
    }

    @Override
    public boolean isAlive() {
        return transactionRef.isAlive();
    }

    @Override
    protected ReadOnlyFS getDelegateFS() {
        return transactionRef;
    }

    @Override
    public File resolve(RelFile file) {
        return transactionRef.resolve(file);
    }

    @Override
    public TransactionDebugInfo getDebugInfo() {
        return transactionRef.getDebugInfo();
    }

}
