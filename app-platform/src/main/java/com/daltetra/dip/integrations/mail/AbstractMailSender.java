/*
 * Base for mail channel senders. Subclasses supply a session, synchronous and background sending,
 * and their MailChannelConfiguration. This class builds MIME messages from Mail objects and
 * filters recipients by authorized domain. Subclasses call filterMailRecipients inside send, so
 * unauthorized addresses are removed before transmission and reported as warnings in the
 * InfoMessages.
 */
package com.daltetra.dip.integrations.mail;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.AuthCtx;
import com.google.common.annotations.VisibleForTesting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.commons.lang.StringUtils;

public abstract class AbstractMailSender {

	public abstract Session newSession();

    public abstract void send(Session session, Message mail, InfoMessage.InfoMessages messages) throws Exception;

    /*
     * Start sending an email in the background, and return a future.
     * The Future fails if the email could not be sent.
     */
    public abstract Future<InfoMessage.InfoMessages> startSending(final Session session, final Message mail) throws Exception;

	public abstract MailChannelConfiguration getConfiguration();

    /**
     * Builds the MIME message of a Mail in a session of this sender. The From address comes from
     * the channel configuration's computeFromField; the body is text/plain or text/html.
     */
    public MimeMessage createMessage(Session session, Mail mail, @Nullable AuthCtx authCtx) throws MessagingException {
        MimeMessage message = new MimeMessage(session);
        // No default sender is passed, so computeFromField throws IllegalArgumentException when
        // neither the user email, the configured sender nor mail.from applies.
        message.setFrom(new InternetAddress(getConfiguration().computeFromField(authCtx, mail.from, null)));
        // The Mail constructors set only to, so cc and bcc are usually null. toAddresses then
        // returns null, which leaves that recipient header unset.
        message.setRecipients(Message.RecipientType.TO, toAddresses(mail.to));
        message.setRecipients(Message.RecipientType.CC, toAddresses(mail.cc));
        message.setRecipients(Message.RecipientType.BCC, toAddresses(mail.bcc));
        message.setSubject(mail.subject, "UTF-8");
        if (mail.plainText) {
            message.setText(mail.body, "UTF-8");
        } else {
            message.setContent(mail.body, "text/html; charset=UTF-8");
        }
        return message;
    }

    private static Address[] toAddresses(@Nullable List<String> addresses) throws AddressException {
        if (addresses == null) {
            return null;
        }
        Address[] result = new Address[addresses.size()];
        for (int i = 0; i < result.length; i++) {
            // An address that cannot be parsed throws AddressException here and fails the whole
            // message build.
            result[i] = new InternetAddress(addresses.get(i));
        }
        return result;
    }

    @VisibleForTesting
    static Address[] filterRecipients(@Nullable Address[] recipients, List<String> authorizedDomainList, InfoMessage.InfoMessages messages, boolean requiresAtLeastOneValidAddress)
            throws UnauthorizedException {

        // A missing list counts as empty. When a domain list is given and a valid address is
        // required, an empty TO list therefore throws below.
        if (recipients == null) {
            recipients = new Address[0];
        }

        if (authorizedDomainList.isEmpty()) {
            return recipients;
        }

        final String regex = "@((?:[a-zA-Z0-9-]+\\.)+\\w+)$";
        final Pattern pattern = Pattern.compile(regex);

        List<Address> acceptedAddresses = new ArrayList<>();
        for (final Address address : recipients) {
            Matcher matcher = pattern.matcher(address instanceof InternetAddress ? ((InternetAddress) address).getAddress() : address.toString());
            if (matcher.find()) {
                String domain = matcher.group(1);
                if (authorizedDomainList.stream().anyMatch(authorized -> isInDomain(domain, authorized))) {
                    acceptedAddresses.add(address);
                } else {
                    messages.addMessage(InfoMessage.warning("Unauthorized email address", "Mail has not been sent to \"" + address + "\" because its domain is not authorized."));
                }
            } else {
                messages.addMessage(InfoMessage.warning("Invalid email address", "Mail has not been sent to \"" + address + "\" because it is an invalid email address."));
            }
        }

        // Only the TO call requires an address to remain; CC and BCC may become empty without
        // error.
        if (requiresAtLeastOneValidAddress && acceptedAddresses.isEmpty()) {
            String errorMsg;
            if (recipients.length == 1) {
                errorMsg = "Mail cannot be sent because the domain of \"" + recipients[0] + "\" is not authorized.";
            } else {
                errorMsg = "Mail cannot be sent because the domains of all recipients are not authorized: " +
                        Arrays.stream(recipients).map(Address::toString).collect(Collectors.joining(", "));
            }
            throw new UnauthorizedException(errorMsg, "send-mail-unauthorized-recipients");
        } else {
            return acceptedAddresses.toArray(new Address[0]);
        }
    }

    /** True if the domain is the authorized domain itself or one of its subdomains. */
    private static boolean isInDomain(String domain, String authorized) {
        return domain.equals(authorized) || domain.endsWith(authorized.startsWith(".") ? authorized : "." + authorized);
    }

    protected static void filterMailRecipients(@Nullable String authorizedDomains, Message mail, InfoMessage.InfoMessages messages) throws MessagingException, UnauthorizedException {
        if (StringUtils.isNotBlank(authorizedDomains)) {
            // The setting is split on commas, and whitespace around commas and at both ends is
            // dropped; " a.com , b.org" gives [a.com, b.org].
            List<String> authorizedDomainList = Arrays.asList(authorizedDomains.trim().split("\\s*,\\s*"));
            // TO is filtered first, so an UnauthorizedException there leaves CC and BCC untouched.
            mail.setRecipients(Message.RecipientType.TO, filterRecipients(mail.getRecipients(Message.RecipientType.TO), authorizedDomainList, messages, true));
            mail.setRecipients(Message.RecipientType.CC, filterRecipients(mail.getRecipients(Message.RecipientType.CC), authorizedDomainList, messages, false));
            mail.setRecipients(Message.RecipientType.BCC, filterRecipients(mail.getRecipients(Message.RecipientType.BCC), authorizedDomainList, messages, false));
        }
    }
}
