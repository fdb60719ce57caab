// Stand-in for com.lastpass.saml.SAMLClient (lastpass-saml-sdk, not served by any registry):
// only the members app-platform's SAMLHelper calls. XML signatures are checked with the JDK's
// javax.xml.crypto.dsig.
package com.lastpass.saml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import javax.xml.crypto.KeySelector;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * SAML 2.0 Web SSO service provider: builds AuthnRequests for the HTTP-Redirect binding and
 * validates the IdP's HTTP-POST Responses.
 */
public class SAMLClient {
    private final SPConfig spConfig;
    private final IdPConfig idpConfig;

    public SAMLClient(SPConfig spConfig, IdPConfig idpConfig) {
        this.spConfig = spConfig;
        this.idpConfig = idpConfig;
    }

    public SPConfig getSPConfig() {
        return spConfig;
    }

    public IdPConfig getIdPConfig() {
        return idpConfig;
    }

    /**
     * An AuthnRequest with this ID, deflated (raw DEFLATE) and base64-encoded as the HTTP-Redirect
     * binding wants it.
     */
    public String generateAuthnRequest(String requestId) throws SAMLException {
        String xml = "<samlp:AuthnRequest xmlns:samlp=\"" + SAMLUtils.NS_PROTOCOL + "\" xmlns:saml=\"" + SAMLUtils.NS_ASSERTION + "\""
                + " ID=\"" + escape(requestId) + "\" Version=\"2.0\" IssueInstant=\"" + Instant.now().truncatedTo(ChronoUnit.SECONDS) + "\""
                + " Destination=\"" + escape(idpConfig.getLoginUrl()) + "\""
                + " ProtocolBinding=\"urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST\""
                + " AssertionConsumerServiceURL=\"" + escape(spConfig.getAcs()) + "\">"
                + "<saml:Issuer>" + escape(spConfig.getEntityId()) + "</saml:Issuer></samlp:AuthnRequest>";
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DeflaterOutputStream out = new DeflaterOutputStream(bytes, new Deflater(Deflater.DEFLATED, true))) {
            out.write(xml.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new SAMLException("Unable to deflate AuthnRequest", e);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    /**
     * Checks a base64 SAML Response: the Response or its Assertion must carry a valid signature by
     * the IdP's certificate over that element, the assertion's time window must hold now and its
     * audience (if restricted) must include this SP's entity ID.
     *
     * @return the subject's NameID and the assertion's attributes
     */
    public AttributeSet validateResponse(String authnResponse) throws SAMLException {
        byte[] xml;
        try {
            xml = Base64.getMimeDecoder().decode(authnResponse);
        } catch (IllegalArgumentException e) {
            throw new SAMLException("SAML response is not valid base64", e);
        }
        Element response = SAMLUtils.parse(new ByteArrayInputStream(xml)).getDocumentElement();
        if (!SAMLUtils.NS_PROTOCOL.equals(response.getNamespaceURI()) || !"Response".equals(response.getLocalName())) {
            throw new SAMLException("Not a SAML Response: " + response.getNodeName());
        }
        Element assertion = child(response, SAMLUtils.NS_ASSERTION, "Assertion");
        if (assertion == null) {
            throw new SAMLException("No (unencrypted) assertion in SAML response");
        }
        boolean responseSigned = verifySignature(response);
        boolean assertionSigned = verifySignature(assertion);
        if (!responseSigned && !assertionSigned) {
            throw new SAMLException("SAML response is not signed");
        }

        Element conditions = child(assertion, SAMLUtils.NS_ASSERTION, "Conditions");
        if (conditions != null) {
            Instant now = Instant.now();
            Instant notBefore = instant(conditions, "NotBefore");
            Instant notOnOrAfter = instant(conditions, "NotOnOrAfter");
            if (notBefore != null && now.isBefore(notBefore)) {
                throw new SAMLException("SAML assertion is not valid before " + notBefore);
            }
            if (notOnOrAfter != null && !now.isBefore(notOnOrAfter)) {
                throw new SAMLException("SAML assertion expired at " + notOnOrAfter);
            }
            NodeList restrictions = conditions.getElementsByTagNameNS(SAMLUtils.NS_ASSERTION, "AudienceRestriction");
            for (int i = 0; i < restrictions.getLength(); i++) {
                if (!texts((Element) restrictions.item(i), "Audience").contains(spConfig.getEntityId())) {
                    throw new SAMLException("SAML assertion audience does not include " + spConfig.getEntityId());
                }
            }
        }

        Element subject = child(assertion, SAMLUtils.NS_ASSERTION, "Subject");
        Element nameId = subject == null ? null : child(subject, SAMLUtils.NS_ASSERTION, "NameID");
        if (nameId == null) {
            throw new SAMLException("No NameID in SAML assertion");
        }
        Map<String, List<String>> attributes = new LinkedHashMap<>();
        NodeList attrs = assertion.getElementsByTagNameNS(SAMLUtils.NS_ASSERTION, "Attribute");
        for (int i = 0; i < attrs.getLength(); i++) {
            Element attr = (Element) attrs.item(i);
            attributes.computeIfAbsent(attr.getAttribute("Name"), k -> new ArrayList<>()).addAll(texts(attr, "AttributeValue"));
        }
        return new AttributeSet(nameId.getTextContent().trim(), attributes);
    }

    /**
     * Validates the enveloped signature that is a direct child of {@code signed}; it must reference
     * exactly that element by its ID. Returns false when the element carries no signature.
     */
    private boolean verifySignature(Element signed) throws SAMLException {
        Element sigElement = child(signed, SAMLUtils.NS_DSIG, "Signature");
        if (sigElement == null) {
            return false;
        }
        signed.setIdAttributeNS(null, "ID", true);
        DOMValidateContext ctx = new DOMValidateContext(KeySelector.singletonKeySelector(idpConfig.getCertificate().getPublicKey()), sigElement);
        try {
            XMLSignature signature = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(ctx);
            List<Reference> refs = signature.getSignedInfo().getReferences();
            if (refs.size() != 1 || !("#" + signed.getAttribute("ID")).equals(refs.get(0).getURI())) {
                throw new SAMLException("SAML signature does not reference the signed " + signed.getLocalName());
            }
            if (!signature.validate(ctx)) {
                throw new SAMLException("Invalid SAML signature on " + signed.getLocalName());
            }
            return true;
        } catch (MarshalException | XMLSignatureException e) {
            throw new SAMLException("Unable to check SAML signature on " + signed.getLocalName(), e);
        }
    }

    private static Element child(Element parent, String ns, String localName) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && ns.equals(n.getNamespaceURI()) && localName.equals(n.getLocalName())) {
                return (Element) n;
            }
        }
        return null;
    }

    private static List<String> texts(Element parent, String localName) {
        List<String> values = new ArrayList<>();
        NodeList nodes = parent.getElementsByTagNameNS(SAMLUtils.NS_ASSERTION, localName);
        for (int i = 0; i < nodes.getLength(); i++) {
            values.add(nodes.item(i).getTextContent().trim());
        }
        return values;
    }

    private static Instant instant(Element element, String attribute) throws SAMLException {
        String value = element.getAttribute(attribute);
        try {
            return value.isEmpty() ? null : Instant.parse(value);
        } catch (DateTimeParseException e) {
            throw new SAMLException("Invalid " + attribute + " in SAML assertion: " + value, e);
        }
    }

    private static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
