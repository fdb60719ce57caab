/*
 * Runs the two halves of an OpenID Connect authorization-code sign-in against a configured
 * identity provider. getRedirectURL builds the authorization URL with a random state that also
 * serves as the nonce and, when PKCE is on, returns the code verifier that the caller must keep.
 * getUserIdentity later takes the returned code, that state and that verifier, exchanges them at
 * the token endpoint, checks the ID token's signature and claims, and maps the claims onto a
 * UserIdentity. The key source used for signature checks is cached in instance fields and rebuilt
 * only when the key URL or the proxy choice changes. Several behaviours are switched by
 * application properties read on each call.
 */
package com.daltetra.dip.security.sso;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.SSOSettings;
import com.daltetra.dip.security.auth.UserIdentity;
import com.daltetra.dip.security.auth.UserSourceType;
import com.daltetra.dip.security.jwt.BadTokenException;
import com.daltetra.dip.security.jwt.JWTClaimsSetVerifierFactory;
import com.daltetra.dip.security.jwt.JWTError;
import com.daltetra.dip.security.jwt.JwtVerificationService;
import com.daltetra.dip.security.jwt.OpenIDClaimsSetVerifierFactory;
import com.daltetra.dip.security.jwt.ProxyResourceRetriever;
import com.daltetra.dip.security.jwt.RemoteJWKException;
import com.daltetra.dip.util.ProxyUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.Pair;
import com.daltetra.dss.shadelib.com.nimbusds.jose.JOSEException;
import com.daltetra.dss.shadelib.com.nimbusds.jose.jwk.source.JWKSource;
import com.daltetra.dss.shadelib.com.nimbusds.jose.jwk.source.JWKSourceBuilder;
import com.daltetra.dss.shadelib.com.nimbusds.jose.proc.BadJOSEException;
import com.daltetra.dss.shadelib.com.nimbusds.jose.proc.SecurityContext;
import com.daltetra.dss.shadelib.com.nimbusds.jose.util.ResourceRetriever;
import com.daltetra.dss.shadelib.com.nimbusds.jwt.JWT;
import com.daltetra.dss.shadelib.com.nimbusds.jwt.JWTClaimsSet;
import com.daltetra.dss.shadelib.com.nimbusds.jwt.proc.ConfigurableJWTProcessor;
import com.daltetra.dss.shadelib.com.nimbusds.jwt.proc.DefaultJWTProcessor;
import com.daltetra.dss.shadelib.com.nimbusds.oauth2.sdk.AuthorizationCode;
import com.daltetra.dss.shadelib.com.nimbusds.oauth2.sdk.AuthorizationCodeGrant;
import com.daltetra.dss.shadelib.com.nimbusds.oauth2.sdk.ResponseType;
import com.daltetra.dss.shadelib.com.nimbusds.oauth2.sdk.Scope;
import com.daltetra.dss.shadelib.com.nimbusds.oauth2.sdk.TokenErrorResponse;
import com.daltetra.dss.shadelib.com.nimbusds.oauth2.sdk.TokenRequest;
import com.daltetra.dss.shadelib.com.nimbusds.oauth2.sdk.auth.ClientAuthentication;
import com.daltetra.dss.shadelib.com.nimbusds.oauth2.sdk.auth.ClientSecretBasic;
import com.daltetra.dss.shadelib.com.nimbusds.oauth2.sdk.auth.ClientSecretPost;
import com.daltetra.dss.shadelib.com.nimbusds.oauth2.sdk.auth.Secret;
import com.daltetra.dss.shadelib.com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.daltetra.dss.shadelib.com.nimbusds.oauth2.sdk.http.HTTPResponse;
import com.daltetra.dss.shadelib.com.nimbusds.oauth2.sdk.id.ClientID;
import com.daltetra.dss.shadelib.com.nimbusds.oauth2.sdk.id.State;
import com.daltetra.dss.shadelib.com.nimbusds.oauth2.sdk.pkce.CodeChallengeMethod;
import com.daltetra.dss.shadelib.com.nimbusds.oauth2.sdk.pkce.CodeVerifier;
import com.daltetra.dss.shadelib.com.nimbusds.openid.connect.sdk.AuthenticationRequest;
import com.daltetra.dss.shadelib.com.nimbusds.openid.connect.sdk.Nonce;
import com.daltetra.dss.shadelib.com.nimbusds.openid.connect.sdk.OIDCTokenResponse;
import com.daltetra.dss.shadelib.com.nimbusds.openid.connect.sdk.Prompt;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.ParseException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.CheckForNull;

