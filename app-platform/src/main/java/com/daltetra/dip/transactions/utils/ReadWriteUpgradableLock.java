package com.daltetra.dip.transactions.utils;

import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Read/write lock where an upgradable lock can be upgraded to a write lock. Only one upgradable (or write) lock can be held at a time.
 * Downgrade is not implemented.
 */
public class ReadWriteUpgradableLock {
	/**
	 * Narrows close() so it throws no checked exception, which keeps try-with-resources free of
	 * catch clauses.
	 */
	public static interface LockHandle extends AutoCloseable {
		@Override
		public void close();
	}

	/**
	 * A reader takes one permit; a writer takes all maxPermits, so at most maxPermits readers can
	 * run together and readers exclude writers.
	 */
	public class ReadLock implements LockHandle {
		private final boolean fair;
		private final AtomicInteger acquiredReaders = new AtomicInteger();
		public ReadLock(boolean fair) {
			this.fair = fair;
			if (fair) {
				// The fair semaphore is taken first, so a queued writer blocks later fair readers;
				// unfair readers skip it and can run ahead of the writer.
				fairReaderSemaphore.acquireUninterruptibly(1);
			}
			unfairReaderSemaphore.acquireUninterruptibly(1);
			acquiredReaders.set(1);
		}

		@Override
		public void close() {
			// The compare-and-set makes close idempotent, so permits are released once even if
			// close is called twice.
			if (acquiredReaders.compareAndSet(1, 0)) {
				if (fair) {
					fairReaderSemaphore.release(1);
				}
				unfairReaderSemaphore.release(1);
			}
		}
	}

	public class WriteLock implements LockHandle {
		private final UpgradableLock upgradableLock = new UpgradableLock();
		public WriteLock() {
			upgradableLock.upgrade();
		}

		@Override
		public void close() {
			upgradableLock.close();
		}
	}

	/**
	 * Holding upgradeMutex makes this lock exclusive with other upgradable and write locks but not
	 * with readers until upgrade().
	 */
	public class UpgradableLock implements LockHandle  {		
		// We need to make sure that the close method is not executed twice, or we'd end up releasing the semaphores twice and nasty effects would happen.
		private int acquiredReaders;
		private boolean released;

		public UpgradableLock() {
			upgradeMutex.acquireUninterruptibly(1);
		}

		/**
		 * Drains both semaphores in the same order as readers, fair then unfair; it blocks until
		 * all current readers close. Calling it again is a no-op.
		 */
		public synchronized void upgrade() {
			if (acquiredReaders == 0) {
				fairReaderSemaphore.acquireUninterruptibly(maxPermits);
				unfairReaderSemaphore.acquireUninterruptibly(maxPermits);
				acquiredReaders = maxPermits;
			}
		}

		@Override
		public synchronized void close() {
			if (!released) {
				// Releases nothing when never upgraded, since acquiredReaders is still 0.
				fairReaderSemaphore.release(acquiredReaders);
				unfairReaderSemaphore.release(acquiredReaders);
				upgradeMutex.release(1);
				released = true;
			}
		}
	}

	/**
	 * Permit count per semaphore, 32767.
	 */
	private static final int maxPermits = Short.MAX_VALUE;

	/**
	 * Fair, so waiting upgraders and writers are served in arrival order.
	 */
	private final Semaphore upgradeMutex = new Semaphore(1, true);
	private final Semaphore fairReaderSemaphore = new Semaphore(maxPermits, true);
	private final Semaphore unfairReaderSemaphore = new Semaphore(maxPermits, false);

	public ReadLock acquireFairReadLock() {
		return new ReadLock(true);
	}

	/**
	 * Acquiring an unfair read lock instead of a fair read lock leads to shorter lock acquisition delay, but may lead to read starvation if a steady stream of write locks is issued.
	 * Use this one with care.
	 */
	public ReadLock acquireUnfairReadLock() {
		return new ReadLock(false);
	}

	public WriteLock acquireWriteLock() {
		return new WriteLock();
	}

	public UpgradableLock acquireUpgradableLock() {
		return new UpgradableLock();
	}
}
