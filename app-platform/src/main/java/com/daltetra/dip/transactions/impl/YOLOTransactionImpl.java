/*
 * A read-only transaction over the cached file system that holds no lock for its whole life and
 * instead takes an unfair read lock around each single access. Each input stream holds its own
 * unfair read lock from opening until it is closed, and the tracker closes any stream left open
 * when the transaction closes, which also releases that stream's lock. Liveness is a plain flag
 * cleared by close, and the debug registry sees the transaction from construction until then.
 */
package com.daltetra.dip.transactions.impl;

import com.daltetra.dip.transactions.DebugTransactionRegistry;
import com.daltetra.dip.transactions.TransactionDebugInfo;
import com.daltetra.dip.transactions.TransactionProvider;
import com.daltetra.dip.transactions.fs.ProxiedReadOnlyFS;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.ifaces.CachedReadFS;
import com.daltetra.dip.transactions.fs.ifaces.ReadOnlyFS;
import com.daltetra.dip.transactions.fs.ifaces.RelFileInputStream;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.transactions.utils.ReadWriteUpgradableLock;

import java.io.File;
import java.io.IOException;

/**
 * Implementation of a FS access using the cache, taking an unfair read lock for each access
 */
public class YOLOTransactionImpl extends ProxiedReadOnlyFS implements Transaction{
	private final CachedReadFS cachedReadFS;
	private final File root;
	private final ReadWriteUpgradableLock lock;
	private final StreamTracker streamTracker = new StreamTracker(this);
	/**
	 * Unlike the lock-based read transaction, liveness here does not depend on any lock being
	 * held, since locks are taken only per call or per stream.
	 */
	private boolean alive = true;

	public final TransactionDebugInfo debugInfo;
    private final DebugTransactionRegistry registry;

	/**
	 * Creates a new transaction
	 * @param cachedReadFS The read-only filesystem
	 * @param rwLock The lock object to place a "readlock"
	 */
	public YOLOTransactionImpl(File root, DebugTransactionRegistry registry, CachedReadFS cachedReadFS, ReadWriteUpgradableLock rwLock, TransactionDebugInfo debugInfo) {
	    this.cachedReadFS = cachedReadFS;
	    this.root = root;
	    this.lock = rwLock;
	    this.registry = registry;
	    this.debugInfo = debugInfo;
	    this.debugInfo.state = TransactionProvider.TransactionState.RUNNING;
	    this.debugInfo.startedTime = System.currentTimeMillis();
        this.registry.registerRead(this);
	}

	@Override
	protected synchronized ReadOnlyFS getDelegateFS() {
		return cachedReadFS;
	}

	@Override
	public synchronized boolean isAlive() {
		return alive;
	}

	@Override
	protected synchronized RelFileInputStream wrapFSInputStream(RelFileInputStream stream) {
	    // The lock is taken before the stream is wrapped and released in the close below, so for
	    // as long as it is open a stream keeps writers from committing.
	    final ReadWriteUpgradableLock.LockHandle lockHandle = lock.acquireUnfairReadLock();
	    RelFileInputStream lockedStream = new RelFileInputStream(stream) {
	        @Override
	        public void close() throws IOException {
	            // The lock is released in finally, so it is freed even when closing the inner
	            // stream throws.
	            try {
	                super.close();
	            } finally {
	                lockHandle.close();
	            }
	        }
	    };
	    // The locked wrapper is itself tracked, so closing the transaction closes the stream and,
	    // through the override above, also releases its lock.
	    return streamTracker.track(lockedStream);
	}

	@Override
	protected synchronized <T> T wrapFSAccess(WrappedMethodCall<T> wrappedCall) throws IOException {
		if (!isAlive()) {
			throw new RuntimeException("The transaction has been closed");
		}
		// Try-with-resources releases the per-call lock as soon as the delegated call returns or
		// throws, and the aliveness check happens before any lock is requested.
		try (ReadWriteUpgradableLock.LockHandle lockHandle = lock.acquireUnfairReadLock()) {
			return super.wrapFSAccess(wrappedCall);
		}
	}

	@Override
	public File resolve(RelFile file) {
		return file.resolve(root);
	}

	@Override
	public synchronized void close() {
		// A second close returns at once, so the streams are not closed twice and the registry is
		// not asked to unregister again.
		if (!alive) {
			return;
		}
		alive = false;
		streamTracker.close();
        debugInfo.endTime = System.currentTimeMillis();
        registry.unregister(this);
	}

    @Override
    public TransactionDebugInfo getDebugInfo() {
        return debugInfo;
    }
}