import org.apache.commons.lang.StringUtils;

/**
 * Instances hold the key-source cache, so reusing one instance across logins reuses the built key
 * source.
 */
public class OpenIDHelper {

    private static final DKULogger logger = DKULogger.getLogger("dku.auth.sso");

    /**
     * A login identifier claim equal to EMAIL_CLAIM triggers the strict unverified-email
     * rejection. EMAIL_VERIFIED_CLAIM is always read by this fixed name, not through the
     * configurable email claim key.
     */
    private static final String EMAIL_CLAIM = "email";
    private static final String EMAIL_VERIFIED_CLAIM = "email_verified";

    /**
     * Read as a string with default "true" and parsed by Boolean.parseBoolean, so any value other
     * than a case-insensitive "true" turns off the unverified-email rejection.
     */
    public static final String SSO_OPENID_EMAIL_VERIFIED_ENABLED = "dku.sso.openid.emailVerifiedCheckEnabled";

    /**
     * These settings control fetching the key set; getJWKSource falls back to 500, 500 and 50 *
     * 1024 = 51200 and passes them to ProxyResourceRetriever unchanged.
     */
    public static final String JWK_URL_PROPERTY_HTTP_CONNECT_TIMEOUT = "dku.openid.jwkurl.defaultHttpConnectTimeout";
    public static final String JWK_URL_PROPERTY_HTTP_READ_TIMEOUT = "dku.openid.jwkurl.defaultHttpReadTimeout";
    public static final String JWK_URL_PROPERTY_HTTP_SIZE_LIMIT = "dku.openid.jwkurl.defaultHttpSizeLimit";

    /**
     * Off by default; when on, getUserIdentity copies the tokens into the identity's secrets under
     * the three refs below.
     */
    public static final String DKU_IAM_OIDC_STORE_TOKENS = "dku.iam.oidc.storetokens";
    public static final boolean DEFAULT_DKU_IAM_OIDC_STORE_TOKENS_ENABLED = false;

    /**
     * These are the secret refs under which tokens are stored; isOIDCSecret matches exactly these
     * three.
     */
    public static final String SECRET_REF_DKU_OIDC_ACCESS_TOKEN = "dku.oidc.access_token";
    public static final String SECRET_REF_DKU_OIDC_REFRESH_TOKEN = "dku.oidc.refresh_token";
    public static final String SECRET_REF_DKU_OIDC_ID_TOKEN = "dku.oidc.id_token";

    private final SSOSettings ssoSettings;
    private final JwtVerificationService jwtVerificationService;
    private final PasswordEncryptionService passwordEncryptionService;
    /**
     * Proxy settings with their encrypted fields decrypted once at construction, used both for the
     * token request and for key-set retrieval.
     */
    private final ProxySettings proxySettingsDecrypted;
    /**
     * These three fields form one cache entry: the key source built from jwksUri through
     * resourceRetriever. They start null and are only ever set together in getJWKSource.
     */
    private JWKSource<SecurityContext> jwkSource;
    private ResourceRetriever resourceRetriever;
    private URL jwksUri;

