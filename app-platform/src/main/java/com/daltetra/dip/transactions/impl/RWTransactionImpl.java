/*
 * A write transaction that records changes in a journalized new-generation file system and applies
 * them in one atomic step on commit, while holding both an upgraded read/write lock and an
 * exclusive file-system write lock. The constructor registers it, markStarted hands it the locks,
 * writer, cache and root, and only then does it count as alive. Every file-system call and tracked
 * stream checks aliveness, so after commit, rollback or close any further access throws.
 * Post-commit callbacks run only when the changes were actually applied or there were none.
 */
package com.daltetra.dip.transactions.impl;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.transactions.DebugTransactionRegistry;
import com.daltetra.dip.transactions.TransactionCodes;
import com.daltetra.dip.transactions.TransactionDebugInfo;
import com.daltetra.dip.transactions.TransactionProvider;
import com.daltetra.dip.transactions.exceptions.TransactionBadlyFailedError;
import com.daltetra.dip.transactions.exceptions.TransactionFailedException;
import com.daltetra.dip.transactions.fs.AtomicWriter;
import com.daltetra.dip.transactions.fs.FileContentFactory;
import com.daltetra.dip.transactions.fs.Journal;
import com.daltetra.dip.transactions.fs.ProxiedReadOnlyFS;
import com.daltetra.dip.transactions.fs.ProxiedReadWriteFS;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.ifaces.CachedReadFS;
import com.daltetra.dip.transactions.fs.ifaces.JournalizedFS;
import com.daltetra.dip.transactions.fs.ifaces.ReadWriteFS;
import com.daltetra.dip.transactions.fs.ifaces.RelFileInputStream;
import com.daltetra.dip.transactions.fs.ifaces.RelFileOutputStream;
import com.daltetra.dip.transactions.fs.utils.FSLock;
import com.daltetra.dip.transactions.git.CommitDef;
import com.daltetra.dip.transactions.git.CommitQueuesManager;
import com.daltetra.dip.transactions.git.ICommitBehavior;
import com.daltetra.dip.transactions.git.TransactionGitException;
import com.daltetra.dip.transactions.ifaces.MinimalRWTransaction;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.UserEditable;
import com.daltetra.dip.transactions.utils.ReadWriteUpgradableLock;
import com.daltetra.dip.utils.DKULogger;

import java.io.File;
import java.io.IOError;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.intellij.lang.annotations.PrintFormat;

/**
 * Implementation of the read-write transaction, relying on GIT
 * The general lifecycle of transaction execution is:
 * 1. Modifications are made in the new generation FS
 * 2. commit() is called
 * 3. The list of modifications is gathered
 * 4. Previously scheduled GIT commits are flushed
 * 5. The lock is upgraded and the exclusive write lock is acquired
 * 6. The modifications are executed
 * 7. GIT commits are scheduled or executed
 * 8. The locks are released
 *
 */
public class RWTransactionImpl extends ProxiedReadWriteFS implements RWTransaction, UserEditable {

    /**
     * Doubles as the liveness flag: it is null before markStarted and is nulled again by commit
     * and rollback, and isAlive just tests it for null.
     */
    private ReadWriteUpgradableLock.LockHandle lockHandle;

    /**
     * Every proxied read and write goes to this object until close sets it to null, and commit
     * builds its diff journal from it.
     */
    private JournalizedFS newGen;
    private AtomicWriter atomicWriter;
    private FSLock writeLock;

    /**
     * May be null, in which case commit neither flushes earlier Git commits nor schedules new
     * ones, and only the file changes are applied.
     */
    private CommitQueuesManager commitQueuesManager;

    private CachedReadFS cachedFS;

    /**
     * Callbacks collect here through onPostCommit and run in insertion order at the end of a
     * commit, never on rollback.
     */
    private List<Runnable> postCommitTasks = new ArrayList<>();

    private FileContentFactory fileContentFactory;

    /**
     * Streams opened through this transaction are wrapped here so they throw once it dies and are
     * force-closed when it closes.
     */
    private final StreamTracker streamTracker = new StreamTracker(this);
    /**
     * Set by markStarted; resolve uses it without any aliveness check.
     */
    private File root;

    private AuthCtx user;

    private final TransactionDebugInfo debugInfo;

    private DebugTransactionRegistry registry;

    private ICommitBehavior commitBehavior;

    /**
     * True allows calling {@link #commit(String)}.
     * If false, only {@link #close()} can be called.
     */
    private final boolean committable;

