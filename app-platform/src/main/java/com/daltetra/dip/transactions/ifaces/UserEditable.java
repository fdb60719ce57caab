/*
 * Lets code assign an AuthCtx user to the implementing object.
 */
package com.daltetra.dip.transactions.ifaces;

import com.daltetra.dip.security.AuthCtx;

public interface UserEditable {
	void setUser(AuthCtx user);
}
