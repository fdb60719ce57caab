/*
 * Message codes for mail errors, each with a display title and fixability category. getCode
 * returns the constant name, so the host-not-found error is reported as ERR_MAIL_HOST_NOT_FOUND.
 */
package com.daltetra.dip.integrations.mail;

import com.daltetra.dip.coremodel.InfoMessage;

public enum MailCodes implements InfoMessage.MessageCode {

    ERR_MAIL_HOST_NOT_FOUND("Host not found", InfoMessage.FixabilityCategory.ADMIN_SETTINGS_MISC);

    private final String title;
    private final InfoMessage.FixabilityCategory fixability;

    MailCodes(String title, InfoMessage.FixabilityCategory fixability) {
        this.title = title;
        this.fixability = fixability;
    }

    @Override
    public String getCode() {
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
