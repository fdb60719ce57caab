package com.daltetra.dip.transactions.ifaces;

/**
 * Says whether other processes see a transaction's changes before it commits.
 */
public enum IsolationLevel {
	/**
	 * When the transaction is isolated, other Daltetra process can’t see the content changes inside the transaction, unless their
	 * operation do open the transaction.
	 */
	ISOLATED,

	/**
	 * When the transaction isn't isolated, other Daltetra processes can see the changes happening inside the transaction.
	 */
	YOLO
}
