// Stand-in for com.lastpass.saml.SAMLUtils (lastpass-saml-sdk, not served by any registry):
// only the members app-platform's SAMLHelper calls.
package com.lastpass.saml;

import java.io.InputStream;
import java.security.SecureRandom;
import java.util.HexFormat;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SAMLUtils {
    private static final SecureRandom random = new SecureRandom();

    /**
     * A random request ID. It starts with '_' because an XML ID may not start with a digit.
     */
    public static String generateRequestId() {
        byte[] bytes = new byte[20];
        random.nextBytes(bytes);
        return "_" + HexFormat.of().formatHex(bytes);
    }

    static final String NS_PROTOCOL = "urn:oasis:names:tc:SAML:2.0:protocol";
    static final String NS_ASSERTION = "urn:oasis:names:tc:SAML:2.0:assertion";
    static final String NS_METADATA = "urn:oasis:names:tc:SAML:2.0:metadata";
    static final String NS_DSIG = "http://www.w3.org/2000/09/xmldsig#";

    /** Namespace-aware parse that refuses DTDs (and so external entities). */
    static Document parse(InputStream in) throws SAMLException {
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            return dbf.newDocumentBuilder().parse(in);
        } catch (Exception e) {
            throw new SAMLException("Unable to parse SAML XML", e);
        }
    }

    /** First descendant of {@code parent} with this namespace and local name, or null. */
    static Element first(Element parent, String ns, String localName) {
        NodeList nodes = parent.getElementsByTagNameNS(ns, localName);
        return nodes.getLength() == 0 ? null : (Element) nodes.item(0);
    }
}
