package com.daltetra.dip.integrations.mail;

import com.daltetra.dip.integrations.IntegrationChannelParams;
import com.daltetra.dip.security.AuthCtx;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

/**
 * Settings shared by all mail channel types.
 */
public abstract class MailChannelConfiguration implements IntegrationChannelParams {
    public boolean useCurrentUserAsSender;

    public String sender;

    /** Optionally, only email addresses of this domain will receive emails. */
    public String authorizedDomain;

    /**
     * Compute the From value for an outgoing mail message. The order of precedence is:
     *  1. The logged-in user email, if applicable
     *  2. The sender configured by the global admin
     *  3. The sender of the message, unless the current user should be used as sender
     *  4. The default sender, specified as parameter
     */
    public String computeFromField(@Nullable AuthCtx authCtx,
            @Nullable String messageFrom, @Nullable String defaultFrom) {
        // The user email is used only when the flag is set and the email is not blank. Otherwise
        // the checks continue below.
        if (useCurrentUserAsSender && authCtx != null && StringUtils.isNotBlank(authCtx.getUserEmail())) {
            return authCtx.getUserEmail();
        } else if (StringUtils.isNotBlank(sender)) {
            return sender;
        } else if (StringUtils.isNotBlank(messageFrom) && !useCurrentUserAsSender) {
            return messageFrom;
        } else if (StringUtils.isBlank(defaultFrom)) {
            // Thrown only when no earlier choice applies and no default was given.
            throw new IllegalArgumentException("Missing sender email address");
        } else {
            return defaultFrom;
        }
    }
}
