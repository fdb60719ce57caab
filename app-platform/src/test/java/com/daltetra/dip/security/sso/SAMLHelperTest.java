package com.daltetra.dip.security.sso;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltetra.dip.security.NoopPasswordEncryptionService;
import com.daltetra.dip.security.SSOSettings;
import com.daltetra.dip.security.auth.UserIdentity;
import com.lastpass.saml.SAMLException;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.StringWriter;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.zip.InflaterInputStream;
import java.util.zip.Inflater;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class SAMLHelperTest {
    static final String SAML = "urn:oasis:names:tc:SAML:2.0:assertion";
    static Path keystore;
    static PrivateKey key;
    static X509Certificate cert;

    /** One RSA key pair (made by the JDK's keytool) serves as both the IdP's and the SP's. */
    @BeforeAll
    static void keys(@TempDir Path dir) throws Exception {
        keystore = dir.resolve("keys.p12");
        // keytool writes a PKCS12 store with a self-signed 2048-bit RSA pair valid for 2 days.
        // Store and key share the password given to the helper's keystore settings.
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-alias", "idp",
                "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=idp.test", "-validity", "2", "-storetype", "pkcs12",
                "-keystore", keystore.toString(), "-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
        // A non-zero exit means there is no keystore, so the test fails here rather than at load.
        assertEquals(0, p.waitFor());
        KeyStore ks = KeyStore.getInstance("pkcs12");
        try (FileInputStream in = new FileInputStream(keystore.toFile())) {
            ks.load(in, "changeit".toCharArray());
        }
        key = (PrivateKey) ks.getKey("idp", "changeit".toCharArray());
        cert = (X509Certificate) ks.getCertificate("idp");
    }

    private static SAMLHelper helper() throws Exception {
        SSOSettings s = new SSOSettings();
        s.enabled = true;
        // The metadata lists the same certificate as the signing key, so responses signed with key
        // validate. Requests go to the HTTP-Redirect SSO location.
        s.samlIDPMetadata = "<md:EntityDescriptor xmlns:md='urn:oasis:names:tc:SAML:2.0:metadata' entityID='http://idp.test'>"
                + "<md:IDPSSODescriptor protocolSupportEnumeration='urn:oasis:names:tc:SAML:2.0:protocol'><md:KeyDescriptor use='signing'>"
                + "<ds:KeyInfo xmlns:ds='http://www.w3.org/2000/09/xmldsig#'><ds:X509Data><ds:X509Certificate>"
                + Base64.getEncoder().encodeToString(cert.getEncoded()) + "</ds:X509Certificate></ds:X509Data></ds:KeyInfo></md:KeyDescriptor>"
                + "<md:SingleSignOnService Binding='urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect' Location='http://idp.test/sso'/>"
                + "</md:IDPSSODescriptor></md:EntityDescriptor>";
        // The uid attribute becomes the login ("alice"), not the NameID, which holds the email.
        s.samlLoginAttribute = "uid";
        SSOSettings.SAMLSPParams sp = s.samlSPParams;
        sp.entityId = "http://dss.test";
        sp.acsURL = "http://dss.test/dip/api/saml-callback";
        sp.enableRelayState = true;
        // Requests are signed with the keystore key, and the test verifies them with cert.
        sp.signRequests = true;
        sp.keystoreFile = keystore.toString();
        sp.keystorePassword = "changeit";
        sp.emailAttribute = "mail";
        sp.enableGroups = true;
        sp.groupsAttribute = "groups";
        return new SAMLHelper(s, new NoopPasswordEncryptionService());
    }

    /** A Response whose Assertion is signed (enveloped, RSA-SHA256) by the IdP key. */
    private static Document signedResponse() throws Exception {
        // The Conditions window opens a minute back and closes five minutes ahead, so small clock
        // gaps still pass.
        Instant now = Instant.now();
        String xml = "<samlp:Response xmlns:samlp='urn:oasis:names:tc:SAML:2.0:protocol' ID='_r1' Version='2.0' IssueInstant='" + now + "'>"
                + "<saml:Assertion xmlns:saml='" + SAML + "' ID='_a1' Version='2.0' IssueInstant='" + now + "'><saml:Issuer>http://idp.test</saml:Issuer>"
                + "<saml:Subject><saml:NameID>alice@example.com</saml:NameID></saml:Subject>"
                + "<saml:Conditions NotBefore='" + now.minusSeconds(60) + "' NotOnOrAfter='" + now.plusSeconds(300) + "'>"
                + "<saml:AudienceRestriction><saml:Audience>http://dss.test</saml:Audience></saml:AudienceRestriction></saml:Conditions>"
                + "<saml:AttributeStatement><saml:Attribute Name='uid'><saml:AttributeValue>alice</saml:AttributeValue></saml:Attribute>"
                + "<saml:Attribute Name='mail'><saml:AttributeValue>alice@example.com</saml:AttributeValue></saml:Attribute>"
                + "<saml:Attribute Name='groups'><saml:AttributeValue>data</saml:AttributeValue><saml:AttributeValue>admins</saml:AttributeValue></saml:Attribute>"
                + "</saml:AttributeStatement></saml:Assertion></samlp:Response>";
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        Element assertion = (Element) doc.getElementsByTagNameNS(SAML, "Assertion").item(0);
        // ID has to be registered as an ID attribute, or the "#_a1" reference cannot be resolved
        // while signing.
        assertion.setIdAttributeNS(null, "ID", true);
        XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
        // The enveloped transform leaves the Signature element out of the digest. Exclusive c14n
        // makes the digest independent of how the assertion is serialised.
        Reference ref = fac.newReference("#_a1", fac.newDigestMethod(DigestMethod.SHA256, null),
                List.of(fac.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null), fac.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null)), null, null);
        // The Signature goes in before Subject, which puts it right after Issuer, where the SAML
        // schema places it inside an Assertion.
        fac.newXMLSignature(fac.newSignedInfo(fac.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
                fac.newSignatureMethod(SignatureMethod.RSA_SHA256, null), List.of(ref)), null)
                .sign(new DOMSignContext(key, assertion, doc.getElementsByTagNameNS(SAML, "Subject").item(0)));
        return doc;
    }

    private static String base64(Document doc) throws Exception {
        StringWriter out = new StringWriter();
        // Serialised after signing; any edit to the signed assertion after that point breaks the
        // digest.
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
        return Base64.getEncoder().encodeToString(out.toString().getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void signedRedirectThenSignedResponseGivesIdentity() throws Exception {
        SAMLHelper helper = helper();
        String url = helper.getRedirectURL("/projects/").url;
        assertTrue(url.startsWith("http://idp.test/sso?SAMLRequest="), url);
        // The signed part is everything before "&Signature="; 11 is the length of "&Signature=".
        String query = url.substring(url.indexOf('?') + 1);
        // the request is signed over SAMLRequest, RelayState then SigAlg, in the URL's own encoding
        Signature sig = Signature.getInstance("SHA256withRSA");
        sig.initVerify(cert);
        // The signature covers the raw, still-encoded query bytes, so decoding before verifying
        // would change them.
        sig.update(query.substring(0, query.indexOf("&Signature=")).getBytes(StandardCharsets.UTF_8));
        assertTrue(sig.verify(Base64.getDecoder().decode(URLDecoder.decode(query.substring(query.indexOf("&Signature=") + 11), StandardCharsets.UTF_8))));
        // SAMLRequest is URL-encoded, then Base64, then raw DEFLATE with no zlib header, hence
        // Inflater(true).
        String samlRequest = URLDecoder.decode(query.split("&")[0].substring("SAMLRequest=".length()), StandardCharsets.UTF_8);
        String authnRequest = new String(new InflaterInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(samlRequest)), new Inflater(true)).readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(authnRequest.contains("AssertionConsumerServiceURL=\"http://dss.test/dip/api/saml-callback\""), authnRequest);

        // The relay state is the path passed to getRedirectURL, and it can be consumed once.
        String relayState = URLDecoder.decode(query.split("&")[1].substring("RelayState=".length()), StandardCharsets.UTF_8);
        assertEquals("/projects/", helper.consumeRelayState(relayState));
        // A second consume of the same relay state throws.
        assertThrows(SAMLException.class, () -> helper.consumeRelayState(relayState));

        UserIdentity identity = helper.getUserIdentity(helper.validateResponse(base64(signedResponse())));
        assertEquals("alice", identity.login);
        assertEquals("alice@example.com", identity.email);
        assertEquals(Set.of("data", "admins"), identity.groupNames);
    }

    @Test
    void tamperedResponseIsRefused() throws Exception {
        SAMLHelper helper = helper();
        Document doc = signedResponse();
        // Changes the first AttributeValue (the uid) after signing, so the digest no longer
        // matches.
        doc.getElementsByTagNameNS(SAML, "AttributeValue").item(0).setTextContent("admin");
        SAMLException e = assertThrows(SAMLException.class, () -> helper.validateResponse(base64(doc)));
        assertTrue(e.getMessage().contains("Invalid SAML signature"), e.getMessage());
    }
}
