/*
 * DKUSecurityException subtype with message-only and message-plus-cause constructors;
 * LocalUserCredentialsAuthenticator uses it when the credential check itself fails.
 */
package com.daltetra.dip.security.auth;

import com.daltetra.dip.exceptions.DKUSecurityException;

public class ServerAuthenticationFailure extends DKUSecurityException {
    public ServerAuthenticationFailure(String message) {
        super(message);
    }

    public ServerAuthenticationFailure(String message, Throwable cause) {
        super(message, cause);
    }
}
