/*
 * Read-only file view that also checks liveness, resolves RelFiles and exposes
 * TransactionDebugInfo.
 */
package com.daltetra.dip.transactions.ifaces;

import com.daltetra.dip.transactions.TransactionDebugInfo;
import com.daltetra.dip.transactions.fs.ifaces.ReadOnlyFS;

public interface TransactionRef extends ReadOnlyFS, AlivenessCheckable, RelFileResolver {
	TransactionDebugInfo getDebugInfo();
}
