/*
 * Servlet-facing helpers that read the Authorization header from an HttpServletRequest and pass
 * its raw value to the string-based parsing inherited from APIAuthUtilsBase.
 */
package com.daltetra.dip.security.auth;

import com.daltetra.dip.exceptions.DKUSecurityException;

import jakarta.servlet.http.HttpServletRequest;

public class APIAuthUtils extends APIAuthUtilsBase {
    public static String getKeyStr(final HttpServletRequest req) throws DKUSecurityException {
        String authorizationHeader = req.getHeader("Authorization");
        return getKeyStrInternal(authorizationHeader);
    }

    public static BasicCredential decodeBasicAuthentication(HttpServletRequest req) {
        return decodeBasicAuthentication(req.getHeader("Authorization"));
    }

    public static boolean hasBasicOrBearerHeader(HttpServletRequest req) {
        // Servlet containers match header names case-insensitively, so the lowercase name finds
        // the same header the other methods read; the Basic and Bearer prefixes themselves are
        // still matched case-sensitively.
        String authHeader = req.getHeader("authorization");
        if (authHeader == null)
            return false;
        return authHeader.startsWith(BASIC_PREFIX) || authHeader.startsWith(BEARER_PREFIX);
    }
}
