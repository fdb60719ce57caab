/*
 * Tests how audit events reach their targets. configure writes config/audit-trail.json and has
 * AuditTrailService reconfigure from AuditTrailSettingsProvider. The first test sets two Log4j
 * targets, an event server target and a Kafka target. A local HTTP server records the event
 * server's posts and holds the first one on a latch so later events queue into one batch. The test
 * then checks run/backend.log per logger, the audit buffer, and that the target factory rejects
 * Kafka settings. The second test builds EventServerTarget directly from a NodesDirectory over
 * HTTPS. It checks that the node's key is sent only when certificate checks are off.
 */
package com.daltetra.dip.security.audit;

import static org.junit.jupiter.api.Assertions.*;

import com.daltetra.common.rpc.LocalHTTPServers;
import com.daltetra.dip.directory.NodesDirectory;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.NotAuthenticatedException;
import com.daltetra.dip.security.audit.model.EventServerTargetSettings;
import com.daltetra.dip.security.audit.model.KafkaTargetSettings;
import com.daltetra.dip.security.audit.targets.EventServerTarget;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.TestBackend;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class AuditTrailSettingsAndTargetsTest {
    @BeforeAll
    public static void start() throws Exception {
        TestBackend.get();
    }

    /** Writes config/audit-trail.json and has the program's audit service read it again; null removes it. */
    public static void configure(String json) throws Exception {
        Path f = TestBackend.dipHome.resolve("config/audit-trail.json");
        if (json == null) Files.deleteIfExists(f); else Files.writeString(f, json);
        // Passing null to configure deletes the file, so the reconfiguration leaves the settings
        // the provider returns without that file.
        SpringUtils.getBean(AuditTrailService.class).reconfigure(SpringUtils.getBean(AuditTrailSettingsProvider.class).get());
    }

    @Test
    public void eventsReachTheLog4jTargetsTheEventServerAndTheBuffer() throws Exception {
        // Each post is stored as method, Authorization header and body, in arrival order.
        BlockingQueue<String[]> posts = new LinkedBlockingQueue<>();
        // firstArrived signals that the first post reached the server; release keeps the handler
        // busy until e2 and e3 have been emitted.
        CountDownLatch firstArrived = new CountDownLatch(1), release = new CountDownLatch(1);
        // Port 0 lets the system pick a free port, read back below for the target's URL.
        HttpServer es = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        es.createContext("/events", x -> {
            posts.add(new String[] {x.getRequestMethod(), x.getRequestHeaders().getFirst("Authorization"), new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)});
            firstArrived.countDown();
            // Waits at most 10 seconds; an interrupt is ignored and the handler still answers.
            try { release.await(10, TimeUnit.SECONDS); } catch (InterruptedException e) { }
            // A length of -1 sends the 200 with no response body.
            x.sendResponseHeaders(200, -1);
            x.close();
        });
        es.start();
        AuditTrailService audit = SpringUtils.getBean(AuditTrailService.class);
        try {
            // t1 takes every topic and appends it to its logger name; t2 takes only "generic" on
            // its base logger; the event server target uses auth key "esk" and the static routing
            // key "rk".
            configure("{\"targets\": [{\"type\": \"LOG4J\", \"loggerSuffix\": \"t1\"},"
                    + " {\"type\": \"LOG4J\", \"loggerSuffix\": \"t2\", \"appendTopicToLogger\": false, \"topicsFiltering\": \"SELECTED\", \"topics\": [\"generic\"]},"
                    + " {\"type\": \"EVENT_SERVER\", \"url\": \"http://127.0.0.1:" + es.getAddress().getPort() + "\", \"authKey\": \"esk\", \"routingKeyMode\": \"STATIC\", \"routingKey\": \"rk\"},"
                    + " {\"type\": \"KAFKA\", \"connection\": \"k\"}]}");
            audit.generic("e1").emit();
            assertTrue(firstArrived.await(10, TimeUnit.SECONDS));
            // Queued while the first post is held, so sent together
            audit.generic("e2").emit();
            audit.generic("e3").emit();
            release.countDown();
            // The first post carries e1 alone, the second the batch of e2 and e3.
            String[] first = posts.poll(10, TimeUnit.SECONDS), second = posts.poll(10, TimeUnit.SECONDS);
            // Emitted after the batches, so it arrives as the third post, under topic "authfail"
            // with incoming routing key "rk-in".
            audit.auditNotAuthenticatedException(new NotAuthenticatedException("No key", "no-api-key"), "rk-in");
            assertEquals("POST", first[0]);
            // Basic auth with the auth key as user and an empty password, i.e. "esk:" in base64.
            assertEquals("Basic " + Base64.getEncoder().encodeToString("esk:".getBytes(StandardCharsets.UTF_8)), first[1]);
            JsonObject batch = JsonParser.parseString(second[2]).getAsJsonObject();
            assertEquals("generic", batch.get("topic").getAsString());
            assertEquals("rk", batch.get("routingKey").getAsString());
            JsonArray events = batch.getAsJsonArray("events");
            assertEquals(List.of("e2", "e3"), List.of(events.get(0).getAsJsonObject().get("msgType").getAsString(), events.get(1).getAsJsonObject().get("msgType").getAsString()));
            // "it1" is the installid that TestBackend writes to install.ini.
            assertEquals("it1", events.get(0).getAsJsonObject().get("dssInstallId").getAsString());
            assertTrue(posts.poll(10, TimeUnit.SECONDS)[2].contains("\"topic\":\"authfail\""));
        } finally {
            // Runs even when an assertion fails, so no targets remain configured for later tests.
            configure(null);
            es.stop(0);
        }
        String log = Files.readString(TestBackend.dipHome.resolve("run/backend.log"));
        // t1 logs under dku.audit.t1 plus the topic.
        assertTrue(log.matches("(?s).*\\[dku\\.audit\\.t1\\.generic\\] \\{[^\n]*\"msgType\":\"e3\".*"), "topic appended to the logger");
        assertTrue(log.matches("(?s).*\\[dku\\.audit\\.t2\\] \\{[^\n]*\"msgType\":\"e3\".*"), "base logger");
        assertTrue(log.matches("(?s).*\\[dku\\.audit\\.t1\\.authfail\\] \\{[^\n]*\"auditRoutingKey\":\"rk-in\".*"));
        // t2 selected only "generic", so the authfail event must not appear on its logger.
        assertFalse(log.contains("[dku.audit.t2] {\"msgType\":\"no-api-key\""), "topic not selected");

        // Index 0 holds the authfail event, the last one emitted.
        IAuditTrailBufferService.AuditBufferEvent last = SpringUtils.getBean(IAuditTrailBufferService.class).get(false).events.get(0);
        assertEquals("authfail", last.superType);
        assertEquals("No key", last.obj.get("errorMsg").getAsString());

        // Kafka settings are refused at build time with a CodedException.
        CodedException e = assertThrows(CodedException.class, () -> new AuditTrailTargetFactory().build(new KafkaTargetSettings()));
        assertTrue(e.getMessage().contains("KafkaTargetSettings are not supported"), e.getMessage());
    }

    @Test
    public void targetAutoconfiguredFromTheNodesDirectorySendsTheNodesKeyOnlyToATrustedServer(@TempDir File dir) throws Exception {
        BlockingQueue<String> auths = new LinkedBlockingQueue<>();
        // HTTPS server whose self-signed certificate is created in the temporary folder.
        HttpServer es = LocalHTTPServers.start(LocalHTTPServers.selfSigned(dir, "es"));
        es.createContext("/events", x -> {
            auths.add(x.getRequestHeaders().getFirst("Authorization"));
            LocalHTTPServers.reply(x, 204, null, "");
        });
        NodesDirectory directory = new NodesDirectory();
        // self is node "n1", the nodeid in install.ini, and holds the event server key "nk";
        // esNode carries the local server's URL.
        NodesDirectory.NodeRef self = new NodesDirectory.NodeRef(), esNode = new NodesDirectory.NodeRef();
        self.nodeId = "n1";
        self.eventServerAuthKey = "nk";
        esNode.nodeId = "es";
        esNode.url = LocalHTTPServers.baseURI(es);
        directory.nodes.addAll(List.of(self, esNode));
        // Names the node whose URL the autoconfigured target posts to.
        directory.eventServerNodeId = "es";
        EventServerTargetSettings settings = new EventServerTargetSettings();
        settings.autoconfigureFromNodesDirectory = true;
        EventServerTarget checking = new EventServerTarget(settings, directory, null, null);
        // Both targets share one settings object, so the test relies on each taking the trust flag
        // when constructed.
        settings.trustAllSSLCertificates = true;
        EventServerTarget trusting = new EventServerTarget(settings, directory, null, null);
        try {
            checking.handle(new AuditObj("generic", "e1"));
            // Nothing arrives within 3 seconds because the certificate is not accepted.
            assertNull(auths.poll(3, TimeUnit.SECONDS), "the self-signed certificate is refused");
            trusting.handle(new AuditObj("generic", "e2"));
            // The trusting target sends the node's key "nk" as Basic user with an empty password.
            assertEquals("Basic " + Base64.getEncoder().encodeToString("nk:".getBytes(StandardCharsets.UTF_8)), auths.poll(10, TimeUnit.SECONDS));
        } finally {
            checking.shutdown();
            trusting.shutdown();
            es.stop(0);
        }
    }
}
