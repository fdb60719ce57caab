/*
 * Runs a small OpenID Connect provider on a free local port for the SSO and JWT tests. A fresh RSA
 * key is made at construction, its public half is served at /jwks, and the code exchange is
 * handled at /token. Tests set the client credentials, the expected PKCE challenge and the
 * ID-token claims through volatile fields that the server thread reads on each request. The static
 * sign and newKey helpers let tests make tokens, including tokens under keys the provider does not
 * publish.
 */
package com.daltetra.dip.security.sso;

import com.daltetra.dss.shadelib.com.nimbusds.jose.JWSAlgorithm;
import com.daltetra.dss.shadelib.com.nimbusds.jose.JWSHeader;
import com.daltetra.dss.shadelib.com.nimbusds.jose.crypto.RSASSASigner;
import com.daltetra.dss.shadelib.com.nimbusds.jose.jwk.JWKSet;
import com.daltetra.dss.shadelib.com.nimbusds.jose.jwk.RSAKey;
import com.daltetra.dss.shadelib.com.nimbusds.jose.jwk.gen.RSAKeyGenerator;
import com.daltetra.dss.shadelib.com.nimbusds.jwt.JWTClaimsSet;
import com.daltetra.dss.shadelib.com.nimbusds.jwt.SignedJWT;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

/**
 * Test stand-in for an OpenID Connect provider on 127.0.0.1: serves /jwks (the public signing key)
 * and /token (authorization code exchange, client secret basic, PKCE S256), which returns an ID
 * token with the claims set in {@link #idTokenClaims}.
 */
public class LocalOpenIDProvider implements AutoCloseable {
    /**
     * The only authorization code that /token accepts.
     */
    public static final String CODE = "the-code";
    public final RSAKey key;
    public final HttpServer server;
    /**
     * Set by the test thread and read by the server thread; a null codeChallenge turns the PKCE
     * check off.
     */
    public volatile String clientId = "dss", clientSecret = "s3cret", codeChallenge;
    /**
     * Signed into the ID token on each successful /token call, so it must be set before the
     * exchange.
     */
    public volatile JWTClaimsSet idTokenClaims;

    public LocalOpenIDProvider() throws Exception {
        key = newKey("idp-key");
        // Port 0 lets the system pick a free port; url() reads the chosen port back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only the public half of the key is published.
        server.createContext("/jwks", ex -> reply(ex, 200, new JWKSet(key.toPublicJWK()).toString()));
        server.createContext("/token", this::token);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public static RSAKey newKey(String kid) throws Exception {
        // A 2048-bit RSA key tagged with the given key ID.
        return new RSAKeyGenerator(2048).keyID(kid).generate();
    }

    public static String sign(JWTClaimsSet claims, RSAKey key) throws Exception {
        // The header carries the key's ID, so a verifier can pick the matching key from /jwks.
        SignedJWT jwt = new SignedJWT(new JWSHeader.Builder(JWSAlgorithm.RS256).keyID(key.getKeyID()).build(), claims);
        jwt.sign(new RSASSASigner(key));
        return jwt.serialize();
    }

    private void token(HttpExchange ex) throws IOException {
        Map<String, String> form = new HashMap<>();
        // Parses the form body by splitting on "&" and then at the first "="; a pair without "="
        // maps to an empty string.
        for (String kv : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] p = kv.split("=", 2);
            form.put(URLDecoder.decode(p[0], StandardCharsets.UTF_8), p.length > 1 ? URLDecoder.decode(p[1], StandardCharsets.UTF_8) : "");
        }
        // The client must send client_secret_basic with the current clientId and clientSecret; the
        // header is compared as an exact string.
        String basic = "Basic " + Base64.getEncoder().encodeToString((clientId + ":" + clientSecret).getBytes(StandardCharsets.UTF_8));
        if (!basic.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            reply(ex, 401, "{\"error\":\"invalid_client\"}");
            return;
        }
        try {
            String verifier = form.get("code_verifier");
            // S256: the SHA-256 of the ASCII verifier, Base64url-encoded without padding; with no
            // verifier the challenge is null, which fails whenever a challenge is expected.
            String challenge = verifier == null ? null : Base64.getUrlEncoder().withoutPadding()
                    .encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII)));
            // Refuses any grant type other than authorization_code, any other code, or a verifier
            // that does not match a set challenge.
            if (!"authorization_code".equals(form.get("grant_type")) || !CODE.equals(form.get("code"))
                    || (codeChallenge != null && !codeChallenge.equals(challenge))) {
                reply(ex, 400, "{\"error\":\"invalid_grant\"}");
                return;
            }
            // The access token is fixed; the ID token is signed fresh from idTokenClaims.
            reply(ex, 200, "{\"access_token\":\"at-1\",\"token_type\":\"Bearer\",\"expires_in\":300,\"id_token\":\"" + sign(idTokenClaims, key) + "\"}");
        } catch (Exception e) {
            reply(ex, 500, "{\"error\":\"server_error\"}");
        }
    }

    private static void reply(HttpExchange ex, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        // The exact byte length is sent as the content length, and close ends the exchange.
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
