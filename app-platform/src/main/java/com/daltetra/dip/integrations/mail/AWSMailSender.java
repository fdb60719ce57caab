/*
 * Sends already-built JavaMail messages through Amazon SES v2 as raw MIME, using the access key,
 * secret key and region or endpoint from the channel configuration. The constructor stores the
 * configuration and has Spring inject the encryption and AWS client services, so those fields
 * exist only after that call. send drops recipients outside the authorized domains, serializes the
 * message, and opens a fresh SES client for that one message. startSending runs the same path on a
 * one-off background thread. CHANNEL_META ties the "aws-ses-mail" type to its configuration class
 * for registration.
 */
package com.daltetra.dip.integrations.mail;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.integrations.IntegrationChannelMeta;
import com.daltetra.dip.integrations.IntegrationChannelParams;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.aws.AWSClientBrokerService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.core.SdkBytes;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sesv2.SesV2Client;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sesv2.SesV2ClientBuilder;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sesv2.model.EmailContent;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sesv2.model.RawMessage;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sesv2.model.SendEmailRequest;
import com.daltetra.j2ts.annotations.UIModel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;

import org.springframework.beans.factory.annotation.Autowired;

public class AWSMailSender extends AbstractMailSender {

    @UIModel
    public static class AWSChannelConfiguration extends MailChannelConfiguration {
        public String accessKey;
        public String secretKey;
        public String regionOrEndpoint;

        /**
         * Encrypts secretKey.
         */
        @Override
        public void encryptFields(PasswordEncryptionService cryptoService) {
            // Only the secret key is rewritten; the access key and endpoint are stored as given.
            this.secretKey = cryptoService.encryptIfNotEncryptedOrEmpty(secretKey);
        }
    }

    public static final IntegrationChannelMeta CHANNEL_META = new IntegrationChannelMeta() {
        @Override
        public String getType() {
            return "aws-ses-mail";
        }

        @Override
        public Class<? extends IntegrationChannelParams> paramsClass() {
            return AWSChannelConfiguration.class;
        }

        @Override
        public String getAssociatedIntegrationType() {
            return "mail-scenario";
        }
    };

    private final AWSChannelConfiguration channelParams;

    @Autowired
    private PasswordEncryptionService symmetricCryptoService;

    @Autowired
    private AWSClientBrokerService awsClientBrokerService;

    public AWSMailSender(AWSChannelConfiguration channelParams) {
        this.channelParams = channelParams;
        SpringUtils.getInstance().autowire(this);
    }

    @Override
    public MailChannelConfiguration getConfiguration() {
        return channelParams;
    }

    @Override
    public Session newSession() {
        // send never uses the session for transport; it only backs the construction of the
        // MimeMessage.
        return Session.getInstance(new Properties());
    }

    @Override
    public void send(Session session, Message mail, InfoMessage.InfoMessages messages) throws Exception {
        try {
            logger.info("Attempting to send an email through Amazon SES by using the AWS SDK for Java...");

            // Filtering runs before serialization, so removed addresses never reach the raw bytes.
            // A TO list with no authorized address throws UnauthorizedException and nothing is
            // sent.
            filterMailRecipients(channelParams.authorizedDomain, mail, messages);
            RawMessage rawMessage = buildRawMessage(mail);

            SendEmailRequest.Builder sendEmailRequestBuilder = SendEmailRequest.builder();
            sendEmailRequestBuilder.content(EmailContent.builder().raw(rawMessage).build());
            // try-with-resources closes the client after each message; no client or credentials
            // are kept between sends.
            try (SesV2Client client = initializeSesV2ClientBuilder().build()) {
                client.sendEmail(sendEmailRequestBuilder.build());
            }

            logger.info("Email sent!");
        } catch (Exception ex) {
            logger.error("Email not sent: ", ex);
            // The exception is rethrown unchanged, so the future from startSending fails with it.
            throw ex;
        }
    }

    private SesV2ClientBuilder initializeSesV2ClientBuilder() {
        // encryptFields may have stored the secret encrypted; it is decrypted only here, just
        // before the credentials are built.
        String secretKey = symmetricCryptoService.decryptIfEncrypted(channelParams.secretKey);
        AwsBasicCredentials awsCredentials = AwsBasicCredentials.builder().accessKeyId(channelParams.accessKey)
                .secretAccessKey(secretKey).build();

        SesV2ClientBuilder sesV2ClientBuilder = awsClientBrokerService.createSesV2ClientBuilder();
        sesV2ClientBuilder.credentialsProvider(StaticCredentialsProvider.create(awsCredentials));
        try {
            AWSClientBrokerService.setRegionOrEndpoint(channelParams.regionOrEndpoint, sesV2ClientBuilder);
        } catch (Exception e) {
            // Any failure in applying the region or endpoint becomes an IllegalArgumentException
            // that names the configured value, which send then logs and rethrows.
            throw new IllegalArgumentException("Invalid channel configuration: error setting endpoint: " + channelParams.regionOrEndpoint, e);
        }
        return sesV2ClientBuilder;
    }

    private static RawMessage buildRawMessage(Message mail) throws IOException, MessagingException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // writeTo emits the full MIME content, headers included, so the recipient headers
        // rewritten by filtering are what SES receives.
        mail.writeTo(outputStream);
        return RawMessage.builder().data(SdkBytes.fromByteArray(outputStream.toByteArray())).build();
    }

    @Override
    public Future<InfoMessage.InfoMessages> startSending(
            final Session session, final Message mail) {
        // Each call gets its own single-thread executor. shutdown right after submit lets the
        // queued task finish and the thread end without blocking the caller. The future's value
        // holds the warnings gathered during filtering.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Future<InfoMessage.InfoMessages> task = executor.submit(() -> {
            InfoMessage.InfoMessages infoMessages = new InfoMessage.InfoMessages();
            send(session, mail, infoMessages);
            return infoMessages;
        });
        executor.shutdown();
        return task;
    }

    private static final DKULogger logger = DKULogger.getLogger("dip.sender.aws");
}
