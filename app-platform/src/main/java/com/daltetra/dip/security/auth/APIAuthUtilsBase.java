/*
 * Parses HTTP Authorization header values into API keys or Basic credentials. Both getKeyStr
 * variants feed the raw header into getKeyStrInternal, which accepts Basic (key from the user
 * part, or from the password part when the user part is empty) and Bearer (key is the rest of the
 * header). An absent or unusable header raises NotAuthenticatedException, whose message carries a
 * masked copy of the header. Decoding failures raise DKUSecurityException, which extractApiKey
 * turns into UnauthorizedException. decodeBasicAuthentication is separate and reports every
 * problem as IllegalArgumentException.
 */
package com.daltetra.dip.security.auth;

import com.daltetra.common.audit.AuthError;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.NotAuthenticatedException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.google.gson.JsonObject;

import jakarta.servlet.http.HttpServletRequest;

import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.binary.Base64;

public class APIAuthUtilsBase {
    public static final String BEARER_PREFIX = "Bearer ";
    public static final String BASIC_PREFIX = "Basic ";

    public static String getKeyStr(JsonObject parsedHeaders) throws DKUSecurityException {
        // Only the lowercase key is looked up, so JSON-parsed headers must use that exact key;
        // when it is absent, null flows on and ends in NotAuthenticatedException.
        String authorizationHeader = parsedHeaders.has("authorization") ? parsedHeaders.get("authorization").getAsString() : null;
        return getKeyStrInternal(authorizationHeader);
    }

    protected static String getKeyStrInternal(String authorizationHeader) throws DKUSecurityException {
        if(authorizationHeader != null) {
            if(authorizationHeader.startsWith(BASIC_PREFIX)) {
                String b64 = authorizationHeader.substring(BASIC_PREFIX.length()).trim();
                try {
                    String credentials = new String(Base64.decodeBase64(b64), StandardCharsets.UTF_8);

                    // Worked cases: "user:pw" gives index 4 and returns "user"; ":secret" gives
                    // index 0 and returns "secret"; "nocolon" or a lone ":" matches neither branch
                    // and falls through to NotAuthenticatedException.
                    int separatorIndex = credentials.indexOf(":");
                    if (separatorIndex > 0) {
                        return credentials.substring(0, separatorIndex);
                    } else if (separatorIndex == 0 && credentials.length() > 1) {
                        // the ':' is at the beginning of the string, so the user part is empty:
                        // the key is taken from the part after it
                        return credentials.substring(1);
                    }
                } catch(Exception e) {
                    // Any exception while decoding or cutting the credentials is reported as a
                    // malformed key rather than a missing one.
                    throw new DKUSecurityException("Malformed API Key");
                }
            } else if(authorizationHeader.startsWith(BEARER_PREFIX)) {
                return authorizationHeader.substring(BEARER_PREFIX.length()).trim();
            }
        }
        // Reached for a null header, an unknown scheme, or Basic credentials that yielded no key.
        throw new NotAuthenticatedException("API Key not provided (" + getObfuscatedAuthorizationHeader(authorizationHeader) + ")", "no-api-key");
    }

    private static String getObfuscatedAuthorizationHeader(String authorizationHeader) {
        if(authorizationHeader == null) {
            return "";
        }

        // The first space splits the scheme from the secret; with no space the whole value counts
        // as the secret and the scheme is empty.
        int schemeEndIndex = authorizationHeader.indexOf(" ");

        String scheme = schemeEndIndex == -1 ? "" : authorizationHeader.substring(0, schemeEndIndex + 1);
        String secret = schemeEndIndex == -1 ? authorizationHeader : authorizationHeader.substring(schemeEndIndex + 1);
        // Example: "Basic abc" gives "Basic ***"; "Bearer abcdefghijkl" has a 12-character secret
        // and gives "Bearer ab********kl", keeping two characters at each end.
        if(secret.length() < 10) {
            return scheme + "*".repeat(secret.length());
        }

        return scheme + secret.substring(0, 2) + "*".repeat(secret.length() - 4) + secret.substring(secret.length() - 2);
    }

    public static class BasicCredential {
        public final String user;
        public final String password;

        public BasicCredential(String user, String password) {
            this.user = user;
            this.password = password;
        }
    }

    /**
     * Unlike getKeyStrInternal, this needs a colon and returns both parts; a null header, a
     * non-Basic scheme and undecodable content each raise IllegalArgumentException.
     */
    public static BasicCredential decodeBasicAuthentication(String authorizationHeader) {
        if(authorizationHeader == null) {
            throw new IllegalArgumentException("No Authorization header");
        } else if(authorizationHeader.startsWith(BASIC_PREFIX)) {
            String b64 = authorizationHeader.substring(BASIC_PREFIX.length()).trim();
            try {
                String credentials = new String(Base64.decodeBase64(b64), StandardCharsets.UTF_8);
                if(!credentials.contains(":")) {
                    throw new IllegalArgumentException("Malformed Authorization header (no :)");
                }
                // The split limit of 2 keeps later colons in the password: "u:p:q" yields user "u"
                // and password "p:q", and ":p" yields an empty user.
                return new BasicCredential(credentials.split(":", 2)[0], credentials.split(":", 2)[1]);
            } catch(Exception e) {}
            throw new IllegalArgumentException("Malformed Authorization header");
        } else {
            throw new IllegalArgumentException("Bad Authorization header");
        }
    }

    /**
     * A missing key is rethrown unchanged, while any other DKUSecurityException is wrapped as
     * UnauthorizedException with the API_KEY_MALFORMED code, so callers can tell the two cases
     * apart.
     */
    public static String extractApiKey(HttpServletRequest request) throws NotAuthenticatedException, UnauthorizedException {
        try {
            return APIAuthUtils.getKeyStr(request);
        } catch (NotAuthenticatedException na) {
            throw na;
        } catch (DKUSecurityException e) {
            throw new UnauthorizedException(e.getMessage(), AuthError.API_KEY_MALFORMED.name(), e);
        }
    }
}
