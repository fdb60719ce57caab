/*
 * Checks that MailSenderFactory picks a sender class from the channel type, refuses channels to
 * users without permission, and that each sender really delivers. SMTP goes to an embedded
 * GreenMail server with recipient-domain filtering, Microsoft Graph is observed through the first
 * CONNECT its HTTPS proxy records, and AWS SES goes to a local SESv2 server that keeps raw
 * messages. Channels are parsed from JSON like stored configuration, and send() drives each sender
 * through session, message and asynchronous send.
 */
package com.daltetra.dip.integrations.mail;

import static org.junit.jupiter.api.Assertions.*;

import com.daltetra.dip.coremodel.InfoMessage.InfoMessages;
import com.daltetra.common.rpc.LocalHTTPServers;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.integrations.IntegrationChannel;
import com.daltetra.dip.integrations.mail.factory.MailSenderFactory;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.TestUser;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.TestBackend;
import com.daltetra.dip.utils.JSON;
import com.daltetra.stubs.ses.LocalSesV2Server;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.mail.Message;
import javax.mail.Session;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

public class MailSenderFactoryTest {
    @RegisterExtension
    static GreenMailExtension smtpServer = new GreenMailExtension(ServerSetupTest.SMTP.dynamicPort());

    static MailSenderFactory factory;

    @BeforeAll
    public static void start() throws Exception {
        TestBackend.get();
        // The factory bean is fetched only after TestBackend has started the context.
        factory = SpringUtils.getBean(MailSenderFactory.class);
    }

    static AuthCtx user(String login, String... groups) {
        return new TestUser(login, groups);
    }

    /**
     * Runs the sender's three steps in order, since the message is built for that session. Waiting
     * at most 30 seconds turns a failed send into an ExecutionException, which tests unwrap
     * through getCause.
     */
    private static InfoMessages send(AbstractMailSender sender, AuthCtx user, Mail mail) throws Exception {
        Session session = sender.newSession();
        Message message = sender.createMessage(session, mail, user);
        return sender.startSending(session, message).get(30, TimeUnit.SECONDS);
    }

    @Test
    public void smtpMailReachesTheAllowedDomainOnly() throws Exception {
        AuthCtx bob = user("bob");
        IntegrationChannel channel = JSON.parse("{\"type\": \"smtp\", \"id\": \"mail1\", \"configuration\": {\"host\": \"127.0.0.1\", \"port\": "
                + smtpServer.getSmtp().getPort() + ", \"authorizedDomain\": \"allowed.test\"}}", IntegrationChannel.class);
        // Type "smtp" yields an SMTPSender.
        AbstractMailSender sender = factory.createMailSender(bob, channel);
        assertInstanceOf(SMTPSender.class, sender);

        InfoMessages messages = send(sender, bob, new Mail("app@allowed.test", "Weekly report",
                List.of("ann@allowed.test", "eve@other.test"), "All jobs passed", true));
        jakarta.mail.internet.MimeMessage[] received = smtpServer.getReceivedMessages();
        assertEquals(1, received.length);
        assertEquals("Weekly report", received[0].getSubject());
        assertEquals("All jobs passed", GreenMailUtil.getBody(received[0]).trim());
        assertEquals("ann@allowed.test", received[0].getAllRecipients()[0].toString());
        assertEquals(1, received[0].getAllRecipients().length);
        assertTrue(messages.messages.get(0).details.contains("eve@other.test"));

        // Only refused recipients: nothing is sent
        ExecutionException e = assertThrows(ExecutionException.class, () -> send(sender, bob,
                new Mail("app@allowed.test", "Other", "eve@other.test", "x", true)));
        // With no allowed recipient the send fails with an UnauthorizedException of this type, and
        // the server count stays at 1.
        assertEquals("send-mail-unauthorized-recipients", ((UnauthorizedException) e.getCause()).getType());
        assertEquals(1, smtpServer.getReceivedMessages().length);

        // A recipient written with a display name is matched on its address
        send(sender, bob, new Mail("app@allowed.test", "Named", "Ann <ann@allowed.test>", "x", true));
        // The named recipient is accepted, raising the count to 2.
        assertEquals(2, smtpServer.getReceivedMessages().length);
    }