    /**
     * Registration with the debug registry happens at construction, before markStarted, so the
     * registry can see a transaction that is not yet alive.
     */
    public RWTransactionImpl(DebugTransactionRegistry registry, ICommitBehavior commitBehavior,
                             JournalizedFS newGen, FileContentFactory fileContentFactory, TransactionDebugInfo debugInfo, boolean committable) {
        this.commitBehavior = commitBehavior;
        this.registry = registry;
        this.newGen = newGen;
        this.fileContentFactory = fileContentFactory;
        this.debugInfo = debugInfo;
        this.committable = committable;
        this.registry.registerWrite(this);
    }

    @Override
    protected ReadWriteFS getDelegateFS() {
        return newGen;
    }

    @Override
    protected RelFileInputStream wrapFSInputStream(RelFileInputStream stream) {
        return streamTracker.track(stream);
    }

    @Override
    protected RelFileOutputStream wrapFSOutputStream(RelFileOutputStream stream) {
        return streamTracker.track(stream);
    }

    /**
     * Synchronized on the transaction, so file-system calls are serialized with commit, rollback
     * and close and cannot interleave with the lock release.
     */
    @Override
    protected synchronized <T> T wrapFSAccess(ProxiedReadOnlyFS.WrappedMethodCall<T> wrappedCall) throws IOException {
        if (!isAlive()) {
            throw new RuntimeException("The transaction has been closed");
        }
        return wrappedCall.call();
    }

    /**
     * Must run before any access or commit, because until lockHandle is set the transaction
     * reports itself closed; the upgradable handle given here is the one commit later upgrades.
     */
    public void markStarted(ReadWriteUpgradableLock.LockHandle lockHandle, AtomicWriter atomicWriter, CommitQueuesManager commitQueuesManager,
                            FSLock writeLock, CachedReadFS cachedFS, File root) {
        this.lockHandle = lockHandle;
        this.root = root;
        this.atomicWriter = atomicWriter;
        this.commitQueuesManager = commitQueuesManager;
        this.debugInfo.startedTime = System.currentTimeMillis();

        // Ensure that the atomic writer is in a clean state
        this.atomicWriter.checkState();

        this.writeLock = writeLock;
        this.cachedFS = cachedFS;
        this.debugInfo.state = TransactionProvider.TransactionState.RUNNING;
    }

    private synchronized void checkAliveness() {
        if (!isAlive()) {
            throw new RuntimeException("The transaction has been closed");
        }
    }

    @Override
    public synchronized boolean isAlive() {
        return lockHandle != null;
    }

    public boolean isCommittable() {
        return committable;
    }

