/*
 * Performs Kerberos SPNEGO login for HTTP requests through the net.sourceforge.spnego library. The
 * constructor turns the SSO settings into the library's option map and builds one authenticator
 * that every authenticate call reuses. In preauth keytab mode it first writes a JAAS login
 * configuration file. authenticate maps each outcome onto one of three checked exceptions: a
 * malformed header, a negotiation that needs another round trip, or a failure. Library logging is
 * forwarded to the application's logger.
 */
package com.daltetra.dip.security.sso;

import com.daltetra.dip.security.SSOSettings;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.Jul2Log4JHandler;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;

import jakarta.servlet.http.HttpServletRequest;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.PrivilegedActionException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import javax.security.auth.login.LoginException;

import net.sourceforge.spnego.SpnegoAuthenticator;
import net.sourceforge.spnego.SpnegoHttpServletResponse;
import net.sourceforge.spnego.SpnegoPrincipal;

import org.apache.commons.lang.StringUtils;
import org.ietf.jgss.GSSException;

public class SpnegoHelper {

    private final SpnegoAuthenticator spnegoAuthenticator;
    /**
     * Target of the generated login configuration in PREAUTH_KEYTAB mode. It is assigned before
     * initSPNEGO runs because that mode writes to it.
     */
    private final File loginConfFile;

    public SpnegoHelper(SSOSettings ssoSettings, File loginConfFile) throws GSSException, PrivilegedActionException, LoginException, IOException, URISyntaxException {
        this.loginConfFile = loginConfFile;
        this.spnegoAuthenticator = initSPNEGO(ssoSettings);
    }

    private SpnegoAuthenticator initSPNEGO(SSOSettings ssoSettings) throws IOException, LoginException, GSSException, PrivilegedActionException, URISyntaxException {

        logger.info("Init SPNEGO authenticator");

        // Forward SPNEGO library logs
        new Jul2Log4JHandler(DKULogger.getRealLogger("dku.auth.spnego")).bridge(Logger.getLogger("SpnegoHttpFilter"));

        // Options shared by every mode: Basic fallback, the localhost bypass and NTLM prompting
        // are all switched off.
        Map<String, String> map = new HashMap<String, String>();
        map.put("spnego.allow.basic", "false");
        map.put("spnego.allow.localhost", "false");
        map.put("spnego.prompt.ntlm", "false");
        map.put("spnego.allow.unsecure.basic", "true");

        switch (ssoSettings.spnegoMode) {
            case CUSTOM_LOGIN_CONF:
                map.put("spnego.login.conf", "file://" + ssoSettings.spnegoLoginConfFile);
                if (StringUtils.isNotBlank(ssoSettings.spnegoPreauthLogin)) {
                    map.put("spnego.preauth.username", ssoSettings.spnegoPreauthLogin);
                } else {
                    map.put("spnego.preauth.username", "");
                }
                if (StringUtils.isNotBlank(ssoSettings.spnegoPreauthPassword)) {
                    map.put("spnego.preauth.password", ssoSettings.spnegoPreauthPassword);
                } else {
                    map.put("spnego.preauth.password", "");
                }
                break;
            case PREAUTH_KEYTAB:
                // write a login configuration with client and server modules
                String loginConf = ""
                        + "dss-spnego-client { com.sun.security.auth.module.Krb5LoginModule required; };\n";

                // The server entry authenticates as an acceptor (isInitiator=false) from the
                // configured keytab and principal, and keeps the key (storeKey=true). Both values
                // are inserted as they stand inside double quotes.
                loginConf = loginConf + String.format(""
                                + "dss-spnego-server { com.sun.security.auth.module.Krb5LoginModule required storeKey=true isInitiator=false\n" +
                                "   useKeyTab=true keyTab=\"%s\" principal = \"%s\" debug=true; };",
                        ssoSettings.spnegoPreauthKeytab, ssoSettings.spnegoPreauthPrincipal);
                // Rewritten each time a helper is built, so the file reflects the current keytab
                // and principal settings.
                FileUtils.writeStringToFile(this.loginConfFile, loginConf, StandardCharsets.UTF_8);

                map.put("spnego.login.conf", "file://" + loginConfFile.getAbsolutePath());
                map.put("spnego.preauth.username", "");
                map.put("spnego.preauth.password", "");
                break;
            // Any other mode sets no login configuration or preauth credentials here.
            default:
                break;
        }

        // These entry names are set for every mode and match the two entries written in
        // PREAUTH_KEYTAB, so a custom login configuration must define entries with the same names.
        map.put("spnego.login.client.module", "dss-spnego-client");
        map.put("spnego.login.server.module", "dss-spnego-server");

        if (StringUtils.isNotBlank(ssoSettings.spnegoKrb5File)) {
            map.put("spnego.krb5.conf", "file://" + ssoSettings.spnegoKrb5File);
        } else {
            map.put("spnego.krb5.conf", System.getProperty("java.security.krb5.conf", "/etc/krb5.conf"));
        }

        map.put("spnego.allow.delegation", "true");
        map.put("spnego.logger.level", "1"); // don't be too verbose

        return new SpnegoAuthenticator(map);
    }

