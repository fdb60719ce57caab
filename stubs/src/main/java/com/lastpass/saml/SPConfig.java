// Stand-in for com.lastpass.saml.SPConfig (lastpass-saml-sdk, not served by any registry):
// only the members app-platform's SAMLHelper calls (setCertificate is not in the upstream library).
package com.lastpass.saml;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * The service provider's side: its entity ID (the expected audience), its assertion consumer
 * service URL, and optionally the key pair it signs requests with.
 */
public class SPConfig {
    private String entityId;
    private String acs;
    private X509Certificate certificate;
    private PrivateKey privateKey;

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setAcs(String acs) {
        this.acs = acs;
    }

    public String getAcs() {
        return acs;
    }

    public void setCertificate(X509Certificate certificate) {
        this.certificate = certificate;
    }

    public void setPrivateKey(PrivateKey privateKey) {
        this.privateKey = privateKey;
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }
}
