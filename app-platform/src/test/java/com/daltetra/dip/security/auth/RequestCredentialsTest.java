/*
 * Tests how incoming HTTP requests are turned into credentials: API keys in Bearer or Basic
 * headers, in-memory keys compared by hash and aged out, malformed Authorization headers, expiring
 * API tickets, the child-process ticket services and the shared-secret header. The tests that need
 * Spring beans share one test backend started before any test runs. Requests are built with the
 * req and basic helpers, passed to the auth utilities or services, and the resolved user, the via
 * list or the thrown exception is checked. The ticket test also listens on the pub/sub bus, so it
 * can see the expiry event that closing a ticket publishes.
 */
package com.daltetra.dip.security.auth;

import static org.junit.jupiter.api.Assertions.*;

import com.daltetra.common.server.APIKeyBase;
import com.daltetra.dip.exceptions.NotAuthenticatedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.TestUser;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.security.tickets.BackendAPITicketExpiredEvent;
import com.daltetra.dip.security.tickets.FixedTicketService;
import com.daltetra.dip.security.tickets.SingleTicketService;
import com.daltetra.dip.server.SharedSecretUtils;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.TestBackend;
import com.daltetra.dip.server.notifications.DSSEventListener;
import com.daltetra.dip.server.services.DkuPubSubService;
import com.daltetra.dip.server.services.InternalAPIKeysService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.ApiKeyUtils;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

public class RequestCredentialsTest {
    @BeforeAll
    public static void start() throws Exception {
        // Brings up the shared test backend once for the class, so the SpringUtils.getBean lookups
        // in the tests can find their beans.
        TestBackend.get();
    }

    /**
     * Builds a request with at most one header; a null value adds no header, which is how the
     * missing-Authorization case below is made.
     */
    static MockHttpServletRequest req(String header, String value) {
        MockHttpServletRequest r = new MockHttpServletRequest();
        if (value != null) r.addHeader(header, value);
        return r;
    }

