// Stand-in for com.lastpass.saml.SAMLInit (lastpass-saml-sdk, not served by any registry):
// only the members app-platform's SAMLHelper calls.
package com.lastpass.saml;

public class SAMLInit {
    /**
     * This stand-in parses and checks SAML with the JDK's own XML and XML-DSig providers, which
     * need no set-up, so there is nothing to initialize.
     */
    public static void initialize() {
    }
}
