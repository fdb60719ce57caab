/*
 * Checks that HTTPClientUtils sends a JSON GET and a file download through a local proxy that asks
 * for credentials, against a local HTTP server. The proxy records each request line, adding
 * "(auth)" once credentials were sent, so the test can see the first attempt without them and the
 * retry with them. A download answered with 404 must fail with an IOException.
 */
package com.daltetra.dip.util;

import static org.junit.jupiter.api.Assertions.*;

import com.daltetra.common.rpc.LocalHTTPServers;
import com.daltetra.common.rpc.LocalHTTPServers.Echo;
import com.daltetra.dip.ProxySettings;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class HTTPClientUtilsTest {
    @Test
    public void getAndDownloadGoThroughAnAuthenticatingProxy(@TempDir File dir) throws Exception {
        HttpServer server = LocalHTTPServers.start(null);
        // The body is 50,000 characters long.
        String data = "0123456789".repeat(5000);
        // Every path under /files/ gets the same body, with status 200 only when it ends in
        // data.txt and 404 otherwise.
        server.createContext("/files/", ex -> LocalHTTPServers.reply(ex, ex.getRequestURI().getPath().endsWith("data.txt") ? 200 : 404, "text/plain", data));
        try (LocalHTTPServers.Proxy proxy = new LocalHTTPServers.Proxy("pu", "pp")) {
            ProxySettings ps = new ProxySettings();
            ps.host = "127.0.0.1";
            ps.port = proxy.port();
            ps.username = "pu";
            ps.password = "pp";
            String base = LocalHTTPServers.baseURI(server);

            // The echo endpoint returns the X-DKU-ProxyUser header it received as proxyUser.
            Echo e = HTTPClientUtils.getFromJSON_GET(base + "/api/echo", Echo.class, Map.of("X-DKU-ProxyUser", "bob"), ps);
            assertEquals("bob", e.proxyUser);
            assertEquals("GET " + base + "/api/echo HTTP/1.1", proxy.requests.get(0));
            assertEquals("GET " + base + "/api/echo HTTP/1.1 (auth)", proxy.requests.get(1));

            File target = new File(dir, "out.txt");
            HTTPClientUtils.downloadToFile(base + "/files/data.txt", target, null, ps);
            assertEquals(data, Files.readString(target.toPath()));
            assertTrue(proxy.requests.stream().anyMatch(r -> r.contains("/files/data.txt") && r.endsWith("(auth)")), proxy.requests.toString());

            // The 404 response raises an IOException whose cause message begins with the text
            // checked below.
            IOException missing = assertThrows(IOException.class, () -> HTTPClientUtils.downloadToFile(base + "/files/nope", target, null, ps));
            assertTrue(missing.getCause().getMessage().startsWith("Unknown error while GETting"), missing.getCause().getMessage());
        } finally {
            // The proxy is closed by try-with-resources, and the server is stopped here even when
            // an assertion fails.
            server.stop(0);
        }
    }
}
