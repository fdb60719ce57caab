// Stand-in for com.lastpass.saml.SAMLException (lastpass-saml-sdk, not served by any registry):
// only the members app-platform's SAMLHelper calls.
package com.lastpass.saml;

public class SAMLException extends Exception {
    public SAMLException(String message) {
        super(message);
    }

    public SAMLException(String message, Throwable cause) {
        super(message, cause);
    }
}
