/*
 * Builds checks on an already parsed token's claims, each returned as a claims verifier that
 * throws BadTokenException with a JWTError code when its rule fails. JWTClaimsSetVerifierMulti
 * chains any of them, so a processor runs them in the order they were added and stops at the first
 * failure. The time checks read the clock at each call, not when the verifier is built.
 */
package com.daltetra.dip.security.jwt;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.com.nimbusds.jose.proc.SecurityContext;
import com.daltetra.dss.shadelib.com.nimbusds.jwt.JWTClaimsSet;
import com.daltetra.dss.shadelib.com.nimbusds.jwt.proc.BadJWTException;
import com.daltetra.dss.shadelib.com.nimbusds.jwt.proc.JWTClaimsSetVerifier;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class JWTClaimsSetVerifierFactory {

    private static final DKULogger logger = DKULogger.getLogger("dku.auth");
    /**
     * Formats instants in the server's default time zone to the millisecond, and is used only to
     * make rejection logs readable.
     */
    private static DateTimeFormatter dateFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS").withZone(ZoneId.systemDefault());

    /**
     * Property for the issue-time tolerance in seconds; it is read on every verification, so a
     * changed value applies without rebuilding the verifier.
     */
    public static final String SSO_OPENID_TIME_DRIFT_ALLOWANCE_SEC = "dku.sso.time.drift.allowance";

    public static JWTClaimsSetVerifierMulti createJwtClaimsSetVerifierMulti() {
        return new JWTClaimsSetVerifierMulti();
    }

    /**
     * Requires an exp claim. Only a strictly earlier expiry fails and no clock skew is allowed, so
     * exp 10:00:00.000 checked at 10:00:00.001 is rejected, while an exp equal to now passes.
     */
    public static JWTClaimsSetVerifier<SecurityContext> createExpVerifier() {
        return (jwtClaimsSet, securityContext) -> {
            Date expDate = jwtClaimsSet.getExpirationTime();
            if (expDate == null) {
                logger.errorV("The token has no expiration time");
                throw new BadTokenException(JWTError.ERR_JWT_NO_EXPIRED_TIME, "No expired time in access token");
            } else {
                Instant now = Instant.now();
                if (jwtClaimsSet.getExpirationTime().toInstant().isBefore(now)) {
                    logger.errorV("The token has an expiration time '%s' < now(%s)", dateFormat.format(jwtClaimsSet.getExpirationTime().toInstant()), dateFormat.format(now));
                    throw new BadTokenException(JWTError.ERR_JWT_EXPIRED, "Expired access token");
                }
            }
        };
    }

    /**
     * Rejects a token issued too far in the future; with the default of 5 seconds, now 12:00:00
     * accepts iat 12:00:05 but rejects 12:00:06. A missing iat passes, and a non-numeric property
     * value makes Integer.parseInt throw NumberFormatException instead of a token error.
     */
    public static JWTClaimsSetVerifier<SecurityContext> createIssueAtTimeVerifier()  {
        return (jwtClaimsSet, securityContext) -> {
            Instant now = Instant.now();
            final int timeDriftAllowance = Integer.parseInt(DKUApp.getProperty(SSO_OPENID_TIME_DRIFT_ALLOWANCE_SEC, "5"));

            if (jwtClaimsSet.getIssueTime() != null && jwtClaimsSet.getIssueTime().toInstant().isAfter(now.plus(timeDriftAllowance, ChronoUnit.SECONDS))) {
                logger.errorV("The token has an issuer time '%s' > now(%s) with a drift allowance of %s sec(s)", dateFormat.format(jwtClaimsSet.getIssueTime().toInstant()), dateFormat.format(now), timeDriftAllowance);
                throw new BadTokenException(JWTError.ERR_JWT_IAT_INVALID, "Invalid IAT for access token");
            }
        };
    }

    public static JWTClaimsSetVerifier<SecurityContext> createNotBeforeTimeVerifier() {
        return (jwtClaimsSet, securityContext) -> {
            Instant now = Instant.now();

            // Unlike the issue-time check, there is no drift tolerance here: any nbf later than
            // now fails, and a missing nbf passes.
            if (jwtClaimsSet.getNotBeforeTime() != null && jwtClaimsSet.getNotBeforeTime().toInstant().isAfter(now)) {
                logger.errorV("The token is marked to be not consumed before time '%s' < now(%s)", dateFormat.format(jwtClaimsSet.getNotBeforeTime().toInstant()), dateFormat.format(now));
                throw new BadTokenException(JWTError.ERR_JWT_NBT_INVALID, "Invalid NBT for access token");
            }
        };
    }

    public static JWTClaimsSetVerifier<SecurityContext> createIssuerVerifier(String issuer) {
        return (jwtClaimsSet, securityContext) -> {
            // Because equals is called on the expected value, a token with no iss claim fails the
            // check instead of causing a null pointer error.
            if (!issuer.equals(jwtClaimsSet.getIssuer())) {
                logger.errorV("Invalid issuer '" + jwtClaimsSet.getIssuer() + "', expecting '" + issuer + "'");
                throw new BadTokenException(JWTError.ERR_JWT_INVALID_ISSUER, "Invalid issuer '" + jwtClaimsSet.getIssuer() + "', expecting '" + issuer + "'");
            }
        };
    }

    public static JWTClaimsSetVerifier<SecurityContext> createAudienceVerifier(String audience) {
        return (jwtClaimsSet, securityContext) -> {
            // Passes if the expected value appears anywhere in the audience list, so extra
            // audiences are allowed; a token with no aud claim gives an empty list and is
            // rejected.
            if (!jwtClaimsSet.getAudience().contains(audience)) {
                logger.errorV("Invalid audiences '" + String.join(",", jwtClaimsSet.getAudience()) + "', expecting '" + audience + "'");
                throw new BadTokenException(JWTError.ERR_JWT_INVALID_AUDIENCE, "Invalid audiences '" + String.join(",", jwtClaimsSet.getAudience()) + "', expecting '" + audience + "'");
            }
        };
    }

    public static class JWTClaimsSetVerifierMulti implements JWTClaimsSetVerifier<SecurityContext> {
        /**
         * Verifiers run in insertion order, and an empty list accepts every claims set; add
         * returns this so that calls can be chained.
         */
        private List<JWTClaimsSetVerifier<SecurityContext>> verifiers = new ArrayList<>();

        public JWTClaimsSetVerifierMulti add(JWTClaimsSetVerifier<SecurityContext> jwtClaimsSetVerifier) {
            verifiers.add(jwtClaimsSetVerifier);
            return this;
        }

        @Override
        public void verify(JWTClaimsSet jwtClaimsSet, SecurityContext securityContext) throws BadJWTException {
            // The first verifier that throws ends the loop, so later checks are skipped and only
            // that error's code reaches the caller.
            for (JWTClaimsSetVerifier<SecurityContext> jwtClaimsSetVerifier :verifiers)
                jwtClaimsSetVerifier.verify(jwtClaimsSet, securityContext);
        }
    }
}
