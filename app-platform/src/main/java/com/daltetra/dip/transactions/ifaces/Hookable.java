/*
 * Accepts a Runnable hook, named for the post-commit point.
 */
package com.daltetra.dip.transactions.ifaces;

public interface Hookable {
	void onPostCommit(Runnable hook);

}
