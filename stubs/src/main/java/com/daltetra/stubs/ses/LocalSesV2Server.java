package com.daltetra.stubs.ses;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the Amazon SES v2 service (email.REGION.amazonaws.com) as reached by the AWS SDK
 * v2 SesV2Client: a JDK HttpServer on 127.0.0.1 that accepts the SendEmail call
 * (POST /v2/email/outbound-emails with raw content, {"Content":{"Raw":{"Data":base64}}}), keeps
 * the decoded raw MIME message and answers with a new MessageId. Request signatures are not
 * checked; other calls and simple/template content get 400.
 * Point a client at it with an endpoint override: http://127.0.0.1:PORT (see getEndpoint).
 */
public class LocalSesV2Server implements AutoCloseable {
    private static final Pattern RAW_DATA = Pattern.compile("\"Raw\"\\s*:\\s*\\{[^}]*\"Data\"\\s*:\\s*\"([^\"]*)\"");

    private final HttpServer server;
    private final List<byte[]> rawMessages = Collections.synchronizedList(new ArrayList<>());

    public LocalSesV2Server() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/v2/email/outbound-emails", this::sendEmail);
        server.start();
    }

    private void sendEmail(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Matcher m = RAW_DATA.matcher(body);
        if (!"POST".equals(ex.getRequestMethod()) || !m.find()) {
            answer(ex, 400, "{\"message\":\"Only SendEmail with raw content is supported\"}");
            return;
        }
        // The sender, Destination and all other fields of the body are ignored here, while SES
        // refuses mail from a sender identity not verified in the account.
        rawMessages.add(Base64.getDecoder().decode(m.group(1).replace("\\/", "/")));
        answer(ex, 200, "{\"MessageId\":\"" + UUID.randomUUID() + "\"}");
    }

    private static void answer(HttpExchange ex, int code, String json) throws IOException {
        byte[] out = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    public String getEndpoint() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The raw MIME messages received, oldest first. */
    public List<byte[]> getRawMessages() {
        return new ArrayList<>(rawMessages);
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
