package com.daltetra.dip.transactions.ifaces;

import com.daltetra.dip.transactions.fs.ifaces.ReadWriteFS;

/**
 * A reference on a potentially distant transaction
 */
public interface RWTransactionRef extends TransactionRef, ReadWriteFS, UserAware, AlivenessCheckable, Hookable {

}
