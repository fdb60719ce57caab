/*
 * Checks JWT verification against a local OpenID provider. Before any test, the JWKS source is
 * built from the provider's /jwks URL with the service's default configuration. The processor
 * picks keys by key ID or algorithm and checks the expiry and the issuer. Each test signs claims
 * with a key and checks either the subject or the error code.
 */
package com.daltetra.dip.security.jwt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.security.sso.LocalOpenIDProvider;
import com.daltetra.dss.shadelib.com.nimbusds.jose.jwk.source.JWKSourceBuilder;
import com.daltetra.dss.shadelib.com.nimbusds.jose.proc.SecurityContext;
import com.daltetra.dss.shadelib.com.nimbusds.jwt.JWTClaimsSet;
import com.daltetra.dss.shadelib.com.nimbusds.jwt.proc.DefaultJWTProcessor;

import java.net.URL;
import java.nio.file.Path;
import java.util.Date;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JwtVerificationServiceTest {
    static LocalOpenIDProvider idp;
    static DefaultJWTProcessor<SecurityContext> processor;

    /** Wires the JWKS source and the claim checks the way OpenIDHelper does. */
    @BeforeAll
    static void start(@TempDir Path dir) throws Exception {
        // Points the app at a temporary directory with no configuration, before the provider and
        // the service are created.
        DKUApp.configureNoConfig(dir.toString(), dir.toString());
        idp = new LocalOpenIDProvider();
        JwtVerificationService service = new JwtVerificationService();
        URL jwks = new URL(idp.url() + "/jwks");
        // The keys are fetched from the local provider through a ProxyResourceRetriever with
        // default proxy settings.
        JWKSourceBuilder<SecurityContext> builder = JWKSourceBuilder.create(jwks, new ProxyResourceRetriever(500, 500, 50 * 1024, new ProxySettings(), false));
        // The service's default settings go onto the builder before build() below, so the built
        // source uses them.
        service.dkuDefaultJwkSrcConfiguration(builder, jwks.toString());
        processor = new DefaultJWTProcessor<>();
        processor.setJWSKeySelector(service.selectKeysFromKidOrAlg(builder.build()));
        // Tokens must not be expired and must name the local provider's URL as issuer.
        processor.setJWTClaimsSetVerifier(JWTClaimsSetVerifierFactory.createJwtClaimsSetVerifierMulti()
                .add(JWTClaimsSetVerifierFactory.createExpVerifier())
                .add(JWTClaimsSetVerifierFactory.createIssuerVerifier(idp.url())));
    }

    @AfterAll
    static void stop() {
        idp.close();
    }

    /**
     * Claims issued by the local provider for a fixed subject, expiring at now plus the given
     * offset; a negative offset gives a token that has already expired.
     */
    private static JWTClaimsSet claims(long expiresInMs) {
        return new JWTClaimsSet.Builder().issuer(idp.url()).subject("alice").expirationTime(new Date(System.currentTimeMillis() + expiresInMs)).build();
    }

    @Test
    void tokenSignedByJwksKeyVerifies() throws Exception {
        // Signed with the provider's own key, whose ID "idp-key" is published at /jwks, so the key
        // is found and the subject comes back.
        assertEquals("alice", processor.process(LocalOpenIDProvider.sign(claims(60_000), idp.key), null).getSubject());
    }

    @Test
    void expiredTokenOrUnknownKeyIsRefused() throws Exception {
        // An expiry one second in the past fails the expiry check with ERR_JWT_EXPIRED.
        BadTokenException expired = assertThrows(BadTokenException.class, () -> processor.process(LocalOpenIDProvider.sign(claims(-1_000), idp.key), null));
        assertEquals(JWTError.ERR_JWT_EXPIRED, expired.getCode());
        // A fresh key whose ID the JWKS does not list cannot be found, and the JWK lookup fails
        // with ERR_JWK_NOT_FOUND.
        String foreign = LocalOpenIDProvider.sign(claims(60_000), LocalOpenIDProvider.newKey("unknown-key"));
        RemoteJWKException unknown = assertThrows(RemoteJWKException.class, () -> processor.process(foreign, null));
        assertEquals(JWTError.ERR_JWK_NOT_FOUND, unknown.getCode());
    }
}
