/*
 * A read-only transaction that takes a fair read lock in its constructor and holds it until close,
 * serving all reads from the cached file system. A non-null lock handle is what makes it alive;
 * every proxied access is synchronized and throws once the handle is gone, and opened input
 * streams are tracked so close can shut any left open. The debug registry sees it from
 * construction until close.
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
import com.daltetra.dip.utils.DKULogger;

import java.io.File;
import java.io.IOException;

/**
 * Implementation of a FS access using the cache and the read-only lock
 */
public class TransactionImpl extends ProxiedReadOnlyFS implements Transaction {
	private final CachedReadFS cachedReadFS;
	/**
	 * Null after close; isAlive and close both rely on that, which makes close a no-op on a second
	 * call.
	 */
	private ReadWriteUpgradableLock.LockHandle lockHandle;
    private final File root;
    private final StreamTracker streamTracker = new StreamTracker(this);

    public final TransactionDebugInfo debugInfo;

    private final DebugTransactionRegistry registry;

	/**
	 * Creates a new transaction
	 * @param cachedReadFS The read-only filesystem
	 * @param rwLock The lock object to place a "readlock"
	 */
	public TransactionImpl(File root, DebugTransactionRegistry registry, CachedReadFS cachedReadFS, ReadWriteUpgradableLock rwLock, TransactionDebugInfo debugInfo)  {
        this.debugInfo = debugInfo;
		this.root = root;
		this.registry = registry;
		this.registry.registerRead(this);
		this.cachedReadFS = cachedReadFS;
		// The lock is taken after the registry call, so the registry already lists this
		// transaction while it waits for the read lock.
		this.lockHandle = rwLock.acquireFairReadLock();
        this.debugInfo.state = TransactionProvider.TransactionState.RUNNING;
        this.debugInfo.startedTime = System.currentTimeMillis();
	}

	@Override
	protected synchronized RelFileInputStream wrapFSInputStream(RelFileInputStream stream) {
		return streamTracker.track(stream);
	}

	@Override
	protected synchronized <T> T wrapFSAccess(WrappedMethodCall<T> wrappedCall) throws IOException {
		if (!isAlive()) {
			throw new RuntimeException("The transaction has been closed");
		}
		return wrappedCall.call();
	}

	@Override
	protected synchronized ReadOnlyFS getDelegateFS() {
		return cachedReadFS;
	}

	@Override
	public synchronized boolean isAlive() {
		return lockHandle != null;
	}

	@Override
	public synchronized void close() {
		// Tracked streams are closed before the read lock is released, so no stream from this
		// transaction can still be reading once writers are let in.
		if (lockHandle != null) {
			streamTracker.close();
			lockHandle.close();
			lockHandle = null;
            debugInfo.endTime = System.currentTimeMillis();
			registry.unregister(this);
		}
	}

	@Override
	public File resolve(RelFile file) {
		return file.resolve(root);
	}

    @Override
    public TransactionDebugInfo getDebugInfo() {
        return debugInfo;
    }

	private static final DKULogger logger = DKULogger.getLogger("dip.transactions");
}
