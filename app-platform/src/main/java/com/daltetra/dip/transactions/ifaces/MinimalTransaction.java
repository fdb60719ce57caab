package com.daltetra.dip.transactions.ifaces;

/**
 * A minimal transaction
 */
public interface MinimalTransaction extends RelFileResolver, AlivenessCheckable, TransactionScope {

}