    public OpenIDHelper(SSOSettings ssoSettings,
                        JwtVerificationService jwtVerificationService,
                        PasswordEncryptionService passwordEncryptionService,
                        ProxySettings proxySettings) {
        this.ssoSettings = ssoSettings;
        this.jwtVerificationService = jwtVerificationService;
        this.passwordEncryptionService = passwordEncryptionService;

        // Decryption runs on the deepCopy result rather than on the passed settings; with no
        // encryption service the fields stay as stored.
        var ps = proxySettings.deepCopy();
        if (passwordEncryptionService != null)
            ps.decryptFields(passwordEncryptionService);
        this.proxySettingsDecrypted = ps;

    }

    /* Step1: create an OpenID Request for DKU redirectUrl to the IDP*/
    public Pair<SSORedirectURL, String> getRedirectURL(String oidcClientURL) throws URISyntaxException {
        // Ensures the openid scope token is present, as OpenID Connect requires. For example,
        // "email profile" becomes "openid email profile", and an empty scope becomes "openid ",
        // which splits to just ["openid"] because split drops trailing empty strings.
        String scope = ssoSettings.openIDParams.scope;
        if (!Arrays.asList(scope.split(" ")).contains("openid")) {
            scope = "openid " + scope;
        }

        // The random state is also used as the nonce, so getUserIdentity must receive this same
        // value for the nonce check in verifyIDToken to pass.
        String state = UUID.randomUUID().toString();
        // A verifier is created on every call, but it is only sent as an S256 challenge and
        // returned when PKCE is enabled.
        CodeVerifier codeVerifier = new CodeVerifier();

        // This redirect URI must match the one rebuilt in getUserIdentity exactly, since the token
        // endpoint compares them; both append "/login/openid-redirect-uri/" to oidcClientURL.
        AuthenticationRequest.Builder requestBuilder = new AuthenticationRequest.Builder(
                new ResponseType("code"),
                new Scope(scope.split(" ")),
                new ClientID(ssoSettings.openIDParams.clientId),
                new URI(oidcClientURL + "/login/openid-redirect-uri/"))
                .endpointURI(new URI(ssoSettings.openIDParams.authorizationEndpoint))
                .state(new State(state))
                .nonce(new Nonce(state));

        // A null prompt is treated as empty and skipped. Otherwise values are split on single
        // spaces and blanks are dropped, so "login  consent" yields ["login", "consent"].
        String prompt = Optional.ofNullable(ssoSettings.openIDParams.prompt).orElse("");
        if (StringUtils.isNotBlank(prompt)) {
            String[] promptList = Arrays.stream(prompt.split(" "))
                    .map(String::trim)
                    .filter(StringUtils::isNotBlank)
                    .toArray(String[]::new);
            requestBuilder.prompt(new Prompt(promptList));
        }

        // With PKCE the second element of the pair is the verifier value, which must be passed
        // back to getUserIdentity. Without PKCE it is null, which getUserIdentity reads as a plain
        // code grant.
        if (ssoSettings.openIDParams.usePKCE){
            requestBuilder = requestBuilder.codeChallenge(codeVerifier, CodeChallengeMethod.S256);
            return new Pair<>(new SSORedirectURL(requestBuilder.build().toURI().toString(), state), codeVerifier.getValue());
        }

        return new Pair<>(new SSORedirectURL(requestBuilder.build().toURI().toString(), state), null);
    }

