package com.daltetra.dip.transactions.ifaces;

import com.daltetra.dip.security.AuthCtx;

public interface UserAware {
	/**
	 * Gets the user who created the transaction
	 */
	AuthCtx getUser();
}
