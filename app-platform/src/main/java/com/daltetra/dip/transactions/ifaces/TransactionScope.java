package com.daltetra.dip.transactions.ifaces;

/**
 * Eventually side effects causing classes
 */
public interface TransactionScope extends AutoCloseable {
	/**
	 * Narrows AutoCloseable.close so that it throws no checked exception.
	 */
	@Override
	void close();
}
