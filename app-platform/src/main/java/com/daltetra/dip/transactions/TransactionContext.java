/*
 * Binds at most one transaction to each thread through a ThreadLocal and gives static checks and
 * lookups for it. A transaction counts as attached only while its isAlive() is true, so a closed
 * transaction left in the slot is treated as absent and can be replaced. attach and detach must be
 * paired on the same thread with the same reference; with() pairs them for try-with-resources.
 */
package com.daltetra.dip.transactions;

import com.daltetra.dip.transactions.exceptions.TransactionContextError;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.transactions.ifaces.TransactionRef;
import com.daltetra.dip.transactions.ifaces.TransactionScope;
import com.daltetra.dip.utils.DKULogger;

public class TransactionContext {
    public static TransactionRef retrieveRead() throws TransactionContextError {
        TransactionRef current = currentTransaction.get();
        if (current == null) {
            throw new TransactionContextError("The current thread has no associated transaction");
        }
        if (!current.isAlive()) {
            throw new TransactionContextError("The current thread has no associated transaction, or it has been closed");
        }
        return current;
    }

    /**
     * The read-only check comes before the liveness check, so a closed read-only transaction is
     * reported as read-only.
     */
    public static RWTransactionRef retrieveWrite() throws TransactionContextError {
        TransactionRef current = currentTransaction.get();
        if (current == null) {
            throw new TransactionContextError("The current thread has no associated transaction");
        }
        if (!(current instanceof RWTransactionRef)) {
            throw new TransactionContextError("The transaction associated to the current thread is read-only");
        }
        if (!current.isAlive()) {
            throw new TransactionContextError("The transaction associated to the current thread has been closed");
        }
        return (RWTransactionRef) current;
    }

    public static boolean hasAttachedTransaction() {
        TransactionRef current = currentTransaction.get();
        if (current != null && current.isAlive()) {
            return true;
        }
        return false;
    }

    public static boolean hasAttachedRWTransaction() {
        TransactionRef current = currentTransaction.get();
        if (current != null && current.isAlive() && (current instanceof RWTransactionRef)) {
            return true;
        }
        return false;
    }

    public static void assertNoAttachedTransaction() {
        if (hasAttachedTransaction()) {
            // retrieveRead cannot throw here because hasAttachedTransaction has just confirmed an
            // alive transaction.
            throw new TransactionContextError("Another alive transaction is already attached to the current thread: " + retrieveRead());
        }
    }

    public static void assertAttachedTransaction() {
        if (!hasAttachedTransaction()) {
            throw new TransactionContextError("Expected to have an active transaction");
        }
    }

    public static void assertAttachedRWTransaction() {
        if (!hasAttachedRWTransaction()) {
            throw new TransactionContextError("Expected to have an active RW transaction");
        }
    }

    public static void warnAttachedTransaction() {
        if (hasAttachedTransaction()) {
            TransactionRef current = currentTransaction.get();
            // The new Exception is passed only so the log carries the caller's stack trace.
            logger.warn("Expected a no-transaction context but had a " + ((current instanceof RWTransactionRef)? "WRITE" : "READ") + " transaction", new Exception());
        }

    }

    public static void attach(TransactionRef t) throws TransactionContextError {
        if (t == null || !t.isAlive()) {
            throw new IllegalArgumentException("Invalid transaction, trying to attach: " + t);
        }
        TransactionRef current = currentTransaction.get();
        // Attaching the same reference again is a no-op, so nested attach calls for one
        // transaction are allowed.
        if (current == t) {
            return;
        }
        // A dead transaction still in the slot does not block this, because only alive ones count;
        // it is overwritten.
        if (hasAttachedTransaction()) {
            throw new TransactionContextError("Another alive transaction is already attached to the current thread");
        }
        currentTransaction.set(t);
    }

    public static void detach(TransactionRef t) throws TransactionContextError {
        if (t == null) {
            throw new IllegalArgumentException("Invalid transaction");
        }
        TransactionRef existing = currentTransaction.get();
        // Compares by identity, so only the exact attached reference can detach, even if it is no
        // longer alive.
        if (t != existing) {
            throw new TransactionContextError("The transaction was not attached to the current thread");
        }
        currentTransaction.set(null);
    }

    /**
     * Attaches at once and returns a scope whose close detaches. The caller must close it on the
     * same thread, because the binding is thread-local.
     */
    public static TransactionScope with(final TransactionRef t) {
        attach(t);
        return new TransactionScope() {
            @Override
            public void close() {
                TransactionContext.detach(t);
            }
        };
    }

    private static ThreadLocal<TransactionRef> currentTransaction = new ThreadLocal<>();

    private static DKULogger logger = DKULogger.getLogger("dku.transactions.context");
}
