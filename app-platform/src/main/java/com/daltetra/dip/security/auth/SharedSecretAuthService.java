/*
 * Guards APIs by comparing the X-DKU-IPythonSharedSecret request header with a secret loaded once
 * when the service is built. hasValidSharedSecret reports the result, and failIfNoSharedSecret
 * throws SecurityException on a mismatch.
 */
package com.daltetra.dip.security.auth;

import com.daltetra.dip.server.SharedSecretUtils;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class SharedSecretAuthService {

    private String sharedSecret;

    public boolean hasValidSharedSecret(final HttpServletRequest req) throws IOException {
        String ss = req.getHeader("X-DKU-IPythonSharedSecret");
        // A missing header gives false; otherwise the value is trimmed first, so surrounding
        // whitespace does not affect the match.
        return ss != null && StringUtils.equals(ss.trim(), sharedSecret);
    }

    public void failIfNoSharedSecret(final HttpServletRequest req) throws IOException {
        if (!hasValidSharedSecret(req)) {
            throw new SecurityException("You are not allowed to call this API");
        }
    }

    public SharedSecretAuthService() throws IOException {
        this.sharedSecret = SharedSecretUtils.getSharedSecret(true);
    }
}
