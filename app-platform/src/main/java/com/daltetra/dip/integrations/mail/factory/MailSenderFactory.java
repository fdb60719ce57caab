/*
 * Builds the mail sender matching a channel's type string, optionally after checking that a user
 * may use the channel. The three mail channel metas are registered with
 * IntegrationChannelsRegistry once this Spring bean is constructed, so channel configurations can
 * be read as their matching classes. createMailSender runs the permission check first and then
 * delegates to createMailSenderWithoutPermissionCheck, which compares the type with the aws,
 * Microsoft Graph and smtp metas in turn and casts the configuration to the matching class.
 */
package com.daltetra.dip.integrations.mail.factory;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.integrations.IntegrationChannel;
import com.daltetra.dip.integrations.IntegrationChannelsRegistry;
import com.daltetra.dip.integrations.mail.AWSMailSender;
import com.daltetra.dip.integrations.mail.AWSMailSender.AWSChannelConfiguration;
import com.daltetra.dip.integrations.mail.AbstractMailSender;
import com.daltetra.dip.integrations.mail.MicrosoftGraphMailSender;
import com.daltetra.dip.integrations.mail.MicrosoftGraphMailSender.MicrosoftGraphChannelConfiguration;
import com.daltetra.dip.integrations.mail.SMTPSender;
import com.daltetra.dip.integrations.mail.SMTPSender.SMTPIntegrationChannelConfiguration;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IntegrationChannelPermissionsService;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MailSenderFactory {

    /**
     * Used only by createMailSender.
     */
    @Autowired
    IntegrationChannelPermissionsService integrationChannelPermissionsService;

    /** Registers the three mail channel types, so that channels can be read from their JSON. */
    @PostConstruct
    public void registerChannelTypes() {
        IntegrationChannelsRegistry.register(SMTPSender.CHANNEL_META);
        IntegrationChannelsRegistry.register(AWSMailSender.CHANNEL_META);
        IntegrationChannelsRegistry.register(MicrosoftGraphMailSender.CHANNEL_META);
    }

    public AbstractMailSender createMailSenderWithoutPermissionCheck(IntegrationChannel channel) {
        // Checked before the type dispatch, so a missing configuration fails with this message
        // whatever the type is.
        if (channel.configuration == null) {
            throw new IllegalArgumentException("Missing channel configuration");
        }
        // channel.type is dereferenced here, so a null type throws NullPointerException rather
        // than the unknown-type error below.
        if (channel.type.equals(AWSMailSender.CHANNEL_META.getType())) {
            AWSChannelConfiguration awsChannelConfiguration = (AWSChannelConfiguration) channel.configuration;
            return new AWSMailSender(awsChannelConfiguration);
        }
        if (channel.type.equals(MicrosoftGraphMailSender.CHANNEL_META.getType())) {
            MicrosoftGraphChannelConfiguration microsoftGraphChannelConfiguration = (MicrosoftGraphChannelConfiguration) channel.configuration;
            return new MicrosoftGraphMailSender(microsoftGraphChannelConfiguration);
        }
        if (channel.type.equals(SMTPSender.CHANNEL_META.getType())) {
            // The cast relies on the configuration having been read as the smtp meta's params
            // class; any other object throws ClassCastException.
            SMTPIntegrationChannelConfiguration smtpChannelConfiguration = (SMTPIntegrationChannelConfiguration) channel.configuration;
            return new SMTPSender(smtpChannelConfiguration);
        }
        // Reached for any type string matching none of the three registered metas.
        throw new IllegalArgumentException("Unknown mail channel of type " + channel.type);
    }

    public AbstractMailSender createMailSender(AuthCtx user, IntegrationChannel channel) throws DKUSecurityException {
        // Runs before any sender is built, so when the check throws no sender is constructed.
        integrationChannelPermissionsService.checkIntegrationChannelUse(user, channel);
        return createMailSenderWithoutPermissionCheck(channel);
    }
}
