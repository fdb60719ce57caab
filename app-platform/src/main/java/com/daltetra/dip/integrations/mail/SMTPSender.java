/*
 * Sends mail over SMTP or SMTPS for one channel whose settings are held in an
 * SMTPIntegrationChannelConfiguration. The constructor rejects a blank host and then asks Spring
 * to autowire the password decryption service, so a sender built with new still gets it. Callers
 * build a Session with newSession, whose properties come from the SSL/TLS flags, the login and the
 * free-form session properties. They then pass that session and a message to send, or to one of
 * the startSending variants, which run send on an executor thread and return its InfoMessages
 * through a Future.
 */
package com.daltetra.dip.integrations.mail;

import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.coremodel.InfoMessage.InfoMessages;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.futures.FutureAborter;
import com.daltetra.dip.futures.FutureAborter.AutoCloseableAbortHook;
import com.daltetra.dip.integrations.IntegrationChannelMeta;
import com.daltetra.dip.integrations.IntegrationChannelParams;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class SMTPSender extends AbstractMailSender {

    @UIModel
    public static class SMTPIntegrationChannelConfiguration extends MailChannelConfiguration {
        /**
         * useSSL takes precedence over useTLS: when it is set, newSession enables implicit SSL,
         * send uses the smtps transport with port 465 by default, and useTLS is not read at all.
         */
        public boolean useSSL;
        public boolean useTLS;
        /**
         * A blank login turns authentication off in newSession and makes send connect with a null
         * user and password.
         */
        public String login;
        /**
         * Stored encrypted by encryptFields; send decrypts it with decryptIfEncrypted just before
         * connecting.
         */
        public String password;

        public String host;
        /**
         * Null means the default port: 465 with useSSL, 25 otherwise.
         */
        public Integer port;
        /**
         * Applied after the built-in properties in newSession, so an entry with the same key
         * replaces a timeout or auth value set there.
         */
        public List<SimpleKeyValue> sessionProperties = Lists.newArrayList();

        @Override
        public void encryptFields(PasswordEncryptionService cryptoService) {
            // Only the password is encrypted; the other fields are kept as given.
            password = cryptoService.encryptIfNotEncryptedOrEmpty(password);
        }
    }

    /**
     * Describes the "smtp" channel type to the channel registry; its params class is the
     * configuration above, which is what MailSenderFactory casts channel.configuration to for this
     * type.
     */
    public static final IntegrationChannelMeta CHANNEL_META = new IntegrationChannelMeta() {
        @Override
        public String getType() {
            return "smtp";
        }

        @Override
        public Class<? extends IntegrationChannelParams> paramsClass() {
            return SMTPIntegrationChannelConfiguration.class;
        }

        @Override
        public String getAssociatedIntegrationType() {
            return "mail-scenario";
        }
    };

    private final SMTPIntegrationChannelConfiguration channelParams;

    /**
     * Filled by the autowire call at the end of the constructor; send uses it to decrypt the
     * stored password.
     */
    @Autowired private PasswordEncryptionService symetricCryptoService;

    public SMTPSender(SMTPIntegrationChannelConfiguration channelParams) {
        this.channelParams = channelParams;
        // A blank host fails here with ERR_MAIL_HOST_NOT_FOUND instead of later at connect time in
        // send.
        if (StringUtils.isBlank(channelParams.host))  {
            throw new CodedRuntimeException(MailCodes.ERR_MAIL_HOST_NOT_FOUND, "Should not be blank: host in channel settings");
        }
        // Runs after the host check, so a rejected configuration is never autowired.
        SpringUtils.getInstance().autowire(this);
    }

    @Override
    public MailChannelConfiguration getConfiguration() {
        return this.channelParams;
    }

    @Override
    public Session newSession() {
        Properties props = new Properties();
        // Each of the three timeouts is set to 1000*60 = 60,000 milliseconds.
        props.put("mail.smtp.connectiontimeout", 1000*60);
        props.put("mail.smtp.timeout", 1000*60);
        props.put("mail.smtp.writetimeout", 1000*60);
        if (channelParams.useSSL) {
            // With SSL, auth is set under the smtps prefix to match the smtps transport chosen in
            // send; it is "true" only when a login is given.
            props.put("mail.smtps.auth", StringUtils.isBlank(channelParams.login) ? "false" : "true");
            props.put("mail.smtp.ssl.enable", "true");
        } else {
            props.put("mail.smtp.auth", StringUtils.isBlank(channelParams.login) ? "false" : "true");
            // Without SSL, STARTTLS on the plain smtp transport follows useTLS.
            props.put("mail.smtp.starttls.enable", channelParams.useTLS ? "true" : "false");
        }
        for (SimpleKeyValue kv : channelParams.sessionProperties) {
            props.put(kv.key, kv.value);
        }

        // No authenticator is given; credentials are passed to transport.connect in send instead.
        Session session = Session.getInstance(props, null);
        return session;
    }

    @Override
    public void send(Session session, Message mail, InfoMessages messages) throws Exception {
        // Example: useSSL true with port null gives 465; useSSL false with port 2525 gives 2525.
        int port = -1;
        if (channelParams.useSSL) {
            port = channelParams.port != null ? channelParams.port.intValue() : 465;
        } else {
            port = channelParams.port != null ? channelParams.port.intValue() : 25;
        }

        String password = symetricCryptoService.decryptIfEncrypted(channelParams.password);

        Transport transport = null;
        try {
            // Recipients are filtered against the channel's authorizedDomain before any connection
            // is opened, with messages passed along to the filter.
            filterMailRecipients(channelParams.authorizedDomain, mail, messages);

            // Captured here because the abort hook may run on another thread and must interrupt
            // this sending thread, not its own.
            final Thread sendingThread = Thread.currentThread();
            // The hook covers only the connect and send; try-with-resources removes it before the
            // finally block closes the transport.
            try (AutoCloseableAbortHook connectionAbort = FutureAborter.pushAutoCloseableHook(new Runnable() {
                @Override
                public void run() {
                    logger.info("Interrupting SMTP send");
                    sendingThread.interrupt();
                }
            })) {
            
                // The protocol follows useSSL, matching the smtps or smtp properties set in
                // newSession.
                transport = session.getTransport(channelParams.useSSL ? "smtps" : "smtp");
                if (StringUtils.isBlank(channelParams.login)) {
                    transport.connect(channelParams.host, port, null, null);
                } else {
                    transport.connect(channelParams.host, port, channelParams.login, password);
                }
                // Sends to the recipients read after filtering above.
                transport.sendMessage(mail, mail.getAllRecipients());
                logger.info("Email sent!");
            }
        } catch( Exception ex ) {
            logger.error("Email not sent: ", ex);
            throw ex;
        } finally {
            // transport is still null when the failure happens before getTransport, for example in
            // filterMailRecipients.
            if (transport != null) {
                try {
                    transport.close();
                } catch (MessagingException e) {
                    logger.error("Cannot close SMTP message transport", e);
                }
            }
        }
    }

    @Override
    public Future<InfoMessages> startSending(final Session session, final Message mail) {
        // A new single-thread executor per call; calling shutdown right after submit still lets
        // the submitted task run to completion and then ends the thread.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Future<InfoMessages> task = executor.submit(new Callable<InfoMessages>() {
            @Override
            public InfoMessages call() throws Exception {
                InfoMessages infoMessages = new InfoMessages();
                send(session, mail, infoMessages);
                return infoMessages;
            }
        });
        executor.shutdown();
        return task;
    }

    /**
     * Uses the caller's executor and leaves its shutdown to the caller.
     */
    public Future<InfoMessages> startSending(ExecutorService executorService, final Session session, final Message mail) throws Exception {
        return executorService.submit(new Callable<InfoMessages>() {
            @Override
            public InfoMessages call() throws Exception {
                InfoMessages infoMessages = new InfoMessages();
                send(session, mail, infoMessages);
                return infoMessages;
            }
        });
    }

    private static Logger logger = Logger.getLogger("dku.notifications.smtp");
}
