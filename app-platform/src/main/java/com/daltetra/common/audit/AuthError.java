/*
 * Enumerates the distinct reasons an authentication attempt can fail, from missing tokens through
 * JWT, JWKS and API-key checks.
 */
package com.daltetra.common.audit;

public enum AuthError {
    TOKEN_NOT_FOUND,
    TOKEN_INVALID_FORMAT,
    JWT_INVALID_SIGNATURE,
    JWT_NO_EXPIRED_TIME,
    JWT_EXPIRED,
    JWT_IAT_INVALID,
    JWT_NBT_INVALID,
    JWT_INVALID_ISSUER,
    JWT_INVALID_AUDIENCE,
    JWT_NO_SCOPE,
    JWT_OAUTH2_INVALID_SCOPE,
    JWT_ALGO_NOT_SUPPORTED,
    JWKS_SET_INVALID_FORMAT,
    JWK_NOT_FOUND,
    JWK_ALG_NOT_SUPPORTED,
    API_KEY_MALFORMED,
    UNKNOWN_API_KEY
}
