/*
 * Drives the service-provider side of SAML login. The constructor builds a SAML client from the
 * IdP metadata and, when request signing is on, from a key pair loaded out of a PKCS#12 keystore.
 * getRedirectURL builds the IdP login URL. That URL carries a freshly generated AuthnRequest, any
 * extra query parameters, an optional RelayState and, when a private key is present, a
 * redirect-binding signature. When the IdP posts back, validateResponse checks the assertion,
 * getUserIdentity maps its attributes onto a UserIdentity, and consumeRelayState turns the
 * returned RelayState back into the stored destination. RelayStates live in one static cache
 * shared by every instance.
 */
package com.daltetra.dip.security.sso;

import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.SSOSettings;
import com.daltetra.dip.security.auth.UserIdentity;
import com.daltetra.dip.security.auth.UserSourceType;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.daltetra.dss.shadelib.org.apache.http.client.utils.URIBuilder;
import com.daltetra.dss.shadelib.org.apache.http.client.utils.URLEncodedUtils;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.io.BaseEncoding;
import com.lastpass.saml.AttributeSet;
import com.lastpass.saml.IdPConfig;
import com.lastpass.saml.SAMLClient;
import com.lastpass.saml.SAMLException;
import com.lastpass.saml.SAMLInit;
import com.lastpass.saml.SAMLUtils;
import com.lastpass.saml.SPConfig;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;

public class SAMLHelper {

    private static final DKULogger logger = DKULogger.getLogger("dku.auth.sso");
    
    private final SSOSettings ssoSettings;
    /**
     * Holds the SP config (entity id, ACS URL, optional certificate and private key) and the IdP
     * config parsed from the metadata. getAuthnRequestRedirectURL reads the private key from it to
     * decide whether to sign.
     */
    private final SAMLClient samlClient;
    
    public static final String RELAYSTATE_PARAM = "RelayState";
    /**
     * Lifetime of an issued RelayState, counted from when getRedirectURL stores it. The same value
     * is quoted in the expiry log and error messages.
     */
    private static final int RELAYSTATE_TTL_MIN = 10;
    
    /**
     * Maps each issued RelayState UUID to the destination it stands for. Because the cache is
     * static, entries are shared across all SAMLHelper instances. An entry disappears 10 minutes
     * after being written, or as soon as it is consumed.
     */
    private static final LoadingCache<String, String> relayStates = CacheBuilder.newBuilder()
            .expireAfterWrite(RELAYSTATE_TTL_MIN, TimeUnit.MINUTES) // keep RelayStates for a short fixed time
            .build(new CacheLoader<String, String>() {
                @Override
                public String load(String index) throws Exception {
                    // Only reached through a loading lookup such as get. consumeRelayState uses
                    // getIfPresent, which never calls this loader.
                    logger.warnV("Failed to retrieve RelayState '%s'. It may have already been used or expired after %d minutes.", index, RELAYSTATE_TTL_MIN);
                    return null;
                }                          
            });

    public SAMLHelper(SSOSettings ssoSettings, PasswordEncryptionService cryptoService) throws SAMLException {
        this.ssoSettings = ssoSettings;
        // Building the client here makes bad metadata or keystore settings fail at construction,
        // before any login is attempted.
        this.samlClient = buildSAMLClient(ssoSettings, cryptoService);
    }
        
    /**
     * Builds the SAML authentication request URL. If RelayState support is enabled,
     * a GUID query parameter 'RelayState' bound to the redirect destination is added.
     * If SAML is not enabled, a URL to the login page is returned instead.
     *
     * @param extraQueryParams additional query parameters to add to the URL
     * @param redirectTo the destination to redirect the user after authentication
     * @return the URL to redirect the user to
     * @throws SAMLException if the authentication request URL cannot be built
     */
    public SSORedirectURL getRedirectURL(MultiValueMap<String, String> extraQueryParams, String redirectTo) throws SAMLException {
        // Falls back to the local login page, carrying only the extra parameters: for example,
        // extras {error=[x]} give "/login/?error=x". No RelayState is issued on this path.
        if (!ssoSettings.enabled || samlClient == null) { // no authn request URL if SAML is not enabled
            UriComponents uriComponents = UriComponentsBuilder.fromUriString("/login/").queryParams(extraQueryParams).build();
            return new SSORedirectURL(uriComponents.toUriString());
        }

        // Stores the destination under a fresh random UUID and sends only the UUID to the IdP; an
        // empty or null redirectTo is stored as "/". The UUID is added to the caller's map, so
        // this call changes that map.
        if (ssoSettings.samlSPParams.enableRelayState) {
            String relayStateUuid = UUID.randomUUID().toString();
            relayStates.put(relayStateUuid, StringUtils.isEmpty(redirectTo) ? "/" : redirectTo);
            logger.infoV("Setup RelayState %s to %s", relayStateUuid, redirectTo);
            extraQueryParams.add(RELAYSTATE_PARAM, relayStateUuid);
        }
        // The extra parameters, now including any RelayState, go into the URL and, when signing,
        // into the signed string as well.
        return new SSORedirectURL(getAuthnRequestRedirectURL(extraQueryParams).toString());
    }