    /**
     * Encodes "user:password" as UTF-8 Base64 behind "Basic ", so basic("k:") carries the key as
     * the user with an empty password.
     */
    static String basic(String s) {
        return "Basic " + Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void apiKeyCreatedThroughTheServiceAuthenticatesARequestUntilDeleted() throws Exception {
        InternalAPIKeysService keys = SpringUtils.getBean(InternalAPIKeysService.class);
        InternalAPIKeysService.APIKey k = keys.createTmpKey(new TestUser("alice"));
        // The key lookups run inside a read transaction that try-with-resources closes.
        try (Transaction t = SpringUtils.getBean(TransactionService.class).beginRead()) {
            // The same key is accepted as a Bearer token, as the user part of a Basic credential
            // and as the password part.
            assertEquals("alice", keys.get(APIAuthUtils.getKeyStr(req("Authorization", "Bearer " + k.key))).associatedUser);
            assertEquals("alice", keys.get(APIAuthUtils.getKeyStr(req("Authorization", basic(k.key + ":")))).associatedUser);
            assertEquals("alice", keys.get(APIAuthUtils.getKeyStr(req("Authorization", basic(":" + k.key)))).associatedUser);
            // One extra character makes the lookup return null, so keys must match exactly.
            assertNull(keys.get(APIAuthUtils.getKeyStr(req("Authorization", "Bearer " + k.key + "x"))));
            keys.deleteTmpKey(k);
            // After deleteTmpKey the raw key string no longer resolves.
            assertNull(keys.get(k.key));
        }
    }

    @Test
    public void inMemoryApiKeyIsComparedHashedAndExpiresWithAge() throws Exception {
        String secret = ApiKeyUtils.generateInMemoryApiKeySecret();
        APIKeyBase key = new APIKeyBase();
        // Only the hash is stored; compareKeySecret takes the raw incoming secret and the stored
        // hash.
        key.key = ApiKeyUtils.hashIfNecessary(secret);
        key.createdOn = System.currentTimeMillis();
        String incoming = APIAuthUtils.getKeyStr(req("Authorization", "Bearer " + secret));
        assertTrue(ApiKeyUtils.compareKeySecret(incoming, key.key));
        assertFalse(ApiKeyUtils.compareKeySecret(incoming + "x", key.key));
        assertTrue(ApiKeyUtils.isInMemoryKeyValid(key) && !ApiKeyUtils.isInMemoryKeyExpired(key));
        long day = 24 * 3600 * 1000L;
        // Defaults: expired after 7 days, no longer handed out with less than 1 day left
        key.createdOn = System.currentTimeMillis() - 6 * day - day / 2;
        assertTrue(!ApiKeyUtils.isInMemoryKeyValid(key) && !ApiKeyUtils.isInMemoryKeyExpired(key));
        // Seven days and one second old is past the seven-day limit, so the key counts as expired.
        key.createdOn = System.currentTimeMillis() - 7 * day - 1000;
        assertTrue(ApiKeyUtils.isInMemoryKeyExpired(key));
    }

    @Test
    public void authorizationHeadersThatCarryNoKeyAreRefused() throws Exception {
        NotAuthenticatedException e = assertThrows(NotAuthenticatedException.class, () -> APIAuthUtils.getKeyStr(req("Authorization", "Token abcdefghijkl")));
        // The message masks the header value, keeping its first two and last two characters: the
        // 12 characters "abcdefghijkl" become "ab" plus 8 stars plus "kl".
        assertTrue(e.getMessage().endsWith("(Token ab********kl)"), e.getMessage());
        // A Basic credential without a colon carries no key and is refused.
        assertThrows(NotAuthenticatedException.class, () -> APIAuthUtils.getKeyStr(req("Authorization", basic("nocolon"))));
        assertThrows(NotAuthenticatedException.class, () -> APIAuthUtilsBase.extractApiKey(req("Authorization", null)));
        // The scheme check is case-sensitive: lowercase "bearer" is not recognised.
        assertFalse(APIAuthUtils.hasBasicOrBearerHeader(req("Authorization", "bearer k")));
        assertTrue(APIAuthUtils.hasBasicOrBearerHeader(req("Authorization", "Bearer k")));

        // The credential is split at its first colon only, so "bob:p:w" gives the user "bob" and
        // the password "p:w".
        APIAuthUtilsBase.BasicCredential c = APIAuthUtils.decodeBasicAuthentication(req("Authorization", basic("bob:p:w")));
        assertEquals("bob", c.user);
        assertEquals("p:w", c.password);
        // decodeBasicAuthentication signals bad input with IllegalArgumentException, not
        // NotAuthenticatedException.
        assertThrows(IllegalArgumentException.class, () -> APIAuthUtils.decodeBasicAuthentication(req("Authorization", basic("bob"))));
        assertThrows(IllegalArgumentException.class, () -> APIAuthUtils.decodeBasicAuthentication(req("Authorization", "Bearer k")));
    }

    @Test
    public void ticketIssuedForAUserResolvesUntilItExpiresAndTheExpiryIsPublished() throws Exception {
        APITicketService tickets = SpringUtils.getBean(APITicketService.class);
        TicketAuthService auth = SpringUtils.getBean(TicketAuthService.class);
        BlockingQueue<BackendAPITicketExpiredEvent> expired = new LinkedBlockingQueue<>();
        // Queues each expiry event, so the test can wait for it to be published.
        DSSEventListener<BackendAPITicketExpiredEvent> listener = expired::add;
        // The bus the ticket service publishes on
        DkuPubSubService bus = SpringUtils.getBean(DkuPubSubService.class);
        // Subscribes before the ticket is made, so its expiry event is not missed; the finally
        // block removes the listener.
        bus.subscribe(BackendAPITicketExpiredEvent.NAME, listener);
        MockHttpServletRequest r;
        String secret;
        try {
            // The ticket stays usable only while this try block is open; closing it expires it and
            // publishes the event checked below.
            try (APITicketService.ExpirableTicket t = tickets.createExpiringTicket(new TestUser("alice"), "kernel", null)) {
                secret = t.getSecret();
                r = req("X-DKU-APITicket", secret);
                AuthCtx ctx = auth.getMandTicketAuthCtx(r);
                assertEquals("alice", ctx.getIdentifier());
                // The via list records that the caller came in through a ticket and names the
                // ticket's purpose, "kernel".
                assertEquals(List.of("ticket:kernel"), ctx.getVia());
                try (APITicketService.TicketUsage u = auth.getAndUseMandTicket(r)) {
                    assertEquals("alice", u.getAuthCtx().getAssociatedDSSUser());
                }
                // No expiry event is published while the ticket is still open.
                assertTrue(expired.isEmpty());
            }
            // Waits at most 10 seconds; if no event arrives, poll returns null and the test fails.
            assertEquals(secret, expired.poll(10, TimeUnit.SECONDS).getTicket().getSecret());
        } finally {
            bus.unsubscribe(BackendAPITicketExpiredEvent.NAME, listener);
        }
        // Once expired, the same secret is refused with the standard invalid-ticket message.
        SecurityException e = assertThrows(SecurityException.class, () -> auth.getMandTicketAuthCtx(r));
        assertEquals(TicketAuthService.INVALID_TICKET_MESSAGE, e.getMessage());
        // A notebook call origin turns the refusal message into a request to reload the notebook.
        r.addHeader("X-DKU-CallOrigin", "notebook");
        e = assertThrows(SecurityException.class, () -> auth.failIfNoTicket(r));
        assertEquals("You are not allowed to call this API. Force reload the notebook.", e.getMessage());
        // Without a ticket header the optional lookup returns null, while the mandatory one
        // throws.
        assertNull(auth.getTicketAuthCtx(new MockHttpServletRequest()));
    }

    @Test
    public void childProcessTicketServicesKnowOnlyTheirOwnTicket() throws Exception {
        FixedTicketService fixed = new FixedTicketService(new TestUser("bob"), "s1", "kernel");
        // clearTicket leaves the fixed ticket in place: "s1" still resolves afterwards.
        fixed.clearTicket();
        assertEquals(List.of("ticket:kernel"), fixed.getTicketUser("s1").getVia());
        assertNull(fixed.getTicketUser("s2"));
        // The fixed service does not allow its ticket to be replaced.
        assertThrows(UnsupportedOperationException.class, () -> fixed.setTicket(new TestUser("eve"), "s2"));

        SingleTicketService single = new SingleTicketService();
        single.setTicket(new TestUser("carol"), "s3");
        assertEquals("carol", single.getAndUseTicket("s3").getAuthCtx().getIdentifier());
        // A single-ticket service knows only the secret it was last given.
        assertNull(single.getAndUseTicket("s1"));
        single.close();
        // After close, asking for the old secret throws IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> single.getTicket("s3"));
    }

    @Test
    public void sharedSecretFileIsCreatedAtStartAndRecognisedInRequests() throws Exception {
        // The file is trimmed before use; the secret inside is 64 characters long.
        String secret = Files.readString(TestBackend.dipHome.resolve("run/shared-secret.txt")).trim();
        assertEquals(64, secret.length());
        assertEquals(secret, SharedSecretUtils.getSharedSecretOrNull());
        SharedSecretAuthService ss = SpringUtils.getBean(SharedSecretAuthService.class);
        // Spaces and a newline around the header value are tolerated.
        ss.failIfNoSharedSecret(req("X-DKU-IPythonSharedSecret", " " + secret + "\n"));
        assertFalse(ss.hasValidSharedSecret(req("X-DKU-IPythonSharedSecret", secret + "x")));
        assertFalse(ss.hasValidSharedSecret(new MockHttpServletRequest()));
        // An empty header value is refused with a SecurityException.
        assertThrows(SecurityException.class, () -> ss.failIfNoSharedSecret(req("X-DKU-IPythonSharedSecret", "")));
    }
}
