/*
 * Builds a claims check that compares the token's nonce claim with the value the caller expects,
 * for OpenID sign-in.
 */
package com.daltetra.dip.security.jwt;

import com.daltetra.dip.security.sso.OpenIDErrorCode;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.com.nimbusds.jose.proc.SecurityContext;
import com.daltetra.dss.shadelib.com.nimbusds.jwt.proc.JWTClaimsSetVerifier;

import java.text.ParseException;

public class OpenIDClaimsSetVerifierFactory {

    private static final DKULogger logger = DKULogger.getLogger("dku.auth");

    private static final String KEY_NONCE = "nonce";

    public static JWTClaimsSetVerifier<SecurityContext> createNonceVerifier(String nonce)  {
        return (jwtClaimsSet, securityContext) -> {
            try {
                // A missing nonce claim comes back as null and fails the comparison, which gives
                // ERR_OPENID_INVALID_NONCE with an empty message; a nonce that is not a string
                // raises ParseException, which is reported as an invalid token format.
                if (!nonce.equals(jwtClaimsSet.getStringClaim(KEY_NONCE))) {
                    throw new BadTokenException(OpenIDErrorCode.ERR_OPENID_INVALID_NONCE, "");
                }
            } catch (ParseException e) {
                throw new BadTokenException(JWTError.ERR_JWT_TOKEN_INVALID_FORMAT, "Invalid ID token format");
            }
        };
    }

}
