// Stand-in for com.lastpass.saml.IdPConfig (lastpass-saml-sdk, not served by any registry):
// only the members app-platform's SAMLHelper calls.
package com.lastpass.saml;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The identity provider, read from its SAML 2.0 metadata (an EntityDescriptor): the HTTP-Redirect
 * single sign-on URL and the certificate it signs responses with.
 */
public class IdPConfig {
    private static final String REDIRECT_BINDING = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect";

    private final String loginUrl;
    private final X509Certificate certificate;

    public IdPConfig(InputStream metadata) throws SAMLException {
        Element root = SAMLUtils.parse(metadata).getDocumentElement();
        Element idp = SAMLUtils.first(root, SAMLUtils.NS_METADATA, "IDPSSODescriptor");
        if (idp == null) {
            throw new SAMLException("No IDPSSODescriptor in IdP metadata");
        }
        String url = null;
        NodeList ssos = idp.getElementsByTagNameNS(SAMLUtils.NS_METADATA, "SingleSignOnService");
        for (int i = 0; i < ssos.getLength() && url == null; i++) {
            Element sso = (Element) ssos.item(i);
            if (REDIRECT_BINDING.equals(sso.getAttribute("Binding"))) {
                url = sso.getAttribute("Location");
            }
        }
        if (url == null) {
            throw new SAMLException("No HTTP-Redirect SingleSignOnService in IdP metadata");
        }
        loginUrl = url;

        X509Certificate cert = null;
        NodeList keys = idp.getElementsByTagNameNS(SAMLUtils.NS_METADATA, "KeyDescriptor");
        for (int i = 0; i < keys.getLength() && cert == null; i++) {
            Element key = (Element) keys.item(i);
            Element x509 = SAMLUtils.first(key, SAMLUtils.NS_DSIG, "X509Certificate");
            // a KeyDescriptor without "use" serves both signing and encryption
            if (x509 != null && !"encryption".equals(key.getAttribute("use"))) {
                try {
                    byte[] der = Base64.getMimeDecoder().decode(x509.getTextContent().trim());
                    cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
                } catch (CertificateException | IllegalArgumentException e) {
                    throw new SAMLException("Invalid signing certificate in IdP metadata", e);
                }
            }
        }
        if (cert == null) {
            throw new SAMLException("No signing certificate in IdP metadata");
        }
        certificate = cert;
    }

    public String getLoginUrl() {
        return loginUrl;
    }

    public X509Certificate getCertificate() {
        return certificate;
    }
}
