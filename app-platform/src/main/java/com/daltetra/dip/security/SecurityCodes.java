/*
 * Message codes of the security area, each an enum constant carrying a display title and a
 * fixability category. The InfoMessage.MessageCode methods return the constant name as the code,
 * plus the title and the category, all fixed when the class loads.
 */
package com.daltetra.dip.security;

import com.daltetra.dip.coremodel.InfoMessage;

/**
 * Message codes of the security area (users provisioning and sync, passwords, security settings);
 * the code string is the enum constant name.
 */
public enum SecurityCodes implements InfoMessage.MessageCode {
    ERR_SECURITY_CRUD_INVALID_SETTINGS("Invalid security settings", InfoMessage.FixabilityCategory.ADMIN_SETTINGS_SECURITY),
    ERR_SECURITY_INVALID_PASSWORD("Invalid stored password", InfoMessage.FixabilityCategory.ADMIN_SETTINGS_SECURITY),

    ERR_SECURITY_SUPPLIER_PROVISIONING_FAILED("User provisioning failed", InfoMessage.FixabilityCategory.ADMIN_SETTINGS_SECURITY),
    /**
     * The two non-error codes, this summary and the aborted sync warning, are the only ones marked
     * IRRELEVANT; every ERR_ constant points to the security settings instead.
     */
    INFO_SECURITY_SUPPLIER_PROVISIONING_SUMMARY("User provisioning summary", InfoMessage.FixabilityCategory.IRRELEVANT),

    ERR_SECURITY_SUPPLIER_SYNC_FAILED("User sync failed", InfoMessage.FixabilityCategory.ADMIN_SETTINGS_SECURITY),
    ERR_SECURITY_SUPPLIER_SYNC_NOT_ELIGIBLE("User not eligible to sync", InfoMessage.FixabilityCategory.ADMIN_SETTINGS_SECURITY),
    ERR_SECURITY_SUPPLIER_SYNC_USER_NOT_AUTHORIZED_ANYMORE("User not authorized anymore", InfoMessage.FixabilityCategory.ADMIN_SETTINGS_SECURITY),
    ERR_SECURITY_SUPPLIER_SYNC_USER_NOT_FOUND("User not found in source anymore", InfoMessage.FixabilityCategory.ADMIN_SETTINGS_SECURITY),
    WARN_SECURITY_SUPPLIER_SYNC_ABORTED("User sync aborted", InfoMessage.FixabilityCategory.IRRELEVANT);

    private final String title;
    private final InfoMessage.FixabilityCategory fixability;

    SecurityCodes(String title, InfoMessage.FixabilityCategory fixability) {
        this.title = title;
        this.fixability = fixability;
    }

    @Override
    public String getCode() {
        // The code is the constant name, for example "ERR_SECURITY_SUPPLIER_SYNC_FAILED", so
        // renaming a constant changes the code string it produces.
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
