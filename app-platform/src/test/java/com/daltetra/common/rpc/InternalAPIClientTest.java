/*
 * Integration tests for the internal API clients (no-auth, API-key, proxy-user and throttling
 * variants) against a local HTTPS server with a self-signed certificate. Every client except the
 * last test's is therefore built with trust-all set to true. The shared setup adds endpoints that
 * stream lines, return 204, fail with JSON or text bodies, return unparseable JSON, throttle with
 * 429, and answer job-status polls. Static counters record hits per endpoint, and tests reset the
 * ones they count. throttleFirst sets how many throttled calls fail before the endpoint starts
 * echoing.
 */
package com.daltetra.common.rpc;

import static com.daltetra.common.rpc.LocalHTTPServers.reply;
import static org.junit.jupiter.api.Assertions.*;

import com.daltetra.common.rpc.LocalHTTPServers.Echo;
import com.daltetra.common.server.APIError;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.security.TestUser;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.http.util.EntityUtils;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class InternalAPIClientTest {
    static HttpServer server;
    static String base;
    /**
     * Atomic because handlers on the server's threads increment them while test threads read and
     * reset them.
     */
    static final AtomicInteger throttledHits = new AtomicInteger(), failHits = new AtomicInteger(), futurePolls = new AtomicInteger();
    /**
     * volatile because the test thread writes it and the server's executor threads read it.
     */
    static volatile int throttleFirst;

    @BeforeAll
    static void startServer(@TempDir File dir) throws Exception {
        server = LocalHTTPServers.start(LocalHTTPServers.selfSigned(dir, "localhost"));
        base = LocalHTTPServers.baseURI(server);
        server.createContext("/api/stream", ex -> LocalHTTPServers.stream(ex, "a", "b", "c"));
        server.createContext("/api/empty", ex -> reply(ex, 204, null, null));
        server.createContext("/api/fail-json", ex -> {
            failHits.incrementAndGet();
            reply(ex, 500, "application/json", "{\"errorType\":\"com.x.Boom\",\"message\":\"boom\",\"detailedMessage\":\"boom detail\"}");
        });
        server.createContext("/api/fail-text", ex -> reply(ex, 502, "text/plain", "gateway down"));
        server.createContext("/api/fail-short", ex -> reply(ex, 400, "application/json", "{\"error\":\"Bad\",\"message\":\"nope\"}"));
        server.createContext("/api/badjson", ex -> reply(ex, 200, "application/json", "{not json"));
        server.createContext("/api/throttled", ex -> {
            // Replies 429 with Retry-After 0 while the hit count is at most throttleFirst. For
            // example, with 2, hits 1 and 2 are throttled and hit 3 gets the echo.
            if (throttledHits.incrementAndGet() <= throttleFirst) {
                reply(ex, 429, "application/json", "{\"message\":\"slow down\"}", "Retry-After", "0");
            } else {
                reply(ex, 200, "application/json", JSON.json(LocalHTTPServers.echo(ex)));
            }
        });
        // Job-status endpoint: the job id is the last path segment and is sent back. Polls 1 and 2
        // report no result, and poll 3 onward reports "done". The first poll returns two log lines
        // and later polls three, repeating the first two, so the tail must hold each line once.
        server.createContext("/dip/publicapi/futures/", ex -> {
            int n = futurePolls.incrementAndGet();
            String lines = n == 1 ? "[\"l1\",\"l2\"]" : "[\"l1\",\"l2\",\"l3\"]";
            reply(ex, 200, "application/json", "{\"jobId\":\"" + ex.getRequestURI().getPath().replaceAll(".*/", "")
                    + "\",\"hasResult\":" + (n >= 3) + ",\"result\":" + (n >= 3 ? "\"done\"" : "null") + ",\"log\":{\"lines\":" + lines + "}}");
        });
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    @Test
    public void jsonFormAndMultipartCallsReachTheServerAndComeBackParsed() throws Exception {
        // The second argument true trusts all certificates, which the self-signed server needs.
        try (NoAuthAPIClient client = new NoAuthAPIClient(base, true)) {
            Echo e = client.get("api/echo", Echo.class);
            assertEquals("GET", e.method);
            assertEquals("/api/echo", e.uri);
            // With nothing configured, the client still sends a call-origin header of UNKNOWN, and
            // no Authorization.
            assertEquals("UNKNOWN", e.callOrigin);
            assertNull(e.auth);

            // Pairs become the query string: the space turns into + and the number 3 into its
            // text.
            assertEquals("/api/echo?q=a+b&n=3", client.getForm("api/echo", Echo.class, "q", "a b", "n", 3).uri);

            e = client.postObject("api/echo", Echo.class, Map.of("k", "v"));
            assertEquals("POST", e.method);
            assertEquals("application/json", e.contentType);
            assertEquals("{\"k\":\"v\"}", e.body);

            e = client.putObject("api/echo", Echo.class, List.of(1, 2));
            assertEquals("PUT", e.method);
            assertEquals("[1,2]", e.body);

            e = client.delete("api/echo", Echo.class, "id", "x/y");
            assertEquals("DELETE", e.method);
            assertEquals("/api/echo?id=x%2Fy", e.uri);

            e = client.postFormToJSON("api/echo", Echo.class, "name", "é&=", "n", 1);
            assertEquals("application/x-www-form-urlencoded; charset=UTF-8", e.contentType);
            // The body is URL-encoded as UTF-8: é, & and = become %C3%A9, %26 and %3D, so they
            // cannot split or end a field.
            assertEquals("name=%C3%A9%26%3D&n=1", e.body);

            e = client.postFormAndFileToJSON("api/echo", Echo.class, "file-content".getBytes(StandardCharsets.UTF_8), "data.csv", "field", "fv");
            assertTrue(e.contentType.startsWith("multipart/form-data; boundary="), e.contentType);
            // The file part is named file and carries the given filename; the other pairs become
            // ordinary parts.
            assertTrue(e.body.contains("name=\"file\"; filename=\"data.csv\""), e.body);
            assertTrue(e.body.contains("file-content"), e.body);
            assertTrue(e.body.contains("name=\"field\"") && e.body.contains("fv"), e.body);

            // The string is serialized as a JSON string, so the echoed body is "s" with its
            // quotes, escaped once more inside the echo's own JSON.
            assertTrue(client.postJSONToString("api/echo", "s").contains("\"body\":\"\\\"s\\\"\""));
        }
    }

    @Test
    public void streamedResponsesAreReadAsTheyCome() throws Exception {
        try (NoAuthAPIClient client = new NoAuthAPIClient(base, true)) {
            // The stream is read line by line as the server flushes each chunk; a null after c
            // means the response ended.
            try (BufferedReader r = new BufferedReader(new InputStreamReader(client.getToInputStream("api/stream"), StandardCharsets.UTF_8))) {
                assertEquals("a", r.readLine());
                assertEquals("b", r.readLine());
                assertEquals("c", r.readLine());
                assertNull(r.readLine());
            }
            assertEquals("a\nb\nc\n", EntityUtils.toString(client.postJSONToStream("api/stream", Map.of())));
            assertEquals("a\nb\nc\n", EntityUtils.toString(client.postFormToStream("api/stream", "x", 1)));
            // A 204 gives null both on the streaming path and on the parsed path.
            assertNull(client.postJSONToStream("api/empty", Map.of()));
            assertNull(client.get("api/empty", Echo.class));
        }
    }

    @Test
    public void apiKeyAndProxyUserAreSentOnEveryRequest() throws Exception {
        // The API key goes out as Basic auth, with the key as user name and an empty password.
        String basic = "Basic " + Base64.getEncoder().encodeToString("secret-key:".getBytes(StandardCharsets.UTF_8));
        try (APIKeyAuthAPIClient client = new APIKeyAuthAPIClient(base, "secret-key", true)) {
            assertEquals(basic, client.get("api/echo", Echo.class).auth);
            assertEquals(basic, client.postFormToJSON("api/echo", Echo.class, "a", 1).auth);
        }
        // The proxy-user client authenticates with the admin key and names the acting user in a
        // separate header.
        try (ProxyUserAPIClient client = new ProxyUserAPIClient(new TestUser("alice"), base, "admin-key", true)) {
            Echo e = client.postObject("api/echo", Echo.class, Map.of());
            assertEquals("alice", e.proxyUser);
            assertEquals("Basic " + Base64.getEncoder().encodeToString("admin-key:".getBytes(StandardCharsets.UTF_8)), e.auth);
        }
        // A blank key is refused when the client is built, with NullPointerException.
        assertThrows(NullPointerException.class, () -> new APIKeyAuthAPIClient(base, "  ", true));
    }

    @Test
    public void errorBodiesBecomeTheClientsExceptions() throws Exception {
        try (NoAuthAPIClient client = new NoAuthAPIClient(base, true)) {
            // A JSON error body is parsed into APIError with the HTTP status added; the exception
            // message is the detailedMessage.
            APIError.APIErrorException e = assertThrows(APIError.APIErrorException.class, () -> client.postObject("api/fail-json", Echo.class, Map.of()));
            APIError err = (APIError) e.error;
            assertEquals(500, err.httpStatusCode);
            assertEquals("com.x.Boom", err.errorType);
            assertEquals("boom detail", e.getMessage());

            IOException text = assertThrows(IOException.class, () -> client.get("api/fail-text", Echo.class));
            // An error body that is not JSON gives a plain IOException with the code and the raw
            // text.
            assertEquals("Unknown error on command (HTTP code:502):gateway down", text.getMessage());

            e = assertThrows(APIError.APIErrorException.class, () -> client.getToInputStream("api/fail-short"));
            // A body with only error and message fields gives the message "error: message".
            assertEquals("Bad: nope", e.getMessage());
            assertEquals(400, ((APIError) e.error).httpStatusCode);
        }
        try (APIKeyAuthAPIClient client = new APIKeyAuthAPIClient(base, "k", true)) {
            // No context matches this path, so the JDK server answers 404, which the API-key
            // client reports as an unexpected error.
            IOException e = assertThrows(IOException.class, () -> client.get("api/nowhere", Echo.class));
            assertTrue(e.getMessage().startsWith("Unexpected error 404 on command"), e.getMessage());
            e = assertThrows(IOException.class, () -> client.get("api/badjson", Echo.class));
            // A 200 with malformed JSON fails while parsing, not on its status.
            assertEquals("Command returned unexpected JSON data", e.getMessage());
        }
    }

    @Test
    public void throttlingClientRetries429AfterTheServersRetryAfter() throws Exception {
        throttledHits.set(0);
        // The first two calls get 429 and the third gets the echo; the client is built allowing
        // two retries.
        throttleFirst = 2;
        // default sleep of 30 s: finishing in a few seconds shows that retry-after (0, plus 1 s) was used
        try (NoAuthThrottlingAPIClient client = new NoAuthThrottlingAPIClient(base, true, null, 5000, 5000, 2, 30)) {
            long start = System.currentTimeMillis();
            assertEquals("{\"k\":1}", client.postObject("api/throttled", Echo.class, Map.of("k", 1)).body);
            long elapsed = System.currentTimeMillis() - start;
            assertEquals(3, throttledHits.get());
            // Two waits of Retry-After 0 plus one second each give at least 2000 ms. Staying under
            // 10 s rules out even one 30 s default sleep.
            assertTrue(elapsed >= 2000 && elapsed < 10000, "elapsed " + elapsed);

            failHits.set(0);
            assertThrows(APIError.APIErrorException.class, () -> client.postObject("api/fail-json", Echo.class, Map.of()));
            // A 500 is not retried by the throttling client: only one hit.
            assertEquals(1, failHits.get());
        }
        throttledHits.set(0);
        // With zero retries allowed, the first 429 is thrown as an APIError with status 429 after
        // a single hit.
        try (NoAuthThrottlingAPIClient client = new NoAuthThrottlingAPIClient(base, true, null, 5000, 5000, 0, 30)) {
            APIError.APIErrorException e = assertThrows(APIError.APIErrorException.class, () -> client.postObject("api/throttled", Echo.class, Map.of()));
            assertEquals(429, ((APIError) e.error).httpStatusCode);
            assertEquals(1, throttledHits.get());
        }
    }

    @Test
    public void futureIsPolledUntilItHasAResult() throws Exception {
        futurePolls.set(0);
        FutureResponse<String> initial = new FutureResponse<>();
        initial.jobId = "job1";
        DKUtils.SmartLogTailBuilder tail = new DKUtils.SmartLogTailBuilder();
        try (NoAuthAPIClient client = new NoAuthAPIClient(base, true)) {
            // Polls the futures endpoint for job1 until a response has hasResult set, adding log
            // lines with the "> " prefix to tail.
            FutureResponse<String> done = client.waitCompletion(initial, new TypeToken<FutureResponse<String>>() {}, tail, "> ");
            assertTrue(done.hasResult);
            assertEquals("done", done.result);
            assertEquals("job1", done.jobId);
        }
        // Three polls: polling stops at the first response with a result.
        assertEquals(3, futurePolls.get());
        assertEquals(List.of("> l1", "> l2", "> l3"), tail.get().lines);
    }

    @Test
    public void selfSignedServerIsRefusedUnlessAllCertificatesAreTrusted() {
        // false keeps normal certificate checking, so the self-signed server fails the handshake.
        try (NoAuthAPIClient client = new NoAuthAPIClient(base, false)) {
            assertThrows(SSLException.class, () -> client.get("api/echo", Echo.class));
        }
    }
}
