package com.daltetra.dip.transactions.ifaces;

import com.daltetra.dip.transactions.fs.ifaces.ReadOnlyFS;

/**
 * A local transaction of a top-level process.
 */
public interface Transaction extends MinimalTransaction, ReadOnlyFS, TransactionRef {

}
