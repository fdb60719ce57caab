/*
 * Builds an in-memory JKS trust store from PEM text. createCertificatesFromPEM reads the text line
 * by line, joins the Base64 lines of each block and decodes the block into an X.509 certificate
 * when an END CERTIFICATE line arrives. createTrustStoreFromPEM then keeps only the first parsed
 * certificate, under a fixed alias.
 */
package com.daltetra.common.rpc;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.binary.Base64;

public class PEMUtils {

    public static KeyStore createTrustStoreFromPEM(String certificatePem) throws Exception {
        List<X509Certificate> certs = createCertificatesFromPEM(certificatePem);
        // Reached when the text starts with a BEGIN line but has no END CERTIFICATE line, so no
        // block is ever decoded.
        if (certs.size() == 0) {
            throw new IllegalArgumentException("No certificate found in PEM");
        }
        // the keystore holds the first certificate of the PEM
        KeyStore keystore = KeyStore.getInstance("JKS");
        // initialize an empty keystore, no password needed
        keystore.load(null);

        // the alias under which we are going to keep certificate in the keystore
        String alias = "dss";
        keystore.setCertificateEntry(alias, certs.get(0));

        return keystore;
    }

    private static List<X509Certificate> createCertificatesFromPEM(String certificatePem) throws Exception {
        List<X509Certificate> ret = new ArrayList<>();

        try (BufferedReader r = new BufferedReader(new StringReader(certificatePem))) {
            String line = r.readLine();
            // Check bad format.
            if (line == null || !line.contains("BEGIN CERTIFICATE")) {
                throw new IllegalArgumentException("Bad PEM");
            }

            String currentCert = "";

            while (line != null) {
                if (line.contains("END CERTIFICATE")) {
                    byte[] bytes = Base64.decodeBase64(currentCert);

                    CertificateFactory factory = CertificateFactory.getInstance("X.509");

                    X509Certificate x509Cert = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(bytes));
                    ret.add(x509Cert);
                    // Reset so that the next certificate's lines are not appended to the one just
                    // decoded.
                    currentCert = "";
                } else if (!line.startsWith("----")) {
                    currentCert += line;
                }
                line = r.readLine();
            }
        }
        return ret;
    }

}