    /* Step 2: Get the user ID Token and user identity attached to the token. */
    public UserIdentity getUserIdentity(String code, String state, String oidcClientURL, String codeVerifier) throws URISyntaxException, CodedException, MalformedURLException, ParseException {
        SSOSettings.OpenIDParams openIDParams = ssoSettings.openIDParams;

        AuthorizationCodeGrant authorizationCodeGrant;

        // A non-null verifier adds the PKCE code_verifier to the grant, and the redirect URI
        // repeats the one sent from getRedirectURL.
        if (codeVerifier != null) {
            authorizationCodeGrant = new AuthorizationCodeGrant(
                    new AuthorizationCode(code),
                    new URI(oidcClientURL + "/login/openid-redirect-uri/"),
                    new CodeVerifier(codeVerifier));
        } else {
            authorizationCodeGrant = new AuthorizationCodeGrant(
                    new AuthorizationCode(code),
                    new URI(oidcClientURL + "/login/openid-redirect-uri/"));
        }

        ClientAuthentication tokenEndpointAuth;
        // CLIENT_SECRET_POST sends the client credentials in the request body; every other method
        // value falls back to HTTP Basic.
        switch (openIDParams.tokenEndpointAuthMethod) {
            case CLIENT_SECRET_POST: {
                tokenEndpointAuth = new ClientSecretPost(
                        new ClientID(openIDParams.clientId),
                        new Secret(openIDParams.getClientSecretDecrypted(passwordEncryptionService)));
                break;
            }
            default: {
                tokenEndpointAuth = new ClientSecretBasic(
                        new ClientID(openIDParams.clientId),
                        new Secret(openIDParams.getClientSecretDecrypted(passwordEncryptionService)));
                break;
            }
        }

        OIDCTokenResponse oidcTokenResponse;
        // Send the code to the token endpoint and get tokens (access token, refresh token and id token) from the IDP server
        try {
            TokenRequest tokenRequest = new TokenRequest(URI.create(openIDParams.tokenEndpoint),
                    tokenEndpointAuth,
                    authorizationCodeGrant);


            String dbgMsg = "Send token request to IDP token endpoint %s, with auth method %s and useGlobalProxy=%s";
            Object[] dbgArgs = new Object[]{openIDParams.tokenEndpoint, openIDParams.tokenEndpointAuthMethod, openIDParams.useGlobalProxy};
            logger.debugV(dbgMsg, dbgArgs);

            oidcTokenResponse = getTokens(tokenRequest);
        } catch (Exception e) {
            logger.errorV(e, "Couldn't exchange the authorisation code for an ID token.");
            throw new CodedException(OpenIDErrorCode.ERR_OPENID_IDP_EXCHANGE_CODE_FAILURE, "Couldn't exchange the authorization code. Please contact your administrator.", e);
        }

        // Let's now verify that the id token is a valid one issued by the IDP server
        JWKSource<SecurityContext> jwkSource = this.getJWKSource(new URL(openIDParams.jwksUri), openIDParams.useGlobalProxy);

        // The state is passed as the expected nonce, matching step one. A malformed key URL fails
        // just above with MalformedURLException, which is not wrapped in a coded error.
        try {
            verifyIDToken(oidcTokenResponse.getOIDCTokens().getIDToken(), openIDParams, jwkSource, state);
        } catch (UnauthorizedException e) {
            logger.errorV(e, "Received an invalid ID Token");
            throw new CodedException(OpenIDErrorCode.ERR_OPENID_IDP_INVALID_ID_TOKEN, "Invalid ID Token. Please contact your administrator.", e);
        }

        // The ID Token is valid, now let's get the user claims from the IDP server.
        JWTClaimsSet jwtClaimsSet = oidcTokenResponse.getOIDCTokens().getIDToken().getJWTClaimsSet();

        // Claims are read from the already verified ID token. The level check avoids building the
        // pretty JSON of every claim when info logging is off.
        if (logger.isInfoEnabled())
            logger.info("ID Token validated successfully. The user claims are : \n" + JSON.prettyLog(jwtClaimsSet.toJSONObject()));

        // The login comes from the configured identifier claim, falling back to sub; the source
        // type passed is LOCAL_NO_AUTH.
        UserIdentity userIdentity = new UserIdentity(
                UserSourceType.LOCAL_NO_AUTH,
                getLogin(jwtClaimsSet, openIDParams));

        // This may throw ERR_OPENID_UNVERIFIED_EMAIL or leave email null (see getEmailClaim). A
        // claim present with the wrong type raises ParseException from the claims set, which
        // propagates to the caller.
        userIdentity.email = getEmailClaim(jwtClaimsSet, openIDParams);
        userIdentity.displayName = jwtClaimsSet.getStringClaim(openIDParams.claimKeyDisplayName);
        // With groups enabled, a missing group claim gives an empty set rather than null; with
        // groups disabled, groupNames is left as constructed.
        if (openIDParams.enableGroups)
            userIdentity.groupNames = Optional.ofNullable(jwtClaimsSet.getStringArrayClaim(openIDParams.claimKeyGroups))
                    .map(Arrays::asList)
                    .map(HashSet::new)
                    .orElse(new HashSet<>());

        /* When enabled, store the tokens (access_token, id_token, refresh_token) in the userIdentity secrets of the User. */
        boolean storeTokens = DKUApp.getProperty(DKU_IAM_OIDC_STORE_TOKENS, DEFAULT_DKU_IAM_OIDC_STORE_TOKENS_ENABLED);

        // Access and refresh tokens are stored only when present in the response, while the ID
        // token string is always stored once the feature is on.
        if (storeTokens){
            if (oidcTokenResponse.getTokens() != null){
                if (oidcTokenResponse.getTokens().getAccessToken() != null)
                    userIdentity.secrets.put(SECRET_REF_DKU_OIDC_ACCESS_TOKEN, oidcTokenResponse.getTokens().getAccessToken().getValue()); //access token
                if (oidcTokenResponse.getTokens().getRefreshToken() != null)
                    userIdentity.secrets.put(SECRET_REF_DKU_OIDC_REFRESH_TOKEN, oidcTokenResponse.getTokens().getRefreshToken().getValue()); //refresh token
            }
            userIdentity.secrets.put(SECRET_REF_DKU_OIDC_ID_TOKEN, oidcTokenResponse.getOIDCTokens().getIDTokenString()); //id token
        }

        return userIdentity;
    }