    public SSORedirectURL getRedirectURL(String redirectTo) throws SAMLException {
        // A fresh mutable map, so the RelayState step has somewhere to add its parameter.
        LinkedMultiValueMap<String, String> params = new LinkedMultiValueMap<>();
        return getRedirectURL(params, redirectTo);
    }

    /**
     * Invalidates RelayState and returns the corresponding redirect destination
     *
     * @param relayStateUuid RelayState to consume
     * @return redirect destination
     * @throws Exception if the RelayState is missing, expired or already used
     */
    public String consumeRelayState(String relayStateUuid) throws Exception {
        // With RelayState support off, no state was ever issued, so every caller is sent to the
        // root.
        if (!ssoSettings.samlSPParams.enableRelayState) {
            return "/";
        }

        // Reaching here with no value means RelayState is enabled but none came back with the
        // response.
        if (StringUtils.isEmpty(relayStateUuid)) {
            throw new SAMLException("RelayState is missing from the request. This likely means the SAML IdP does not support RelayState. " +
                    "Consider disabling RelayState support in the SAML configuration.");
        }

        // get then invalidate
        String redirectTo = relayStates.getIfPresent(relayStateUuid);
        // Invalidating right after reading makes each RelayState single-use. A replay of the same
        // value finds nothing and fails below.
        relayStates.invalidate(relayStateUuid);

        if (redirectTo == null) { // the request has expired or been invalidated
            throw new SAMLException(String.format("RelayState '%s' is invalid: it may have expired after %d minutes or has already been used.", relayStateUuid, RELAYSTATE_TTL_MIN));
        }
        logger.infoV("Redirecting user with RelayState to %s", redirectTo);
        return redirectTo;
    }

    public SAMLClient getClient() {
        return samlClient;
    }

    public AttributeSet validateResponse(String authnResponse) throws SAMLException {
        // Only the fact that an assertion is being validated is logged, never its content.
        logger.info("Validating SAML assertion");
        // The SAML client performs the checks on the IdP response; the returned attribute set is
        // what getUserIdentity consumes.
        return samlClient.validateResponse(authnResponse);
    }

    public UserIdentity getUserIdentity(AttributeSet aset) {
        // The identity is built from the NameID with source type LOCAL_NO_AUTH, the only type
        // SSOUserSupplier accepts.
        UserIdentity userIdentity = new UserIdentity(UserSourceType.LOCAL_NO_AUTH, aset.getNameId());

        // reuse nameId if the login attribute is unavailable
        if (StringUtils.isNotBlank(ssoSettings.samlLoginAttribute)) {
            // Only the first value of a multi-valued attribute is used. For example, uid=[alice,
            // a.smith] gives login alice, while an absent attribute keeps the NameID.
            userIdentity.login = aset.getAttributes()
                    .getOrDefault(ssoSettings.samlLoginAttribute, Collections.singletonList(aset.getNameId()))
                    .get(0);
        }
        // displayName, email and groups are optional attributes
        if (StringUtils.isNotBlank(ssoSettings.samlSPParams.displayNameAttribute)) {
            // A missing attribute yields a singleton list holding null, so the field ends up null
            // instead of throwing.
            userIdentity.displayName = aset.getAttributes()
                    .getOrDefault(ssoSettings.samlSPParams.displayNameAttribute, Collections.singletonList(null))
                    .get(0);
        }
        if (StringUtils.isNotBlank(ssoSettings.samlSPParams.emailAttribute)) {
            userIdentity.email = aset.getAttributes().getOrDefault(ssoSettings.samlSPParams.emailAttribute, Collections.singletonList(null)).get(0);
        }
        if (ssoSettings.samlSPParams.enableGroups && StringUtils.isNotBlank(ssoSettings.samlSPParams.groupsAttribute)) {
            // All values of the groups attribute become a set, which drops duplicates, and a
            // missing attribute gives an empty set. With groups disabled, the field keeps whatever
            // the constructor set.
            userIdentity.groupNames = new HashSet<>(aset.getAttributes().getOrDefault(ssoSettings.samlSPParams.groupsAttribute, new ArrayList<>()));
        }
        return userIdentity;
    }

