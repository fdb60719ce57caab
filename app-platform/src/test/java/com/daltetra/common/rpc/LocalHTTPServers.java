/*
 * Helpers for the client tests. They build a self-signed PKCS12 key store by running keytool,
 * export its certificate as PEM, and start a loopback HTTP or HTTPS server that already serves
 * /api/echo. They also write canned or streamed replies and run a small authenticating proxy. The
 * echo handler returns what it saw as a JSON Echo, so tests assert on the request's method, URI,
 * headers and body. Servers bind port 0 and run handlers on a cached thread pool, and callers read
 * the port and stop the server themselves.
 */
package com.daltetra.common.rpc;

import com.daltetra.dip.utils.JSON;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Test servers on loopback: the JDK HttpServer/HttpsServer (self-signed certificate made by the
 * JDK's keytool) and a tiny HTTP proxy (CONNECT tunnels and absolute-URI forwarding, Basic auth).
 */
public class LocalHTTPServers {
    /** What the echo handler saw, sent back as JSON */
    public static class Echo {
        /**
         * A null field means the header was absent; body is the raw request body decoded as UTF-8.
         */
        public String method, uri, auth, proxyUser, callOrigin, contentType, contentLength, chunked, body;
    }

    /**
     * Runs the JDK's keytool to write dir/<cn>.p12 with one RSA key under alias k, valid for two
     * days, then loads that file. pem and start rely on that alias and on the same store password.
     */
    public static KeyStore selfSigned(File dir, String cn) throws Exception {
        File f = new File(dir, cn + ".p12");
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "k",
                "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=" + cn, "-validity", "2", "-storetype", "PKCS12",
                "-keystore", f.getPath(), "-storepass", "changeit").redirectErrorStream(true).start();
        // All output is read before waitFor so a full pipe cannot stall keytool; the text goes
        // into the error message on failure.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IOException("keytool failed: " + out);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream is = new FileInputStream(f)) {
            ks.load(is, "changeit".toCharArray());
        }
        return ks;
    }

    /**
     * PEM of the alias-k certificate: its DER bytes in Base64, in 64-character lines, between the
     * BEGIN and END markers.
     */
    public static String pem(KeyStore ks) throws Exception {
        return "-----BEGIN CERTIFICATE-----\n"
                + Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(ks.getCertificate("k").getEncoded())
                + "\n-----END CERTIFICATE-----\n";
    }

    /** Started HTTPS server with the key of ks, or a plain HTTP server when ks is null */
    public static HttpServer start(KeyStore ks) throws Exception {
        // Port 0 lets the OS choose a free port; baseURI reads it back from the server.
        InetSocketAddress addr = new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
        HttpServer server;
        if (ks != null) {
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, "changeit".toCharArray());
            SSLContext ctx = SSLContext.getInstance("TLS");
            // Only key managers are given; default trust managers and randomness are used.
            ctx.init(kmf.getKeyManagers(), null, null);
            HttpsServer s = HttpsServer.create(addr, 0);
            s.setHttpsConfigurator(new HttpsConfigurator(ctx));
            server = s;
        } else {
            server = HttpServer.create(addr, 0);
        }
        // A cached pool lets a streaming or slow handler run alongside other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/api/echo", ex -> reply(ex, 200, "application/json", JSON.json(echo(ex))));
        server.start();
        return server;
    }

    public static String baseURI(HttpServer server) {
        return (server instanceof HttpsServer ? "https" : "http") + "://127.0.0.1:" + server.getAddress().getPort();
    }

    public static Echo echo(HttpExchange ex) throws IOException {
        Echo e = new Echo();
        e.method = ex.getRequestMethod();
        e.uri = ex.getRequestURI().toString();
        e.auth = ex.getRequestHeaders().getFirst("Authorization");
        e.proxyUser = ex.getRequestHeaders().getFirst("X-DKU-ProxyUser");
        e.callOrigin = ex.getRequestHeaders().getFirst("X-DKU-CallOrigin");
        e.contentType = ex.getRequestHeaders().getFirst("Content-Type");
        e.contentLength = ex.getRequestHeaders().getFirst("Content-Length");
        e.chunked = ex.getRequestHeaders().getFirst("Transfer-Encoding");
        e.body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        return e;
    }

    /** Replies with the body (none for 204); headers are name, value pairs */
    public static void reply(HttpExchange ex, int code, String contentType, String body, String... headers) throws IOException {
        // Drains the request body before replying so the exchange is complete even when the body
        // is unused.
        ex.getRequestBody().readAllBytes();
        if (contentType != null) ex.getResponseHeaders().set("Content-Type", contentType);
        for (int i = 0; i < headers.length; i += 2) {
            ex.getResponseHeaders().set(headers[i], headers[i + 1]);
        }
        byte[] b = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        // -1 tells the JDK server a 204 has no body. Other codes send exactly b.length bytes,
        // which is 0 when body is null.
        ex.sendResponseHeaders(code, code == 204 ? -1 : b.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        }
    }

    /** Sends the lines one by one, flushed, in a chunked response */
    public static void stream(HttpExchange ex, String... lines) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "text/plain");
        // Length 0 selects a chunked response, and each flush pushes one line out before the next
        // is written.
        ex.sendResponseHeaders(200, 0);
        try (OutputStream os = ex.getResponseBody()) {
            for (String l : lines) {
                os.write((l + "\n").getBytes(StandardCharsets.UTF_8));
                os.flush();
            }
        }
    }

    /** HTTP proxy asking for Basic credentials user:pass; records the first line of each request it gets */
    public static class Proxy implements AutoCloseable {
        public final List<String> requests = new CopyOnWriteArrayList<>();
        private final ServerSocket ss;
        private final String expectedAuth;

        public Proxy(String user, String pass) throws IOException {
            ss = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            // The value a request's Proxy-Authorization must equal: Basic followed by the Base64
            // of user:pass.
            expectedAuth = "Basic " + Base64.getEncoder().encodeToString((user + ":" + pass).getBytes(StandardCharsets.UTF_8));
            // Accepts on a daemon thread and serves each connection on its own. close makes accept
            // throw, which ends the loop.
            daemon(() -> {
                while (!ss.isClosed()) {
                    Socket s = ss.accept();
                    daemon(() -> serve(s));
                }
            });
        }

        public int port() {
            return ss.getLocalPort();
        }

        private void serve(Socket client) throws IOException {
            InputStream in = client.getInputStream();
            OutputStream out = client.getOutputStream();
            // Loops only to answer 407 and read the retried request on the same connection; after
            // tunnelling or forwarding it returns.
            while (true) {
                StringBuilder head = new StringBuilder();
                String line, first = readLine(in), auth = null;
                if (first == null) return;
                head.append(first).append("\r\n");
                // Reads headers up to the blank line, keeping the proxy credentials out of head so
                // they are never forwarded.
                while (!(line = readLine(in)).isEmpty()) {
                    if (line.toLowerCase().startsWith("proxy-authorization:")) auth = line.substring(20).trim();
                    else head.append(line).append("\r\n");
                }
                requests.add(first + (auth == null ? "" : " (auth)"));
                if (!expectedAuth.equals(auth)) {
                    out.write(("HTTP/1.1 407 Proxy Authentication Required\r\nProxy-Authenticate: Basic realm=\"test\"\r\n"
                            + "Content-Length: 0\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                    continue;
                }
                // A CONNECT line carries host:port, and the // prefix lets URI parse it as an
                // authority; other requests carry an absolute URI.
                String target = first.split(" ")[1];
                boolean connect = first.startsWith("CONNECT ");
                URI uri = URI.create(connect ? "//" + target : target);
                Socket upstream = new Socket(uri.getHost(), uri.getPort());
                if (connect) {
                    out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                } else {
                    // For plain forwarding, the saved head (each line already ending in CRLF) plus
                    // one more CRLF forms the header block sent upstream.
                    upstream.getOutputStream().write((head + "\r\n").getBytes(StandardCharsets.US_ASCII));
                }
                // Client-to-upstream copying runs on its own thread while this thread copies back.
                // Each side closes its socket when its source ends.
                daemon(() -> { try (upstream) { in.transferTo(upstream.getOutputStream()); } });
                try (client) {
                    upstream.getInputStream().transferTo(out);
                }
                return;
            }
        }

        /**
         * Reads byte by byte so nothing past the header is buffered away from the tunnel, dropping
         * CR. It returns null at end of stream only when nothing was read, otherwise the partial
         * line.
         */
        private static String readLine(InputStream in) throws IOException {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            int c;
            while ((c = in.read()) != '\n') {
                if (c < 0) return b.size() == 0 ? null : b.toString(StandardCharsets.US_ASCII);
                if (c != '\r') b.write(c);
            }
            return b.toString(StandardCharsets.US_ASCII);
        }

        private interface IORunnable {
            void run() throws IOException;
        }

        /**
         * IOException is swallowed because closing sockets ends these loops that way. Daemon
         * threads keep the JVM from waiting on them.
         */
        private static void daemon(IORunnable r) {
            Thread t = new Thread(() -> {
                try {
                    r.run();
                } catch (IOException e) {
                    // connection closed
                }
            });
            t.setDaemon(true);
            t.start();
        }

        @Override
        public void close() throws IOException {
            // Closing the listening socket stops the accept loop; tunnels already open close when
            // their streams end.
            ss.close();
        }
    }
}