    private static String getLogin(JWTClaimsSet jwtClaimsSet, SSOSettings.OpenIDParams openIDParams) throws ParseException {
        // For example, identifier claim "preferred_username" with value "ABC" and
        // lowercaseIdentifier on gives "abc". An absent, empty or whitespace-only claim falls back
        // to the sub claim.
        String openidLogin = jwtClaimsSet.getStringClaim(openIDParams.claimKeyIdentifier);

        if (StringUtils.isBlank(openidLogin)) {
            logger.warn("The claim '" + openIDParams.claimKeyIdentifier + "' is blank, using 'sub' instead.");
            openidLogin = jwtClaimsSet.getSubject();
        }
        if (openIDParams.lowercaseIdentifier) {
            return openidLogin.toLowerCase();
        } else {
            return openidLogin;
        }
    }

    /**
     * Get and verify the user mail. If the claimKeyIdentifier is email, we need to make sure that the email is verified.
     * @param jwtClaimsSet the jwt claims set
     * @param openIDParams the sso settings
     * @return the email
     * @throws ParseException when unable to parse
     * @throws CodedException when the email is not verified from the IDP and the SSO is using the claimKeyIdentifier:email
     */
    @CheckForNull
    private static String getEmailClaim(JWTClaimsSet jwtClaimsSet, SSOSettings.OpenIDParams openIDParams) throws ParseException, CodedException {
        String email = jwtClaimsSet.getStringClaim(openIDParams.claimKeyEmail);
        // A missing email_verified claim counts as verified, so only an explicit false from the
        // provider reaches the checks below.
        boolean isEmailVerified = Optional.ofNullable(jwtClaimsSet.getBooleanClaim(EMAIL_VERIFIED_CLAIM)).orElse(true);
        final boolean emailMustBeVerified = Boolean.parseBoolean(DKUApp.getProperty(SSO_OPENID_EMAIL_VERIFIED_ENABLED, "true"));
        if (!isEmailVerified) {
            // The email must be verified, if the feature is not disabled by a flag and the IDP is explicitly marking the email as unverified
            if (emailMustBeVerified) {
              logger.info("The email '" + email + "' is marked as unverified by the IDP and should not be trusted");
              // Rejection only happens when the email is also the login identifier; otherwise the
              // login proceeds and the identity just gets no email.
              if (EMAIL_CLAIM.equals(openIDParams.claimKeyIdentifier)) {
                throw new CodedException(
                    OpenIDErrorCode.ERR_OPENID_UNVERIFIED_EMAIL,
                    "Invalid ID Token. Your email is marked as unverified from the IDP. " +
                    "Verify your email or please contact your administrator."
                );
              }
              return null;
            } else {
              // With the check turned off by the property, the unverified email is still returned,
              // only with a warning.
              logger.warn(
                  "The email '" + email + "' is marked as unverified by the IDP and should not be trusted according to the specification. " +
                  "Although the dip property " + SSO_OPENID_EMAIL_VERIFIED_ENABLED + " is currently disabling this verification and exposing your DSS instance. " +
                  "Please consider removing this property if not needed."
              );
            }
        }
        return email;
    }

