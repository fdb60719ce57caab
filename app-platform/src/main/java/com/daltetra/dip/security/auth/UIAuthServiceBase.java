/*
 * Resolves the calling user for HTTP requests and websocket upgrades. Each public entry point
 * gathers cookies, the API key header and an XSRF token from the request, then delegates to the
 * subclass's getUserInternal with a flag saying whether the token must be checked. The
 * getMandatory variants turn a null result into NotLoggedInException, and the typed variants cast
 * the result to the requested AuthCtx subclass. Cookie names end with an MD5 hex of the instance
 * id, so instances with distinct ids use distinct cookie names. computeXSRFToken and checkXSRF
 * give subclasses one shared way to derive and compare the expected token.
 */
package com.daltetra.dip.security.auth;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.util.ServletUtils;
import com.daltetra.dss.shadelib.org.eclipse.jetty.websocket.api.UpgradeRequest;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;

public abstract class UIAuthServiceBase {

    public static final String ACCESS_TOKEN_COOKIE_PREFIX = "dss_access_token_";
    public static final String SAAS_ACCESS_TOKEN_COOKIE = "dss_saas_access_token";
    public static final String XSRF_TOKEN_HEADER = "X-XSRF-TOKEN";
    public static final String XSRF_TOKEN_COOKIE_PREFIX = "dss_xsrf_token_";

    /**
     * The suffix is the 32-character lowercase MD5 hex of the instance id, so the name stays the
     * same for as long as that id does.
     */
    public static String getAccessCookieName() {
        return ACCESS_TOKEN_COOKIE_PREFIX+DigestUtils.md5Hex(DKUApp.dipInstanceId());
    }

    public static String getXSRFCookieName() {
        return XSRF_TOKEN_COOKIE_PREFIX+DigestUtils.md5Hex(DKUApp.dipInstanceId());
    }

    static public class NotLoggedInException extends RuntimeException {

        private static final long serialVersionUID = 1L;

        public NotLoggedInException(String message) {
        super(message);
        }
    }

    /**
     * The mandatory wrappers below treat a null return as "not logged in".
     */
    protected abstract AuthCtx getUserInternal(Map<String, String> cookies, String apiKeyHeader, String xsrfTokenHeader, boolean expectXSRFToken) throws IOException;

    public AuthCtx getUser(HttpServletRequest req) throws IOException {
        Map<String, String> cookies = ServletUtils.parseCookies(req);
        String apiKeyHeader = req.getHeader("X-DKU-APIKey");
        String xsrfTokenHeader = req.getHeader(XSRF_TOKEN_HEADER);
        return getUserInternal(cookies, apiKeyHeader, xsrfTokenHeader, true);
    }

    /**
     * Passes a null token and false for the check flag, so only the cookies and the API key header
     * take part.
     */
    public AuthCtx getUserNoXSRF(HttpServletRequest req) throws IOException {
        Map<String, String> cookies = ServletUtils.parseCookies(req);
        String apiKeyHeader = req.getHeader("X-DKU-APIKey");
        return getUserInternal(cookies, apiKeyHeader, null, false);
    }

    public enum WebSocketXsrfStrategy {
        NONE, SUBPROTOCOL;
    }

    /**
     * No API key header is read on this path. The strategy comes from a property that defaults to
     * SUBPROTOCOL, and valueOf throws IllegalArgumentException for any value other than NONE or
     * SUBPROTOCOL.
     */
    public AuthCtx getMandatoryUser(UpgradeRequest req) throws IOException {
        Map<String, String> cookies = ServletUtils.parseCookies(req);
        boolean checkXSRF = true;
        String xsrfToken = null;

        switch (WebSocketXsrfStrategy.valueOf(DKUApp.getProperty("dku.security.websocket.xsrfStrategy", WebSocketXsrfStrategy.SUBPROTOCOL.name()))) {

            case NONE:
                checkXSRF = false;
                break;

            case SUBPROTOCOL:
                // The XSRF token is passed as a websocket subprotocol named "xsrf-<token>"
                if (req.getSubProtocols() != null) {
                    // The first matching subprotocol wins; for example "xsrf-abc123" yields
                    // "abc123". If none matches, xsrfToken stays null while the check is still
                    // requested.
                    for (String protocol : req.getSubProtocols()) {
                        if (protocol != null && protocol.startsWith("xsrf-")) {
                            xsrfToken = protocol.substring("xsrf-".length());
                            break;
                        }
                    }
                }
                break;
        }

        AuthCtx u = getUserInternal(cookies, null, xsrfToken, checkXSRF);
        if(u == null) {
            throw new NotLoggedInException("Not logged-in");
        }
        return u;
    }

    public AuthCtx getMandatoryUser(HttpServletRequest req) throws IOException {
        AuthCtx u = getUser(req);
        if(u == null) {
            throw new NotLoggedInException("Not logged-in");
        }
        return u;
    }

    public <T extends AuthCtx> T getMandatoryUserAs(HttpServletRequest req, Class<T> ofClazz) throws IOException {
        AuthCtx u = getUser(req);
        if(u == null) {
            throw new NotLoggedInException("Not logged-in");
        }
        // Class.cast throws ClassCastException when the resolved user is not of the requested
        // type.
        return ofClazz.cast(u);
    }

    public <T extends AuthCtx> T getMandatoryUserNoXSRF(HttpServletRequest req, Class<T> ofClazz) throws IOException {
        AuthCtx u = getUserNoXSRF(req);
        if(u == null) {
            throw new NotLoggedInException("Not logged-in");
        }
        return ofClazz.cast(u);
    }

    public AuthCtx getMandatoryUserNoXSRF(HttpServletRequest req) throws IOException {
        AuthCtx u = getUserNoXSRF(req);
        if(u == null) {
            throw new NotLoggedInException("Not logged-in");
        }
        return u;
    }

    /**
     * Joins salt and access token with a colon and returns the 64-character SHA-256 hex; for
     * example salt "s" and token "t" hash the string "s:t".
     */
    protected static String computeXSRFToken(String accessToken, String xsrfTokenSalt) {
        return DigestUtils.sha256Hex(xsrfTokenSalt + ":" + accessToken);
    }

    /**
     * The whole check is skipped when the DKU_NO_XSRF environment variable is set to any value. A
     * null header value never equals the expected token, so it throws SecurityException.
     */
    protected static void checkXSRF(String accessToken, String xsrfTokenSalt, String xsrfHeaderValue) {
        if (System.getenv("DKU_NO_XSRF") == null) {
            String expectedXSRFToken = computeXSRFToken(accessToken, xsrfTokenSalt);
            if (!expectedXSRFToken.equals(xsrfHeaderValue)) {
                throw new SecurityException("XSRF validation failed, please refresh the page.");
            }
        }
    }

    public abstract void setXSRFCookie(HttpServletRequest req, HttpServletResponse resp) throws IOException;
}
