/*
 * Single-method contract for asking whether an object is still alive.
 */
package com.daltetra.dip.transactions.ifaces;

public interface AlivenessCheckable {
	// ================
	// === LIFECYCLE ===
	// ================

	public boolean isAlive();
}
