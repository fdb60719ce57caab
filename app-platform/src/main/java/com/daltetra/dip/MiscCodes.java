/*
 * Defines three error codes. Each code string is the constant's name and comes with a
 * human-readable title and a fixability category.
 */
package com.daltetra.dip;

import com.daltetra.dip.coremodel.InfoMessage;

public enum MiscCodes implements InfoMessage.MessageCode {
    ERR_MISC_ENOSPC("Out of disk space", InfoMessage.FixabilityCategory.ADMIN_TROUBLESHOOTING),
    ERR_MISC_EOPENF("Too many open files", InfoMessage.FixabilityCategory.ADMIN_TROUBLESHOOTING),
    ERR_MISC_EIDB("Missing, locked, unreachable or corrupted internal database", InfoMessage.FixabilityCategory.ADMIN_TROUBLESHOOTING);

    private final String title;
    private final InfoMessage.FixabilityCategory fixability;

    MiscCodes(String title, InfoMessage.FixabilityCategory fixability) {
        this.title = title;
        this.fixability = fixability;
    }

    @Override
    public String getCode() {
        // Renaming a constant changes the code that is reported.
        return name();
    }

    @Override
    public String getCodeTitle() {
        return title;
    }

    @Override
    public InfoMessage.FixabilityCategory getFixability() {
        return fixability;
    }
}