    @Test
    public void channelIsRefusedToUsersItIsNotGrantedTo() throws Exception {
        // Grants use to the "mailers" group and denies it to user eve.
        IntegrationChannel channel = JSON.parse("{\"type\": \"microsoft-graph-mail\", \"id\": \"graph1\", \"configuration\": {\"clientId\": \"c\"},"
                + " \"permissions\": [{\"group\": \"mailers\", \"canUse\": true}, {\"user\": \"eve\", \"canUse\": false}]}", IntegrationChannel.class);
        // Ann, as a member of mailers, gets a MicrosoftGraphMailSender.
        assertInstanceOf(MicrosoftGraphMailSender.class, factory.createMailSender(user("ann", "mailers"), channel));
        // Eve, outside mailers and denied by name, is refused with the
        // integration-channel-use-denied type.
        UnauthorizedException e = assertThrows(UnauthorizedException.class, () -> factory.createMailSender(user("eve", "others"), channel));
        assertEquals("integration-channel-use-denied", e.getType());
    }

    @Test
    public void graphMailBuildsItsHttpClientAndAsksEntraIdForAToken() throws Exception {
        // Graph's hosts are fixed in the SDK: the JVM's HTTPS proxy records where the send goes first
        try (LocalHTTPServers.Proxy proxy = new LocalHTTPServers.Proxy("user", "pass")) {
            // These JVM-wide properties send HTTPS connections through the local proxy, so its
            // record shows the first host contacted.
            System.setProperty("java.net.useSystemProxies", "true");
            System.setProperty("https.proxyHost", "127.0.0.1");
            System.setProperty("https.proxyPort", String.valueOf(proxy.port()));
            IntegrationChannel channel = JSON.parse("{\"type\": \"microsoft-graph-mail\", \"id\": \"graph2\", \"configuration\": {\"clientId\": \"cid\","
                    + " \"tenantId\": \"tid\", \"clientSecret\": \"s\", \"sender\": \"noreply@corp.test\"}}", IntegrationChannel.class);
            AuthCtx bob = user("bob");
            // The send is expected to fail; the test only checks how far it got through the proxy.
            ExecutionException e = assertThrows(ExecutionException.class, () -> send(factory.createMailSender(bob, channel), bob,
                    new Mail(null, "Build failed", "ann@corp.test", "Step 3 failed", true)));
            assertInstanceOf(Exception.class, e.getCause());
            // The first request the proxy recorded is a tunnel to the Microsoft login host,
            // meaning the token request came before any mail call.
            assertEquals("CONNECT login.microsoftonline.com:443 HTTP/1.1", proxy.requests.get(0));
        } finally {
            // Cleared in finally so later tests in the same JVM do not go through the proxy.
            System.clearProperty("java.net.useSystemProxies");
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        }
    }

    @Test
    public void sesMailReachesTheStandInAsRawMessage() throws Exception {
        // No region in the endpoint's host name: the SDK takes it from aws.region
        System.setProperty("aws.region", "eu-west-1");
        // try-with-resources stops the local SES server even when an assert fails.
        try (LocalSesV2Server ses = new LocalSesV2Server()) {
            // regionOrEndpoint receives the local server's endpoint, so the SDK sends there.
            IntegrationChannel channel = JSON.parse("{\"type\": \"aws-ses-mail\", \"id\": \"ses1\", \"configuration\": {\"accessKey\": \"AKID\","
                    + " \"secretKey\": \"secret\", \"regionOrEndpoint\": \"" + ses.getEndpoint() + "\", \"sender\": \"noreply@corp.test\"}}", IntegrationChannel.class);
            AuthCtx bob = user("bob");
            AbstractMailSender sender = factory.createMailSender(bob, channel);
            send(sender, bob, new Mail(null, "Build failed", "ann@corp.test", "<b>Step 3</b> failed", false));

            // The server keeps each raw MIME message as bytes. The first check passes the whole
            // text as its failure message, so a mismatch shows it.
            String raw = new String(ses.getRawMessages().get(0), StandardCharsets.UTF_8);
            assertTrue(raw.contains("From: noreply@corp.test"), raw);
            assertTrue(raw.contains("To: ann@corp.test"));
            assertTrue(raw.contains("Subject: Build failed"));
            // With the last Mail argument false and an HTML body, the part is declared text/html
            // in UTF-8.
            assertTrue(raw.contains("Content-Type: text/html; charset=UTF-8"));
            assertTrue(raw.contains("<b>Step 3</b> failed"));
        } finally {
            // Cleared so the region does not leak into other tests.
            System.clearProperty("aws.region");
        }
    }
}
