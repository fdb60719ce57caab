/*
 * Defines the error codes for transaction failures. Each code carries a display title and a
 * fixability category, and its code string is the constant's own name.
 */
package com.daltetra.dip.transactions;

import com.daltetra.dip.coremodel.InfoMessage;

public enum TransactionCodes implements InfoMessage.MessageCode {

    ERR_TRANSACTION_FAILED_ENOSPC          ("Out of disk space"          , InfoMessage.FixabilityCategory.ADMIN_TROUBLESHOOTING),
    ERR_TRANSACTION_GIT_COMMIT_FAILED      ("Failed committing changes"   , InfoMessage.FixabilityCategory.ADMIN_TROUBLESHOOTING);

    private final String title;
    private final InfoMessage.FixabilityCategory fixability;

    TransactionCodes(String title, InfoMessage.FixabilityCategory fixability) {
        this.title = title;
        this.fixability = fixability;
    }

    @Override
    public String getCode() {
        // The enum constant name is the code, so renaming a constant changes the code it reports.
        return name();
    }

    @Override
    public String getCodeTitle() {
        return this.title;
    }

    @Override
    public InfoMessage.FixabilityCategory getFixability() {
        return this.fixability;
    }
}