    private SAMLClient buildSAMLClient(SSOSettings ssoSettings, PasswordEncryptionService cryptoService) throws SAMLException {
        // Initialises the SAML library before any config object is built with it.
        SAMLInit.initialize();

        if (StringUtils.isEmpty(ssoSettings.samlIDPMetadata)) {
            throw new SAMLException("Missing SAML IdP metadata");
        }
        // The metadata comes from the settings string rather than a file; it supplies the IdP
        // login URL used when building redirects.
        IdPConfig idpConfig = new IdPConfig(IOUtils.toInputStream(ssoSettings.samlIDPMetadata, StandardCharsets.UTF_8));

        // Checked only after the IdP config is built, so missing metadata is reported ahead of
        // missing SP parameters.
        SSOSettings.SAMLSPParams spParams = ssoSettings.samlSPParams;
        if (spParams == null) {
            throw new SAMLException("Missing SAML SP parameters");
        }

        SPConfig spConfig = new SPConfig();
        spConfig.setEntityId(spParams.entityId);
        spConfig.setAcs(spParams.acsURL);

        try {
            if (spParams.signRequests) {
                String ksFilename = spParams.keystoreFile;
                if (StringUtils.isEmpty(ksFilename)) {
                    throw new SAMLException("Cannot sign SAML requests without a keystore");
                }
                // A keystore password that cannot be obtained is treated as an empty one.
                char[] ksPassword = spParams.decryptKeystorePassword(cryptoService).orElse("").toCharArray();
                String ksAlias = spParams.keyAlias;

                logger.info("Opening PKCS#12 keystore: " + ksFilename);
                KeyStore keyStore = KeyStore.getInstance("pkcs12");
                try (InputStream ksData = new FileInputStream(ksFilename)) {
                    keyStore.load(ksData, ksPassword);
                }

                // With no alias configured, the keystore must hold exactly one entry, which is
                // then used. Zero entries, or two or more, fail here.
                if (StringUtils.isEmpty(ksAlias)) {
                    if (keyStore.size() == 0) {
                        throw new SAMLException("Keystore is empty: " + ksFilename);
                    }
                    if (keyStore.size() > 1) {
                        throw new SAMLException("Key alias not provided and keystore contains multiple keys: " + ksFilename);
                    }
                    ksAlias = keyStore.aliases().nextElement();
                }
                // Applies to both configured and auto-picked aliases. A configured alias that is
                // absent, or that names a non-private-key entry, fails here rather than at signing
                // time.
                if (!keyStore.containsAlias(ksAlias)) {
                    throw new SAMLException("Entry " + ksAlias + " not found in keystore: " + ksFilename);
                }
                if (!keyStore.entryInstanceOf(ksAlias, KeyStore.PrivateKeyEntry.class)) {
                    throw new SAMLException("Keystore entry is not a private key: " + ksAlias);
                }

                // Certificate and key are read under the same alias, and the key is recovered with
                // the keystore password, so both must share that password.
                spConfig.setCertificate((X509Certificate) keyStore.getCertificate(ksAlias));
                spConfig.setPrivateKey((PrivateKey) keyStore.getKey(ksAlias, ksPassword));
                String keyAlg = spConfig.getPrivateKey().getAlgorithm();
                // Only RSA and DSA keys are accepted, matching the key types the signature switch
                // in getAuthnRequestRedirectURL handles; an EC key, for example, stops here.
                if (!(keyAlg.equals("RSA") || keyAlg.equals("DSA"))) {
                    throw new SAMLException("Unsupported key type, must be RSA or DSA: " + keyAlg);
                }
                logger.info("Loaded SAML private key, alias=" + ksAlias + " type=" + keyAlg);
            }

            return new SAMLClient(spConfig, idpConfig);

        } catch (UnrecoverableKeyException | NoSuchAlgorithmException e) {
            throw new SAMLException("Unable to recover key behind alias: " + spParams.keyAlias, e);
        } catch (CertificateException e) {
            throw new SAMLException("Couldn't upload certificate into Keystore for SAML", e);
        } catch (KeyStoreException e) {
            throw new SAMLException("Failed to access keystore for SAML", e);
        } catch (IOException e) {
            throw new SAMLException("Unable to load SAML client", e);
        }
    }

