/*
 * Tests the OpenID Connect login flow of OpenIDHelper against the local provider. Each test builds
 * a helper from settings that point at the provider's endpoints, with PKCE and groups on. It gets
 * the redirect URL and state, sets the PKCE challenge and ID-token claims on the provider, then
 * runs the code exchange. The first test checks the identity that results and a refused verifier.
 * The second checks that an ID token with the wrong nonce or issuer is refused with a cause naming
 * the failed check.
 */
package com.daltetra.dip.security.sso;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.NoopPasswordEncryptionService;
import com.daltetra.dip.security.SSOSettings;
import com.daltetra.dip.security.auth.UserIdentity;
import com.daltetra.dip.security.jwt.JwtVerificationService;
import com.daltetra.dip.utils.Pair;
import com.daltetra.dss.shadelib.com.nimbusds.jwt.JWTClaimsSet;

import java.nio.file.Path;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.web.util.UriComponentsBuilder;

class OpenIDHelperTest {
    static LocalOpenIDProvider idp;
    /**
     * Base URL of the application, passed as the redirect base in each step of the flow.
     */
    static final String DSS = "http://dss.test";

    @BeforeAll
    static void start(@TempDir Path dir) throws Exception {
        DKUApp.configureNoConfig(dir.toString(), dir.toString());
        idp = new LocalOpenIDProvider();
    }

    @AfterAll
    static void stop() {
        idp.close();
    }

    /**
     * A fresh helper each time, with settings built from the provider's current client ID, secret
     * and URLs.
     */
    private static OpenIDHelper helper() {
        SSOSettings settings = new SSOSettings();
        settings.enabled = true;
        settings.protocol = SSOSettings.SSOProtocol.OPENID;
        SSOSettings.OpenIDParams p = settings.openIDParams;
        p.clientId = idp.clientId;
        p.clientSecret = idp.clientSecret;
        p.scope = "email profile";
        p.issuer = idp.url();
        p.authorizationEndpoint = idp.url() + "/authorize";
        p.tokenEndpoint = idp.url() + "/token";
        p.jwksUri = idp.url() + "/jwks";
        p.usePKCE = true;
        p.enableGroups = true;
        // The login is read from the preferred_username claim and lowercased.
        p.claimKeyIdentifier = "preferred_username";
        p.lowercaseIdentifier = true;
        return new OpenIDHelper(settings, new JwtVerificationService(), new NoopPasswordEncryptionService(), new ProxySettings());
    }

    /**
     * Claims that pass the audience and expiry checks; the issuer and nonce are chosen by the
     * caller, so single claims can be made wrong.
     */
    private static JWTClaimsSet.Builder claims(String issuer, String nonce) {
        return new JWTClaimsSet.Builder().issuer(issuer).audience(idp.clientId).subject("u-42")
                .issueTime(new Date()).expirationTime(new Date(System.currentTimeMillis() + 60_000)).claim("nonce", nonce);
    }

    /** Step 1 redirect, then the code exchange with the PKCE verifier; the ID token becomes the identity. */
    @Test
    void codeFlowWithPkceGivesIdentity() throws Exception {
        OpenIDHelper helper = helper();
        Pair<SSORedirectURL, String> redirect = helper.getRedirectURL(DSS);
        var query = UriComponentsBuilder.fromUriString(redirect.first.url).build().getQueryParams();
        // "openid" is added in front of the configured scopes; the test accepts either space
        // encoding.
        assertEquals("openid email profile", query.getFirst("scope").replace("%20", " ").replace("+", " "));
        // The state value is also sent as the nonce.
        assertEquals(redirect.first.state, query.getFirst("nonce"));
        // Giving the provider the challenge from the redirect makes /token check the verifier
        // against it.
        idp.codeChallenge = query.getFirst("code_challenge");
        // The nonce in the ID token is the state from the redirect, as the helper expects.
        idp.idTokenClaims = claims(idp.url(), redirect.first.state).claim("preferred_username", "Alice")
                .claim("email", "alice@example.com").claim("groups", List.of("data", "admins")).build();

        // redirect.second is the PKCE verifier that matches the challenge sent in the redirect.
        UserIdentity identity = helper.getUserIdentity(LocalOpenIDProvider.CODE, redirect.first.state, DSS, redirect.second);
        // "Alice" from preferred_username comes back lowercased.
        assertEquals("alice", identity.login);
        assertEquals("alice@example.com", identity.email);
        assertEquals(Set.of("data", "admins"), identity.groupNames);

        // a wrong PKCE verifier makes the provider refuse the exchange
        CodedException e = assertThrows(CodedException.class, () -> helper.getUserIdentity(LocalOpenIDProvider.CODE, redirect.first.state, DSS, "x".repeat(43)));
        assertEquals(OpenIDErrorCode.ERR_OPENID_IDP_EXCHANGE_CODE_FAILURE, e.getCode());
    }

    @Test
    void idTokenWithWrongNonceOrIssuerIsRefused() throws Exception {
        OpenIDHelper helper = helper();
        Pair<SSORedirectURL, String> redirect = helper.getRedirectURL(DSS);
        String state = redirect.first.state;
        // With no challenge set, the provider skips the PKCE check, so only the token contents
        // decide the outcome.
        idp.codeChallenge = null;
        // One token carries the wrong nonce, the other the wrong issuer.
        for (JWTClaimsSet bad : List.of(claims(idp.url(), "other-nonce").build(), claims("http://evil.test", state).build())) {
            idp.idTokenClaims = bad;
            CodedException e = assertThrows(CodedException.class, () -> helper.getUserIdentity(LocalOpenIDProvider.CODE, state, DSS, redirect.second));
            assertEquals(OpenIDErrorCode.ERR_OPENID_IDP_INVALID_ID_TOKEN, e.getCode());
            // The issuer tells which token is being tried, and so which check's error type the
            // cause must carry.
            String expected = bad.getIssuer().equals(idp.url()) ? "ERR_OPENID_INVALID_NONCE" : "ERR_JWT_INVALID_ISSUER";
            assertEquals(expected, ((UnauthorizedException) e.getCause()).getType());
        }
    }
}
