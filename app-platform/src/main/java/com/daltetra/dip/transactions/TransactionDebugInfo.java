/*
 * Records the life of one transaction: the creating thread, its startup stack, its state and
 * millisecond timestamps for each phase. The registry reads these fields to report and time the
 * transaction.
 */
package com.daltetra.dip.transactions;

import java.util.Arrays;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang.exception.ExceptionUtils;

public class TransactionDebugInfo {
    /**
     * With a null argument it captures the current stack by throwing and catching an Exception,
     * and formats it only on demand; otherwise it stores the given text as is.
     */
    public TransactionDebugInfo(@Nullable String fakeStack) {
        if (fakeStack == null) {
            Exception e = null;
            try {
                throw new Exception();
            } catch (Exception ee) {
                e = ee;
            }
            this.startupStackException = e;
            this.startupStackStatic = null;
        } else {
            this.startupStackStatic = fakeStack;
            this.startupStackException = null;
        }

    }
    public String getStartupStackTrace() {
        return this.startupStackException == null ? this.startupStackStatic : ExceptionUtils.getStackTrace(this.startupStackException);
    }
    /**
     * Used when a commit has nothing to wait for: the prep and wait phases collapse to zero length
     * starting at commitStartedTime.
     */
    public void emptyCommit() {
        commitWaitStartTime = commitStartedTime;
        commitWaitDoneTime = commitWaitStartTime;
    }
    public String getFormattedStackStrace() {
        // It reads the live stack of the thread that created this record, which may be doing
        // unrelated work when the transaction is not running.
        if (!startingThread.isAlive()) {
            return "Starting thread is not running, cannot retrieve stacktrace of the thread currently using it.";
        }
        return Arrays.stream(startingThread.getStackTrace()).map(StackTraceElement::toString).collect(Collectors.joining(System.lineSeparator()));
    }

    private final Thread startingThread = Thread.currentThread();
    /**
     * volatile so the background checker thread sees state changes made by the transaction's
     * thread.
     */
    public volatile TransactionProvider.TransactionState state = TransactionProvider.TransactionState.WAITING_START;
    public final long requestedTime = System.currentTimeMillis();
    public long startedTime;
    public long commitStartedTime;
    public long commitWaitStartTime;
    public long commitWaitDoneTime;
    public long endTime;
    private final Exception startupStackException;
    private final String startupStackStatic;
    public final String threadName = Thread.currentThread().getName() + " (" + Thread.currentThread().getId() + ")";
}