    private void addExtraParams(URIBuilder uriBuilder, MultiValueMap<String, String> extraQueryParams) {
        // A null map adds nothing. Otherwise each key adds one parameter per value, in the map's
        // iteration order.
        if (extraQueryParams == null) return;
        extraQueryParams.forEach((key, values) -> {
            values.forEach(value -> uriBuilder.addParameter(key, value));
        });
    }

    /**
     * Builds the redirect-binding login URL: SAMLRequest first, then the extra parameters, then
     * SigAlg and Signature, but only when the SP holds a private key.
     */
    private URI getAuthnRequestRedirectURL(MultiValueMap<String, String> extraQueryParams) throws SAMLException {
        try {
            String requestId = SAMLUtils.generateRequestId();
            // A new request id on each call, so every URL carries a distinct AuthnRequest.
            String authRequest = samlClient.generateAuthnRequest(requestId);
            URIBuilder uriBuilder = new URIBuilder(samlClient.getIdPConfig().getLoginUrl())
                    .setCharset(StandardCharsets.UTF_8)
                    .addParameter("SAMLRequest", authRequest);
            addExtraParams(uriBuilder, extraQueryParams);
            PrivateKey privKey = samlClient.getSPConfig().getPrivateKey();
            if (privKey != null) {
                // Joins the configured hash with the key type; for example, SHA256 and an RSA key
                // give SHA256withRSA. The switch maps that name to the SigAlg identifier sent to
                // the IdP, and any other pair, such as SHA512withRSA, is rejected.
                String signatureAlgorithm = ssoSettings.samlSPParams.hashingAlgorithm + "with" + privKey.getAlgorithm();
                String sigAlg;
                switch (signatureAlgorithm) {
                    case "SHA256withRSA":
                        sigAlg = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256";
                        break;
                    case "SHA1withRSA":
                        sigAlg = "http://www.w3.org/2000/09/xmldsig#rsa-sha1";
                        break;
                    case "SHA256withDSA":
                        sigAlg = "http://www.w3.org/2009/xmldsig11#dsa-sha256";
                        break;
                    case "SHA1withDSA":
                        sigAlg = "http://www.w3.org/2000/09/xmldsig#dsa-sha1";
                        break;
                    default:
                        throw new SAMLException("Unsupported hashing algorithm or key type, must be SHA1 or SHA256 and RSA or DSA: " + signatureAlgorithm);
                }
                logger.infoV("Signing client request with " + signatureAlgorithm);
                Signature signature = Signature.getInstance(signatureAlgorithm);
                // The signed string is built from the same parameters in the same order as the
                // URL: SAMLRequest, the extras, then SigAlg. That way it matches the query
                // actually sent; Signature itself is not part of it.
                URIBuilder queryBuilder = new URIBuilder()
                        .setCharset(StandardCharsets.UTF_8)
                        .addParameter("SAMLRequest", authRequest);
                addExtraParams(queryBuilder, extraQueryParams);
                queryBuilder.addParameter("SigAlg", sigAlg);
                // Produces a form-encoded query such as SAMLRequest=...&RelayState=...&SigAlg=...,
                // whose UTF-8 bytes are what gets signed.
                String toSign = URLEncodedUtils.format(queryBuilder.getQueryParams(), "UTF-8");
                signature.initSign(privKey);
                signature.update(toSign.getBytes(StandardCharsets.UTF_8));
                // SigAlg and Signature are appended after the parameters that were signed, keeping
                // the URL order identical to the signed string plus a trailing Signature.
                uriBuilder.addParameter("SigAlg", sigAlg);
                // The raw signature bytes are sent in standard Base64.
                uriBuilder.addParameter("Signature", BaseEncoding.base64().encode(signature.sign()));
            }
            return uriBuilder.build();
        } catch (URISyntaxException e) {
            throw new SAMLException("Couldn't build SAML login URI: " + samlClient.getIdPConfig().getLoginUrl(), e);
        } catch (NoSuchAlgorithmException e) {
            throw new SAMLException("Couldn't build SAML signature", e);
        } catch (InvalidKeyException e) {
            throw new SAMLException("Couldn't initialize SAML signature", e);
        } catch (SignatureException e) {
            throw new SAMLException("Couldn't sign SAML request", e);
        }
    }
}
