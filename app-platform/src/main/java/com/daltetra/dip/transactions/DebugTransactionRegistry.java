/*
 * Tracks transactions that are currently open and reports on slow ones, and holds the per-thread
 * transaction binding and the timing record that this reporting reads. Transactions are added to
 * one of three concurrent sets on register and removed on unregister. Removal records lock-wait,
 * execution and commit-phase durations into metrics and, when sync logging is enabled, logs
 * transactions that ran too long. An optional background thread polls the sets every few seconds,
 * warns about transactions stuck waiting or running, and then dumps every open transaction with
 * its stacks. All timing comes from the millisecond timestamps each transaction's
 * TransactionDebugInfo carries.
 */
package com.daltetra.dip.transactions;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Timer;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.transactions.impl.RWTransactionImpl;
import com.daltetra.dip.transactions.impl.TransactionImpl;
import com.daltetra.dip.transactions.impl.YOLOTransactionImpl;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class DebugTransactionRegistry {
    /**
     * Thresholds are in milliseconds. For reads, a total of at least 5000 ms gets a summary line
     * when the transaction ends, and at least 10000 ms also logs its startup stack.
     */
    public static final long END_LOG_MIN_READ_TOTAL_DURATION = 5000;
    public static final long END_DUMP_MIN_READ_TOTAL_DURATION = 10000;

    public static final long END_LOG_MIN_WRITE_TOTAL_DURATION = 5000;
    public static final long END_DUMP_MIN_WRITE_TOTAL_DURATION = 10000;

    /**
     * The background check flags a transaction that has waited more than 5000 ms for its lock, or
     * has run more than 15000 ms after getting it.
     */
    public static final long SYNC_LOG_MIN_WAIT_DURATION = 5000;
    public static final long SYNC_LOG_MIN_RUNNING_DURATION = 15000;

    /**
     * The background thread normally polls every 2000 ms, but waits until 60000 ms have passed
     * since its last dump so a stuck transaction is not dumped on every poll.
     */
    public static final long BKD_CHECKER_DELAY = 2000;
    public static final long BKD_CHECKER_POST_DUMP_DELAY = 60000;

    /**
     * doSyncLogging gates only the end-of-transaction log lines in unregister; metrics are always
     * recorded.
     */
    private boolean doBackground;
    private boolean doSyncLogging;
    public DebugTransactionRegistry(boolean doBackground, boolean doSyncLogging) {
        this.doBackground = doBackground;
        this.doSyncLogging = doSyncLogging;

        // The thread starts inside the constructor, but the field initializers (the sets, metrics
        // and logger) have already run by then, so the thread never sees them null.
        if (doBackground) {
            new BackgroundChecker().start();
        }
    }
    /**
     * Loops forever, with no stop condition, and runs runSyncCheck after each sleep.
     */
    public class BackgroundChecker extends Thread {
        @Override
        public void run() {
            Thread.currentThread().setName("BackgroundTransactionChecker");
            // The last dump starts at 0, so on the first pass now minus lastDump is far above
            // 60000 and the plain 2000 ms delay is used.
            long lastDump = 0;
            while (true) {
                long now  = System.currentTimeMillis();
                // After a dump, wait for the post-dump delay before checking again
                if (now - lastDump < BKD_CHECKER_POST_DUMP_DELAY) {
                    // Example: a dump ended at t=100000 and the loop reaches this point at
                    // t=130000; 30000 is below 60000, so it sleeps 60000 - 30000 = 30000 ms and
                    // the next check runs about 60 s after the dump.
                    DKUtils.unsafeSleep(BKD_CHECKER_POST_DUMP_DELAY - (now - lastDump));
                } else {
                    DKUtils.unsafeSleep(BKD_CHECKER_DELAY);
                }

                // Any exception from the check is logged and the loop continues, so one bad
                // transaction snapshot does not kill the thread.
                try {
                    boolean didDump = runSyncCheck();
                    if (didDump) {
                        lastDump = System.currentTimeMillis();
                    }
                } catch (Exception e) {
                    logger.warn("Failed to check transactions state", e);
                }
            }
        }
    }

    /**
     * Builds a text report of every open transaction: YOLO reads first, then isolated reads, then
     * writes. Each entry gives the thread, state and request time, followed by its stacks.
     */
    public String getTransactionStateDump() {
        StringBuilder sb = new StringBuilder();
        List<TransactionImpl> localActive = null;
        List<RWTransactionImpl> localRWActive = null;
        List<YOLOTransactionImpl> localActiveYolo = null;
        // The sets are copied while holding the monitor and then formatted outside it. Iterating
        // the copies means transactions that unregister during formatting do not affect the
        // report.
        synchronized (this) {
            localActive = Lists.newArrayList(activeReadTxns);
            localActiveYolo = Lists.newArrayList(activeReadYOLOTxns);
            localRWActive = Lists.newArrayList(activeWriteTxns);
        }
        for (YOLOTransactionImpl impl: localActiveYolo) {
            TransactionDebugInfo di = impl.getDebugInfo();
            sb.append("Read txn (YOLO) thread=" + di.threadName+ " state=" + di.state + " start=" + DKUtils.isoFormatPretty(di.requestedTime) + System.lineSeparator());
            appendStacks(di, sb, " (YOLO)");
        }
        for (TransactionImpl impl: localActive) {
            TransactionDebugInfo di = impl.getDebugInfo();
            sb.append("Read txn (ISOLATED) thread=" + di.threadName+ " state=" + di.state + " start=" + DKUtils.isoFormatPretty(di.requestedTime) + System.lineSeparator());
            appendStacks(di, sb, " (ISOLATED)");
        }
        for (RWTransactionImpl impl: localRWActive) {
            TransactionDebugInfo di = impl.getDebugInfo();
            // The same label goes into the header line and, through appendStacks, into the stack
            // titles, so it keeps its surrounding spaces.
            String committableStr = impl.isCommittable() ? " (COMMITTABLE) " : " (NON COMMITTABLE) ";
            sb.append("Write txn"+ committableStr + "thread=" + di.threadName + " state=" + di.state + " start=" + DKUtils.isoFormatPretty(di.requestedTime) + System.lineSeparator());
            appendStacks(di, sb, committableStr);
        }
        return sb.toString();
    }
    /**
     * Always writes the stack captured when the transaction was created, with each line prefixed
     * "S". It adds the live stack of the owning thread, prefixed "C ", only while the state is
     * RUNNING or COMMITTING, because only then is that thread inside the transaction.
     */
    private void appendStacks(TransactionDebugInfo di, StringBuilder sb, String typeDetails) {
        sb.append("Startup stack" + typeDetails + ":\n").append(prefixLines("S", di.getStartupStackTrace()));
        if (di.state == TransactionProvider.TransactionState.RUNNING || di.state == TransactionProvider.TransactionState.COMMITTING) {
            sb.append("Current stack" + typeDetails + ":\n").append(prefixLines("C ", di.getFormattedStackStrace())).append("\n");
        }
        sb.append("\n");
    }
    /**
     * Splits the text on line breaks and writes each line as prefix, tab, line and newline. For
     * example, prefixLines("S", "a\nb") gives "S\ta\nS\tb\n". Empty input gives an empty string.
     */
    private static String prefixLines(String prefix, String lines) {
        StringBuilder out = new StringBuilder();
        try (Scanner scanner = new Scanner(lines)) {
            while (scanner.hasNextLine()) {
                String line = scanner.nextLine();
                out.append(prefix);
                out.append('\t');
                out.append(line);
                out.append('\n');
            }
        }
        return out.toString();
    }
    /**
     * Written at most once per check, just before the first offending transaction, so all the
     * warnings of one check sit under a single header.
     */
    private void logCheckWarnHeader() {
        logger.warn("------------------------------------");
        logger.warn("Detected concurrent transaction state");
    }

    /**
     * Returns true only when at least one transaction crossed a threshold, and in that case it has
     * already logged the full state dump. The background loop uses this value to start its
     * post-dump delay. Only isolated reads and write transactions are examined here; YOLO reads
     * appear only in the dump.
     */
    private boolean runSyncCheck() {
        long now  = System.currentTimeMillis();

        List<TransactionImpl> localActive = null;
        List<RWTransactionImpl> localRWActive = null;
        synchronized(this) {
            localActive = Lists.newArrayList(activeReadTxns);
            localRWActive = Lists.newArrayList(activeWriteTxns);
        }
        // Does two jobs: it marks that the header has been printed and that a full dump is due.
        boolean dumpAll = false;
        for (TransactionImpl impl: localActive) {
            TransactionDebugInfo di = impl.getDebugInfo();
            if (di.state == TransactionProvider.TransactionState.WAITING_START) {
                // Waiting time counts from the request. Example: requested at t=1000 and checked
                // at t=7500 gives 6500 ms, which is above 5000, so a warning is logged.
                long waitTime = now - di.requestedTime;
                if (waitTime > SYNC_LOG_MIN_WAIT_DURATION) {
                    if (!dumpAll) {
                        logCheckWarnHeader();
                    }
                    dumpAll = true;
                    logger.warn("READ TXN in WAIT state for " + waitTime + " thread=" + di.threadName);
                }
            } else if (di.state == TransactionProvider.TransactionState.RUNNING) {
                // Running time counts from when the lock was obtained, not from the request, so
                // lock wait is not included.
                long runTime = now - di.startedTime;
                if (runTime > SYNC_LOG_MIN_RUNNING_DURATION) {
                    if (!dumpAll) {
                        logCheckWarnHeader();
                    }
                    dumpAll = true;
                    logger.warn("READ TXN in RUNNING state for " + runTime + "ms thread=" + di.threadName);
                }
            }
        }

        for (RWTransactionImpl impl: localRWActive) {
            TransactionDebugInfo di = impl.getDebugInfo();
            // For writes, waiting to upgrade counts as waiting just as waiting to start does.
            if (di.state == TransactionProvider.TransactionState.WAITING_START || di.state == TransactionProvider.TransactionState.WAITING_UPGRADE) {
                long waitTime = now - di.requestedTime;
                if (waitTime > SYNC_LOG_MIN_WAIT_DURATION) {
                    if (!dumpAll) {
                        logCheckWarnHeader();
                    }
                    dumpAll = true;
                    logger.warn("WRITE TXN in WAIT state for " + waitTime + " thread=" + di.threadName);
                }
            } else if (di.state == TransactionProvider.TransactionState.RUNNING) {
                long runTime = now - di.startedTime;
                if (runTime > SYNC_LOG_MIN_RUNNING_DURATION) {
                    if (!dumpAll) {
                        logCheckWarnHeader();
                    }
                    dumpAll = true;
                    String committableStr = impl.isCommittable() ? " (COMMITTABLE) " : " (NON COMMITTABLE) ";
                    logger.warn("WRITE TXN" + committableStr + "in RUNNING state for " + runTime + "ms thread=" + di.threadName);
                }
            }
        }
        // The dump runs after both loops, so it appears once no matter how many transactions were
        // flagged.
        if (dumpAll) {
            logger.info("DUMPING Transactions state");
            logger.info("--------------------------");
            logger.info(getTransactionStateDump());
            logger.warn("------------------------------------");
        }
        return dumpAll;
    }

    /**
     * Concurrent sets let register and unregister run on transaction threads without taking the
     * registry monitor. Readers that need a consistent view copy them under the monitor.
     */
    private final Set<YOLOTransactionImpl> activeReadYOLOTxns = Sets.newConcurrentHashSet();
    private final Set<TransactionImpl> activeReadTxns = Sets.newConcurrentHashSet();
    private final Set<RWTransactionImpl> activeWriteTxns = Sets.newConcurrentHashSet();

    public void registerRead(TransactionImpl mt) {
        activeReadTxns.add(mt);
    }

    public void registerRead(YOLOTransactionImpl mt) {
        activeReadYOLOTxns.add(mt);
    }

    public void registerWrite(RWTransactionImpl mt) {
        activeWriteTxns.add(mt);
    }

    public void unregister(YOLOTransactionImpl mt) {
        activeReadYOLOTxns.remove(mt);
    }

    /**
     * Stops at once if the transaction was not registered, so a duplicate unregister does not
     * count it or time it twice.
     */
    public void unregister(TransactionImpl mt) {
        if (!activeReadTxns.remove(mt)) {
            return;
        }
        TransactionDebugInfo debugInfo = mt.getDebugInfo();
        // Example: requested at 1000, started at 1400 and ended at 6600 gives wait 400, exec 5200
        // and total 5600. That is at least 5000, so the summary line is logged, but it is below
        // 10000, so the stack is not.
        long lockWaitDelay = debugInfo.startedTime - debugInfo.requestedTime;
        long insideTransaction = debugInfo.endTime - debugInfo.startedTime;
        long total = lockWaitDelay + insideTransaction;
        roCounter.inc();
        roLockWaitTimer.update(lockWaitDelay, TimeUnit.MILLISECONDS);
        roExecuteTimer.update(insideTransaction, TimeUnit.MILLISECONDS);

        // Both conditions are checked separately, so a total of 10000 ms or more logs both the
        // summary and the startup stack.
        if (doSyncLogging && total >= END_LOG_MIN_READ_TOTAL_DURATION) {
            logger.infoV("End of long read txn [total=%dms wait=%dms exec=%dms]", total, lockWaitDelay, insideTransaction);
        }
        if (doSyncLogging && total >= END_DUMP_MIN_READ_TOTAL_DURATION) {
            logger.info("It was started as:\n" + prefixLines("S", debugInfo.getStartupStackTrace()));
        }
    }

    /**
     * Like the read version, it does nothing for a transaction that is not registered. It splits
     * the write's lifetime into phases whose sum is the total.
     */
    public void unregister(RWTransactionImpl mt) {
        if (!activeWriteTxns.remove(mt)) {
            return;
        }
        TransactionDebugInfo debugInfo = mt.getDebugInfo();
        // The total is measured directly from request to end, and the threshold checks use it.
        long total = debugInfo.endTime - debugInfo.requestedTime;

        // A nonzero commit start marks the transaction as committed; anything else is counted and
        // timed as a rollback.
        boolean committed = debugInfo.commitStartedTime > 0;
        long lockWaitDelay = debugInfo.startedTime - debugInfo.requestedTime;
        if (committed) {
            // Each phase runs from one timestamp to the next: started to commit start, commit
            // start to wait start, wait start to wait done, and wait done to end. An empty commit
            // sets the wait timestamps equal to the commit start, so commitPrep and commitWait are
            // both 0.
            long insideDelay = debugInfo.commitStartedTime - debugInfo.startedTime;
            long commitPrepDelay = debugInfo.commitWaitStartTime - debugInfo.commitStartedTime;
            long commitWaitDelay = debugInfo.commitWaitDoneTime - debugInfo.commitWaitStartTime;
            long commitExecDelay = debugInfo.endTime - debugInfo.commitWaitDoneTime;
            if (doSyncLogging && total >= END_LOG_MIN_WRITE_TOTAL_DURATION) {
                logger.infoV("End of long write txn [COMMIT] [total=%dms waitStart=%dms exec=%dms commitPrep=%dms commitWait=%dms commitExec=%dms]", total, lockWaitDelay, insideDelay, commitPrepDelay,commitWaitDelay, commitExecDelay);
            }
            rwCommittedCounter.inc();
            rwLockWaitTimer.update(lockWaitDelay, TimeUnit.MILLISECONDS);
            rwExecuteTimer.update(insideDelay, TimeUnit.MILLISECONDS);
            rwCommitPrepTimer.update(commitPrepDelay, TimeUnit.MILLISECONDS);
            rwCommitWaitTimer.update(commitWaitDelay, TimeUnit.MILLISECONDS);
            rwCommitExecTimer.update(commitExecDelay, TimeUnit.MILLISECONDS);
        } else {
            long insideDelay = debugInfo.endTime - debugInfo.startedTime;
            if (doSyncLogging && total >= END_LOG_MIN_WRITE_TOTAL_DURATION) {
                logger.infoV("End of long write txn [ROLLBACK] [total=%dms waitStart=%dms exec=%dms]", total, lockWaitDelay, insideDelay);
            }
            rwRolledbackCounter.inc();
            rwLockWaitTimer.update(lockWaitDelay, TimeUnit.MILLISECONDS);
            rwExecuteTimer.update(insideDelay, TimeUnit.MILLISECONDS);
        }
        // The stack dump applies to both committed and rolled-back writes, with a higher bar than
        // the summary line.
        if (doSyncLogging && total >= END_DUMP_MIN_WRITE_TOTAL_DURATION) {
            logger.info("It was started as:\n" + prefixLines("S", debugInfo.getStartupStackTrace()));
        }
    }

    /**
     * The metrics are fetched by name from the shared registry, so every instance of this class
     * updates the same counters and timers.
     */
    Counter roCounter = DSSMetrics.registry().counter("dku.transactions.ro");
    Timer roLockWaitTimer = DSSMetrics.registry().timer("dku.transactiontime.ro.lockWait");
    Timer roExecuteTimer = DSSMetrics.registry().timer("dku.transactiontime.ro.execute");

    Counter rwRolledbackCounter = DSSMetrics.registry().counter("dku.transactions.rw.rolledback");
    Counter rwCommittedCounter = DSSMetrics.registry().counter("dku.transactions.rw.committed");

    Timer rwLockWaitTimer = DSSMetrics.registry().timer("dku.transactiontime.rw.lockWait");
    Timer rwExecuteTimer = DSSMetrics.registry().timer("dku.transactiontime.rw.execute");
    Timer rwCommitPrepTimer = DSSMetrics.registry().timer("dku.transactiontime.rw.commitPrep");
    Timer rwCommitWaitTimer = DSSMetrics.registry().timer("dku.transactiontime.rw.commitWait");
    Timer rwCommitExecTimer = DSSMetrics.registry().timer("dku.transactiontime.rw.commitExec");

    private static DKULogger logger = DKULogger.getLogger("dku.transactions");

}