    /**
     * This is the same flag getRedirectURL uses to decide whether to send a code challenge and
     * return a verifier.
     */
    public boolean isPKCEEnabled() {
        return ssoSettings.openIDParams.usePKCE;
    }

    private OIDCTokenResponse getTokens(TokenRequest tokenRequest) throws IOException, com.daltetra.dss.shadelib.com.nimbusds.oauth2.sdk.ParseException, DKUSecurityException {
        HTTPRequest httpRequest = tokenRequest.toHTTPRequest();

        // The decrypted proxy copy is applied only when the OpenID settings ask for the global
        // proxy.
        if (ssoSettings.openIDParams.useGlobalProxy) {
            ProxyUtils.applyProxySettings(this.proxySettingsDecrypted, httpRequest);
        }

        HTTPResponse httpResponse = httpRequest.send();
        // A failed HTTP status is only logged here with the raw body. Parsing still continues so
        // that the provider's error response can become an exception below.
        if (logger.isInfoEnabled() && !httpResponse.indicatesSuccess())
            logger.infoV("Authorization code grant flow failed to exchange the authorization code. Status %s: HTTP response content: %s", httpResponse.getStatusCode(), httpResponse.getContent());

        OIDCTokenResponse response = OIDCTokenResponse.parse(httpResponse);

        if (logger.isTraceEnabled())
            try {
                // Only the field names are logged, the token values are secrets
                logger.trace("Got tokens: " + response.toJSONObject().keySet());
            }catch (Exception e) {
                logger.error("Couldn't print token response", e);
            }

        // An error response becomes a DKUSecurityException carrying the provider's error JSON,
        // which getUserIdentity wraps as an exchange-code failure.
        if (!response.indicatesSuccess()) {
            // We got an error response...
            TokenErrorResponse errorResponse = response.toErrorResponse();
            throw new DKUSecurityException("Failed to acquire a successful OAuth2 token response: " + errorResponse.toJSONObject().toJSONString());
        }

        return response.toSuccessResponse();
    }

