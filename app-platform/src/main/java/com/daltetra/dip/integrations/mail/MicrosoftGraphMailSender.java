/*
 * Sends JavaMail messages through the Microsoft Graph sendMail endpoint of the configured sender
 * mailbox, authenticating with a client id, tenant id and client secret. Each send builds a new
 * credential and Graph client and filters recipients by authorized domain. It then serializes the
 * message to MIME and posts it base64-encoded as a plain-text body. The encryption service is
 * injected by Spring in the constructor, startSending wraps send on a one-off background thread,
 * and CHANNEL_META registers the "microsoft-graph-mail" type.
 */
package com.daltetra.dip.integrations.mail;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.integrations.IntegrationChannelMeta;
import com.daltetra.dip.integrations.IntegrationChannelParams;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelibazure.com.azure.identity.ClientSecretCredential;
import com.daltetra.dss.shadelibazure.com.azure.identity.ClientSecretCredentialBuilder;
import com.daltetra.dss.shadelibazure.com.microsoft.graph.authentication.TokenCredentialAuthProvider;
import com.daltetra.dss.shadelibazure.com.microsoft.graph.http.CustomRequest;
import com.daltetra.dss.shadelibazure.com.microsoft.graph.options.HeaderOption;
import com.daltetra.dss.shadelibazure.com.microsoft.graph.requests.GraphServiceClient;
import com.daltetra.dss.shadelibazure.okhttp3.Request;

import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.mail.Message;
import javax.mail.Session;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * MailSender redirecting a Mail JavaMail object to the correct Azure API endpoint.
 */
public class MicrosoftGraphMailSender extends AbstractMailSender {
    public static class MicrosoftGraphChannelConfiguration extends MailChannelConfiguration {
        public String clientId;
        public String tenantId;
        public String clientSecret;

        /**
         * Encrypts clientSecret.
         */
        @Override
        public void encryptFields(PasswordEncryptionService cryptoService) {
            // Only the client secret is rewritten; the client and tenant ids are stored as given.
            this.clientSecret = cryptoService.encryptIfNotEncryptedOrEmpty(clientSecret);
        }
    }

    public static final IntegrationChannelMeta CHANNEL_META = new IntegrationChannelMeta() {
        @Override
        public String getType() {
            return "microsoft-graph-mail";
        }

        @Override
        public Class<? extends IntegrationChannelParams> paramsClass() {
            return MicrosoftGraphChannelConfiguration.class;
        }

        @Override
        public String getAssociatedIntegrationType() {
            return "mail-scenario";
        }
    };

    private final MicrosoftGraphChannelConfiguration channelParams;

    @Autowired
    private PasswordEncryptionService symmetricCryptoService;

    public MicrosoftGraphMailSender(MicrosoftGraphChannelConfiguration channelParams) {
        this.channelParams = channelParams;
        SpringUtils.getInstance().autowire(this);
    }

    @Override
    public MailChannelConfiguration getConfiguration() {
        return channelParams;
    }

    @Override
    public Session newSession() {
        // The session only backs message construction; the transport is the Graph request below.
        return Session.getInstance(new Properties());
    }

    @Override
    public void send(Session session, Message mail, InfoMessage.InfoMessages messages) throws Exception {
        try {
            logger.info("Attempting to send an email through Microsoft Graph...");

            // The .default scope asks for the application permissions already granted to the app,
            // which is the form the client-credential flow expects.
            List<String> scopes = Collections.singletonList("https://graph.microsoft.com/.default");
            ClientSecretCredential credential = new ClientSecretCredentialBuilder()
                    .clientId(channelParams.clientId)
                    .tenantId(channelParams.tenantId)
                    .clientSecret(symmetricCryptoService.decryptIfEncrypted(channelParams.clientSecret))
                    .build();

            TokenCredentialAuthProvider authProvider =
                    new TokenCredentialAuthProvider(scopes, credential);

            GraphServiceClient<Request> graphClient =
                    GraphServiceClient.builder()
                            .authenticationProvider(authProvider)
                            .buildClient();

            // The mailbox in the path is the configured sender, not the From header of the
            // message. Graph accepts a base64 MIME body under a text/plain content type.
            CustomRequest<String> request = new CustomRequest<>("https://graph.microsoft.com/v1.0/users/" +
                    channelParams.sender + "/sendMail", graphClient,
                    Collections.singletonList(new HeaderOption("Content-Type", "text/plain")),
                    String.class);

            // Filtering runs before writeTo, so only authorized recipients are posted. If no TO
            // address is authorized, an exception is thrown before any request is made.
            filterMailRecipients(channelParams.authorizedDomain, mail, messages);

            ByteArrayOutputStream mailStream = new ByteArrayOutputStream();
            mail.writeTo(mailStream);

            // The MIME encoder wraps the base64 text into lines of 76 characters separated by
            // CRLF.
            String mailBase64 = Base64.getMimeEncoder().encodeToString(mailStream.toByteArray());

            request.post(mailBase64);

            logger.info("Email sent!");
        } catch (Exception ex) {
            logger.error("Email not sent: ", ex);
            // The exception is rethrown unchanged, so the future from startSending fails with it.
            throw ex;
        }
    }

    @Override
    public Future<InfoMessage.InfoMessages> startSending(
            final Session session, final Message mail) {
        // Each call gets its own executor, which is shut down right after submit so its thread
        // ends once the send completes.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Future<InfoMessage.InfoMessages> task = executor.submit(() -> {
            InfoMessage.InfoMessages infoMessages = new InfoMessage.InfoMessages();
            send(session, mail, infoMessages);
            return infoMessages;
        });
        executor.shutdown();
        return task;
    }

    private static final DKULogger logger = DKULogger.getLogger("dip.sender.microsoft");
}