    /**
     * Authenticate the user using the provided SPNEGO credentials, if any.
     *
     * @param req SPNEGO credentials
     *
     * @return the SpnegoPrincipal of the authenticated user
     *
     * @throws SPNEGOAuthenticationFailure if the authentication failed
     * @throws SPNEGONegotiationPending when the authentication requires more
     * request/response cycles
     * @throws SPNEGOAuthenticationBadRequest if the authorization header is invalid
     */
    public SpnegoPrincipal authenticate(HttpServletRequest req, SpnegoHttpServletResponse spnegoResponse)
            throws SPNEGOAuthenticationFailure, SPNEGONegotiationPending, SPNEGOAuthenticationBadRequest {

        String authHeader = req.getHeader("Authorization");
        // A bare scheme name with no token, exactly "Basic" or "Negotiate", is rejected as a bad
        // request before reaching the library. A missing header goes on to the library.
        if (authHeader != null && (authHeader.equals("Basic") || authHeader.equals("Negotiate"))) {
            throw new SPNEGOAuthenticationBadRequest("Invalid authorization header: " + authHeader);
        }

        try {

            // The library may write a challenge into spnegoResponse and return null instead of a
            // principal.
            SpnegoPrincipal principal = spnegoAuthenticator.authenticate(req, spnegoResponse);

            if (principal == null) {

                // Negotiation didn't fail, perhaps it requires more requests
                if (spnegoResponse.isStatusSet()) {
                    // A set status means the library has already answered with a further
                    // challenge, so the exchange is pending rather than failed.
                    throw new SPNEGONegotiationPending("SPNEGO negotiation in progress.");
                }

                // At this point the negotiation itself hasn't failed yet we can't authenticate
                throw new SPNEGOAuthenticationFailure("SPNEGO Authentication failed.");
            }

            return principal;

        } catch (GSSException | IOException e) {
            // Kerberos and I/O errors become authentication failures, with the original cause
            // kept.
            throw new SPNEGOAuthenticationFailure("SPNEGO Authentication failed.", e);
        }
    }

    /**
     * Signals an Authorization header that names a scheme but carries no token.
     */
    public static class SPNEGOAuthenticationBadRequest extends Exception {

        public SPNEGOAuthenticationBadRequest(String message) {
            super(message);
        }
    }

    public static class SPNEGOAuthenticationFailure extends Exception {

        public SPNEGOAuthenticationFailure(String message, Throwable cause) {
            super(message, cause);
        }

        public SPNEGOAuthenticationFailure(String message) {
            super(message);
        }
    }

    // Thrown when the negotiation needs more request/response exchanges
    public static class SPNEGONegotiationPending extends Exception {

        public SPNEGONegotiationPending(String message) {
            super(message);
        }
    }

    /**
     * Static, so it is ready at class load, before the constructor's initSPNEGO logs through it.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.auth.sso");

}
