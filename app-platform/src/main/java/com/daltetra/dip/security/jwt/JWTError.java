/*
 * Lists the error codes used when a token or its verification key is rejected. Each code pairs a
 * short readable title with a fixability category that says who can resolve it. Only the
 * invalid-format code points to admin troubleshooting; all the others point to security settings.
 */
package com.daltetra.dip.security.jwt;

import com.daltetra.dip.coremodel.InfoMessage;

public enum JWTError implements InfoMessage.MessageCode {

    ERR_JWT_TOKEN_INVALID_FORMAT("Token invalid format"                             , InfoMessage.FixabilityCategory.ADMIN_TROUBLESHOOTING),
    ERR_JWT_INVALID_SIGNATURE("JWT signature is invalid"                            , InfoMessage.FixabilityCategory.ADMIN_SETTINGS_SECURITY),
    ERR_JWT_NO_EXPIRED_TIME("JWT has no expiration time"                            , InfoMessage.FixabilityCategory.ADMIN_SETTINGS_SECURITY),
    ERR_JWT_EXPIRED("JWT expired"                                                   , InfoMessage.FixabilityCategory.ADMIN_SETTINGS_SECURITY),
    ERR_JWT_IAT_INVALID("JWT invalid IAT"                                           , InfoMessage.FixabilityCategory.ADMIN_SETTINGS_SECURITY),
    ERR_JWT_NBT_INVALID("JWT invalid NBT"                                           , InfoMessage.FixabilityCategory.ADMIN_SETTINGS_SECURITY),
    ERR_JWT_INVALID_ISSUER("JWT invalid issuer"                                     , InfoMessage.FixabilityCategory.ADMIN_SETTINGS_SECURITY),
    ERR_JWT_INVALID_AUDIENCE("JWT invalid audience"                                 , InfoMessage.FixabilityCategory.ADMIN_SETTINGS_SECURITY),
    ERR_JWT_ALGO_NOT_SUPPORTED("JWT signature algorithm is not supported"           , InfoMessage.FixabilityCategory.ADMIN_SETTINGS_SECURITY),
    /**
     * Java allows the trailing comma before the semicolon, so a new constant can be added as one
     * extra line.
     */
    ERR_JWK_NOT_FOUND("JWK not found"                                               , InfoMessage.FixabilityCategory.ADMIN_SETTINGS_SECURITY),;

    private final String title;
    private final InfoMessage.FixabilityCategory fixability;

    JWTError(String title, InfoMessage.FixabilityCategory fixability) {
        this.title = title;
        this.fixability = fixability;
    }

    @Override
    public String getCode() {
        // The code string is the constant's name, so renaming a constant changes the code that
        // callers and stored messages see.
        return name();
    }

    @Override
    public String getCodeTitle() {
        return title;
    }

    @Override
    public InfoMessage.FixabilityCategory getFixability() {
        return fixability;
    }
}