    /**
     * A non-committable transaction is closed, which rolls it back, before the exception is
     * thrown, so the caller gets no chance to continue using it.
     */
    @Override
    public synchronized void commit(String message, long millis, MinimalRWTransaction.TransactionGitCommitPolicy gitCommitPolicy) throws TransactionBadlyFailedError, TransactionFailedException, TransactionGitException {

        if (!isCommittable()) {
            close();
            throw new TransactionFailedException("Cannot commit a non-committable write transaction");
        }
        // The start-commit hook runs before the aliveness check, so it also fires when commit is
        // called on an already closed transaction.
        commitBehavior.executeStartCommitTask();
        logger.debug("Begin commit");
        checkAliveness();

        this.debugInfo.commitStartedTime = System.currentTimeMillis();

        // Post-commit tasks only run once the changes have been applied
        boolean shouldExecutePostCommitTasks = false;

        try {

            Journal journal;
            try {
                journal = newGen.buildJournal();
            } catch (IOException e) {
                throw new TransactionFailedException("Unable to build diff journal", e);
            }

            // Returning here still runs the finally block, which releases the locks, closes the
            // transaction and, since the flag is set, runs the post-commit tasks even though
            // nothing was written.
            if (journal.isEmpty()) {
                // Empty transaction !
                shouldExecutePostCommitTasks = true;
                this.debugInfo.emptyCommit();
                return;
            }

            List<RelFile> changes = journal.toList();

            // Compute the GIT commits for these changes
            List<? extends CommitDef> gitCommits = commitBehavior.getCommitList(root, user, message, gitCommitPolicy, changes);

            // Flush the previously scheduled GIT commits
            try {
                if (commitQueuesManager != null) {
                    // Earlier scheduled commits are flushed before taking the exclusive locks,
                    // which keeps the Git history in the order the transactions were applied.
                    commitQueuesManager.flushPreviousCommits(gitCommits);
                }
            } catch (IOException e) {
                throw new TransactionFailedException("Failed to commit to Git a previously scheduled commit", e);
            }

            try {
                this.debugInfo.state = TransactionProvider.TransactionState.WAITING_UPGRADE;
                this.debugInfo.commitWaitStartTime = System.currentTimeMillis();
                ((ReadWriteUpgradableLock.UpgradableLock) lockHandle).upgrade(); // Wait for readers to quit
                writeLock.acquireLockWait(); // Wait on other 'write transactions' to quit
                this.debugInfo.state = TransactionProvider.TransactionState.COMMITTING;
                this.debugInfo.commitWaitDoneTime = System.currentTimeMillis();
                atomicWriter.executeAtomically(journal);  // Apply the journal atomically
                cachedFS.updateCache(journal);

                // Here we've finished the atomic part :)
                shouldExecutePostCommitTasks = true;
            } catch (IOException e) {
                logger.error("Failed to commit transaction", e);

                TransactionFailedException tfe = new TransactionFailedException("Failed to commit transaction, it has been rollbacked", e);
                // Only an IOException whose message is exactly this text gets the out-of-space
                // code; any other I/O failure gets the generic failed exception.
                if ("No space left on device".equals(e.getMessage())) {
                    tfe.withCode(TransactionCodes.ERR_TRANSACTION_FAILED_ENOSPC);
                }
                throw tfe;
            } catch (IOError e) {
                logger.error("Fatal error when committing transaction", e);
                throw new TransactionBadlyFailedError("Commit badly failed, unable to recover", e);
            }

            // Schedule or execute the GIT commits of this transaction
            try {
                if (commitQueuesManager != null) {
                    commitQueuesManager.scheduleOrExecCommit(gitCommits, millis);
                }
            } catch (IOException e) {
                throw new TransactionGitException("Failed to commit to Git a previously scheduled commit", e);
            }

        } finally {
            try {
                writeLock.releaseLock();
            } catch (IOException e) {
                logger.error("Cannot release write FS lock");
            }
            // Nulling the handle before close makes isAlive false, so the close call below does
            // its cleanup without starting a rollback.
            lockHandle.close();
            lockHandle = null;
            this.debugInfo.endTime = System.currentTimeMillis();
            // The three figures are time spent before commit, time waiting for the locks, and time
            // from getting the locks to the end; on an empty commit the wait timestamps are never
            // set in this method.
            logger.infoV("Transaction committed [exec=%dms commitWait=%dms commitExec=%dms]",
                    debugInfo.commitStartedTime - debugInfo.startedTime,
                    debugInfo.commitWaitDoneTime - debugInfo.commitWaitStartTime,
                    debugInfo.endTime - debugInfo.commitWaitDoneTime);

            close();

            // The flag is still false if building the journal, flushing or applying failed, so
            // callbacks run only after a successful apply or an empty journal.
            if (shouldExecutePostCommitTasks) {
                for (Runnable callback : postCommitTasks) {
                    callback.run();
                }
            }

            // Because this sits in finally, the end-commit hook runs on failure as well as
            // success, provided the earlier cleanup steps did not throw.
            commitBehavior.executeEndCommitTask(user, message);
        }
    }

    @Override
    public void commit(String message)
            throws TransactionBadlyFailedError, TransactionFailedException, TransactionGitException {
        // A zero delay and the IF_NOT_ALL_EXPLICIT policy are the defaults for both short forms.
        commit(message, 0, MinimalRWTransaction.TransactionGitCommitPolicy.IF_NOT_ALL_EXPLICIT);
    }

    @Override
    public void commitV(@PrintFormat String message, Object... args)
            throws TransactionBadlyFailedError, TransactionFailedException, TransactionGitException {
        // The message is built with String.format, so a mismatch between format and arguments
        // throws before the commit starts.
        commit(String.format(message, args), 0L, MinimalRWTransaction.TransactionGitCommitPolicy.IF_NOT_ALL_EXPLICIT);
    }

    /**
     * The journal is never built or applied here: releasing the lock handle and closing simply
     * discards what was written to the new generation.
     */
    @Override
    public synchronized void rollback() {
        checkAliveness();
        this.debugInfo.endTime = System.currentTimeMillis();
        lockHandle.close();
        lockHandle = null;
        close();
    }

    @Override
    public void onPostCommit(Runnable callback) {
        postCommitTasks.add(callback);
    }

    /**
     * Safe to call on a dead transaction: the rollback branch runs only while the lock handle is
     * held, and the cleanup below runs every time.
     */
    @Override
    public synchronized void close() {
        if (this.isAlive()) {
            rollback();
        }
        newGen = null;
        registry.unregister(this);
        streamTracker.close();
        fileContentFactory.close();
    }

    @Override
    public synchronized AuthCtx getUser() {
        checkAliveness();
        return user;
    }

    @Override
    public synchronized void setUser(AuthCtx user) {
        checkAliveness();
        this.user = user;
    }

    private static final DKULogger logger = DKULogger.getLogger("dip.transactions");

    @Override
    public File resolve(RelFile file) {
        return file.resolve(root);
    }

    @Override
    public TransactionDebugInfo getDebugInfo() {
        return debugInfo;
    }
}
