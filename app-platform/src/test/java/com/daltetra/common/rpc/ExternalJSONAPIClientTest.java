/*
 * Integration tests for ExternalJSONAPIClient against a local HTTPS server whose self-signed
 * certificate the client pins by PEM. The shared setup creates a temporary base folder with an
 * empty dip.properties and builds two certificates: the server's own and an unrelated one. It then
 * starts the server and adds stream, empty and failing endpoints beside the built-in echo. Each
 * test builds and closes its own client. Tests that count failing hits reset the counter first,
 * and the chunked-encoding test rewrites the properties file and restores it afterwards.
 */
package com.daltetra.common.rpc;

import static com.daltetra.common.rpc.LocalHTTPServers.reply;
import static org.junit.jupiter.api.Assertions.*;

import com.daltetra.common.rpc.ExternalJSONAPIClient.JSONAPIClientException;
import com.daltetra.common.rpc.LocalHTTPServers.Echo;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.ProxySettings;
import com.daltetra.dss.shadelib.org.apache.http.util.EntityUtils;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.SSLException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ExternalJSONAPIClientTest {
    static HttpServer server;
    /**
     * wrongPem is a valid certificate that the server never presents, used to show that a pin
     * mismatch is refused.
     */
    static String base, pem, wrongPem;
    static File dipProperties;
    /**
     * Hits on /api/fail from every test add up here, so a test resets it before counting attempts.
     */
    static final AtomicInteger failHits = new AtomicInteger();

    @BeforeAll
    static void setUp(@TempDir File dir) throws Exception {
        // The file is written empty so that no property is set until a test writes one.
        dipProperties = new File(dir, "config/dip.properties");
        dipProperties.getParentFile().mkdirs();
        Files.writeString(dipProperties.toPath(), "");
        DKUApp.setBaseFolder(dir.getPath(), dir.getPath());
        KeyStore ks = LocalHTTPServers.selfSigned(dir, "server");
        pem = LocalHTTPServers.pem(ks);
        wrongPem = LocalHTTPServers.pem(LocalHTTPServers.selfSigned(dir, "other"));
        // start already registers /api/echo; the contexts below extend the same server.
        server = LocalHTTPServers.start(ks);
        base = LocalHTTPServers.baseURI(server);
        server.createContext("/api/stream", ex -> LocalHTTPServers.stream(ex, "x", "y"));
        server.createContext("/api/empty", ex -> reply(ex, 204, null, null));
        // Always answers 503 with a text body, and counts each hit so a test can tell how many
        // attempts the client made.
        server.createContext("/api/fail", ex -> {
            failHits.incrementAndGet();
            reply(ex, 503, "text/plain", "busy");
        });
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    @Test
    public void pinnedCallsReachTheServerAndComeBackParsed() throws Exception {
        AtomicReference<Object> builder = new AtomicReference<>();
        // Five-argument form: the last argument is given the HTTP client builder. The test keeps
        // it so it can check, after close, that the builder's close callback ran.
        ExternalJSONAPIClient client = new ExternalJSONAPIClient(base, pem, false, null, builder::set);
        client.addHeader("Authorization", "Bearer tok");
        Echo e = client.getToJSON("api/echo", Echo.class, "q", "a b");
        assertEquals("GET", e.method);
        // Query parameters are name, value pairs and are form-encoded, so the space in "a b"
        // becomes +.
        assertEquals("/api/echo?q=a+b", e.uri);
        assertEquals("Bearer tok", e.auth);

        e = client.postObjectToJSON("api/echo", Echo.class, Map.of("k", "v"));
        assertEquals("application/json", e.contentType);
        assertEquals("{\"k\":\"v\"}", e.body);
        assertEquals("PUT", client.putObjectToJSON("api/echo", Echo.class, List.of(1)).method);
        // The slash in the value is sent as %2F, so it stays part of the parameter.
        assertEquals("/api/echo?id=x%2Fy", client.delete("api/echo", Echo.class, "id", "x/y").uri);
        // Values of any type are turned into text, and é goes out as its UTF-8 bytes, %C3%A9.
        assertEquals("a=1&b=%C3%A9", client.postFormToJSON("api/echo", Echo.class, "a", 1, "b", "é").body);

        e = client.postFormAndFileToJSON("api/echo", Echo.class, "filedata".getBytes(StandardCharsets.UTF_8), "f.txt", "field", "fv");
        assertTrue(e.contentType.startsWith("multipart/form-data; boundary="), e.contentType);
        assertTrue(e.body.contains("filename=\"f.txt\"") && e.body.contains("filedata") && e.body.contains("fv"), e.body);
        // A 204 with no body gives null rather than a parse error.
        assertNull(client.getToJSON("api/empty", Echo.class));

        client.close();
        assertTrue(((ExternalJSONAPIClient.CustomHttpClientBuilder) builder.get()).getCloseCallback().isClosed());
    }

    @Test
    public void wrongCertificateIsRefusedUnderPinningEvenWithTrustAll() {
        // Trust-all is true here, yet the pin still decides: a server certificate other than the
        // pinned one must fail the TLS handshake.
        try (ExternalJSONAPIClient client = new ExternalJSONAPIClient(base, wrongPem, true, null)) {
            assertThrows(SSLException.class, () -> client.getToJSON("api/echo", Echo.class));
        }
    }

    @Test
    public void errorBodiesAreThrownAndRetriedWhileTheStrategyAllows() throws Exception {
        failHits.set(0);
        // The strategy gets the exception, the response and the attempt count. Retrying on 503
        // while count < 3 gives exactly three hits: counts 1 and 2 retry, count 3 stops and the
        // last error is thrown.
        try (ExternalJSONAPIClient client = new ExternalJSONAPIClient(base, pem, false, null,
                (ex, resp, count) -> resp.getStatusLine().getStatusCode() == 503 && count < 3, null)) {
            JSONAPIClientException e = assertThrows(JSONAPIClientException.class, () -> client.postObjectToJSON("api/fail", Echo.class, Map.of()));
            assertEquals(503, e.httpCode);
            assertEquals("busy", e.responseText);
            assertEquals(3, failHits.get());
        }
        failHits.set(0);
        // Without a strategy the client makes a single attempt.
        try (ExternalJSONAPIClient client = new ExternalJSONAPIClient(base, pem, false, null)) {
            assertThrows(JSONAPIClientException.class, () -> client.getToJSON("api/fail", Echo.class));
            assertEquals(1, failHits.get());
        }
    }

    @Test
    public void streamedResponsesAreLeftOpenForTheCaller() throws Exception {
        try (ExternalJSONAPIClient client = new ExternalJSONAPIClient(base, pem, false, null)) {
            // The stream endpoint writes flushed lines in a chunked response. The entity comes
            // back unread and is consumed here by the test.
            assertEquals("x\ny\n", EntityUtils.toString(client.getToStreamAndRequest("api/stream", 5000).entity));
            assertEquals("x\ny\n", EntityUtils.toString(client.postJSONToStreamAndRequest("api/stream", 5000, Map.of()).entity));
            // On the streaming path a 204 yields null rather than an empty entity.
            assertNull(client.postJSONToStreamAndRequest("api/empty", 5000, Map.of()));
            JSONAPIClientException e = assertThrows(JSONAPIClientException.class, () -> client.getToStreamAndRequest("api/fail", 5000));
            // The message joins the HTTP code with the raw response text.
            assertEquals("HTTP code: 503, response: busy", e.getMessage());
        }
    }

    @Test
    public void allowChunkedEncodingPropertySendsJSONWithAContentLength() throws Exception {
        try (ExternalJSONAPIClient client = new ExternalJSONAPIClient(base, pem, false, null)) {
            Echo e = client.postObjectToJSON("api/echo", Echo.class, Map.of("k", 1));
            // With the property unset, the JSON body arrives chunked, so the echo sees
            // Transfer-Encoding and no Content-Length.
            assertEquals("chunked", e.chunked);
            assertNull(e.contentLength);
        }
        Files.writeString(dipProperties.toPath(), "dku.externalJsonAPIClient.allowChunkedEncoding=true\n");
        // Called after each write of the file so that clients created next see the new content.
        DKUApp.touchProperties();
        try (ExternalJSONAPIClient client = new ExternalJSONAPIClient(base, pem, false, null)) {
            Echo e = client.postObjectToJSON("api/echo", Echo.class, Map.of("k", 1));
            assertNull(e.chunked);
            // With the property set to true the body arrives with a length instead: 7 is the byte
            // count of {"k":1}.
            assertEquals("7", e.contentLength);
        } finally {
            // Done in finally so a failed assertion cannot leave the property set for other tests.
            Files.writeString(dipProperties.toPath(), "");
            DKUApp.touchProperties();
        }
    }

    @Test
    public void proxySettingsTunnelThroughAnAuthenticatingProxy() throws Exception {
        // This proxy answers 407 to any request without the right Basic credentials, so the client
        // has to retry with them.
        try (LocalHTTPServers.Proxy proxy = new LocalHTTPServers.Proxy("pu", "pp")) {
            ProxySettings ps = new ProxySettings();
            ps.host = "127.0.0.1";
            ps.port = proxy.port();
            ps.username = "pu";
            ps.password = "pp";
            try (ExternalJSONAPIClient client = new ExternalJSONAPIClient(base, pem, false, ps)) {
                assertEquals("/api/echo", client.getToJSON("api/echo", Echo.class).uri);
            }
            String connect = "CONNECT 127.0.0.1:" + server.getAddress().getPort() + " HTTP/1.1";
            // Two CONNECT lines are expected: the first has no credentials and gets 407, the retry
            // carries Proxy-Authorization. The target is the HTTPS server's host:port, which shows
            // the call was tunnelled rather than forwarded.
            assertEquals(List.of(connect, connect + " (auth)"), proxy.requests);
        }
    }
}