    private void verifyIDToken(JWT idToken, SSOSettings.OpenIDParams openIDParams, JWKSource<SecurityContext> keySource, String nonce) throws UnauthorizedException {
        try {
            ConfigurableJWTProcessor<SecurityContext> jwtProcessor = new DefaultJWTProcessor<>();

            // Signing keys are picked from the key source by the token's key id or algorithm.
            jwtProcessor.setJWSKeySelector(jwtVerificationService.selectKeysFromKidOrAlg(keySource));

            // All six checks must pass: expiry, issued-at, not-before, issuer against the
            // configured issuer, audience against the client id, and nonce against the state from
            // step one.
            jwtProcessor.setJWTClaimsSetVerifier(JWTClaimsSetVerifierFactory.createJwtClaimsSetVerifierMulti()
                    .add(JWTClaimsSetVerifierFactory.createExpVerifier())
                    .add(JWTClaimsSetVerifierFactory.createIssueAtTimeVerifier())
                    .add(JWTClaimsSetVerifierFactory.createNotBeforeTimeVerifier())
                    .add(JWTClaimsSetVerifierFactory.createIssuerVerifier(openIDParams.issuer))
                    .add(JWTClaimsSetVerifierFactory.createAudienceVerifier(openIDParams.clientId))
                    .add(OpenIDClaimsSetVerifierFactory.createNonceVerifier(nonce))
            );

            // Verifies the signature and the claims, with no security context passed.
            jwtProcessor.process(idToken, null);

        } catch (BadTokenException e) {
            throw new UnauthorizedException(e.getMessage(), e.getCode().getCode(), e);
        } catch (RemoteJWKException e) {
            throw new UnauthorizedException(e.getMessage(), e.getCode().getCode(), e);
        } catch (BadJOSEException e) {
            throw new UnauthorizedException(e.getMessage(), JWTError.ERR_JWT_INVALID_SIGNATURE.name(), e);
        } catch (JOSEException e) {
            throw new UnauthorizedException(e.getMessage(), "UNKNOWN", e);
        }
    }

    private JWKSource<SecurityContext> getJWKSource(URL jwksUri, boolean useProxy) {
        // The key source is rebuilt on first use, when the key URL string changes, or when the
        // proxy choice differs from the cached retriever's. The null check runs first, so the cast
        // and jwksUri are only read after all three fields were set together.
        if (jwkSource == null || !this.jwksUri.toString().equals(jwksUri.toString()) ||
                ((ProxyResourceRetriever) this.resourceRetriever).isUsingProxy() != useProxy) {

            // Timeouts and the size limit are read from properties only at rebuild time, so
            // property changes take effect on the next rebuild.
            ResourceRetriever resourceRetriever = new ProxyResourceRetriever(
                    DKUApp.getProperty(JWK_URL_PROPERTY_HTTP_CONNECT_TIMEOUT, 500),
                    DKUApp.getProperty(JWK_URL_PROPERTY_HTTP_READ_TIMEOUT, 500),
                    DKUApp.getProperty(JWK_URL_PROPERTY_HTTP_SIZE_LIMIT, 50 * 1024),
                    proxySettingsDecrypted,
                    useProxy
            );

            JWKSourceBuilder<SecurityContext> jwkSourceBuilder = JWKSourceBuilder.create(jwksUri, resourceRetriever);

            // Applies the shared key-source configuration from the verification service, passing
            // the URL string.
            jwtVerificationService.dkuDefaultJwkSrcConfiguration(jwkSourceBuilder, jwksUri.toString());

            // All three cache fields are updated together so the comparison above stays
            // consistent.
            jwkSource = jwkSourceBuilder.build();
            this.jwksUri = jwksUri;
            this.resourceRetriever = resourceRetriever;
        }
        return jwkSource;
    }

    /**
     * Reads the same property, with the same default, that getUserIdentity checks before storing
     * tokens.
     */
    public static boolean isOIDCStoreTokensEnabled() {
        return DKUApp.getProperty(DKU_IAM_OIDC_STORE_TOKENS, DEFAULT_DKU_IAM_OIDC_STORE_TOKENS_ENABLED);
    }

    public static boolean isOIDCSecret(String secretRef) {
        // An exact, case-sensitive match against the three token refs; a null ref throws
        // NullPointerException.
        return secretRef.equals(SECRET_REF_DKU_OIDC_ID_TOKEN)
                || secretRef.equals(SECRET_REF_DKU_OIDC_ACCESS_TOKEN)
                || secretRef.equals(SECRET_REF_DKU_OIDC_REFRESH_TOKEN);
    }
}
