package com.daltetra.dip.transactions.ifaces;

import com.daltetra.dip.transactions.fs.ifaces.ReadWriteFS;

/**
 * A transaction of a top-level process.
 */
public interface RWTransaction extends Transaction, MinimalRWTransaction, ReadWriteFS, UserAware, RWTransactionRef {

}
