/*
 * Defines the error codes raised during OpenID sign-in, each pairing a short title with a
 * fixability category; every constant here points to the admin security settings. The enum exposes
 * these values through the InfoMessage.MessageCode accessors so that coded exceptions can carry
 * them.
 */
package com.daltetra.dip.security.sso;

import com.daltetra.dip.coremodel.InfoMessage;

/** Error for OpenID IAM usage */
public enum OpenIDErrorCode implements InfoMessage.MessageCode {
    ERR_OPENID_IDP_EXCHANGE_CODE_FAILURE("Exchange code failed", InfoMessage.FixabilityCategory.ADMIN_SETTINGS_SECURITY),
    ERR_OPENID_IDP_INVALID_ID_TOKEN("Invalid ID Token", InfoMessage.FixabilityCategory.ADMIN_SETTINGS_SECURITY),
    ERR_OPENID_SSO_UNKNOWN_USER("Unknown user", InfoMessage.FixabilityCategory.ADMIN_SETTINGS_SECURITY),
    ERR_OPENID_IDP_INVALID_JWK_URI("Invalid JWK_URI", InfoMessage.FixabilityCategory.ADMIN_SETTINGS_SECURITY),
    ERR_OPENID_IDP_INVALID_REDIRECT_URI("Invalid redirect URI", InfoMessage.FixabilityCategory.ADMIN_SETTINGS_SECURITY),
    ERR_OPENID_SSO_DISABLED_USER("Disabled user", InfoMessage.FixabilityCategory.ADMIN_SETTINGS_SECURITY),
    ERR_OPENID_INVALID_NONCE("ID token invalid nonce", InfoMessage.FixabilityCategory.ADMIN_SETTINGS_SECURITY),
    ERR_OPENID_UNVERIFIED_EMAIL("ID token unverified email", InfoMessage.FixabilityCategory.ADMIN_SETTINGS_SECURITY),
    ERR_OPENID_PKCE_CODE_VERIFIER_MISSING("No code verifier was found for completing the PKCE OpenID flow", InfoMessage.FixabilityCategory.ADMIN_SETTINGS_SECURITY),
    ;

    /**
     * Both values are fixed per constant at declaration, and the getters below only return them.
     */
    private final String title;
    private final InfoMessage.FixabilityCategory fixability;

    OpenIDErrorCode(String title, InfoMessage.FixabilityCategory fixability) {
        this.title = title;
        this.fixability = fixability;
    }


    @Override
    public String getCode() {
        // The code string is the constant's own name, so renaming a constant changes the code that
        // callers and logs see, for example ERR_OPENID_INVALID_NONCE.
        return this.name();
    }

    @Override
    public String getCodeTitle() {
        return this.title;
    }

    @Override
    public InfoMessage.FixabilityCategory getFixability() {
        return this.fixability;
    }
}
