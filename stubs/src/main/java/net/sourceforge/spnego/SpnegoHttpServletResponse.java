// Stand-in for net.sourceforge.spnego.SpnegoHttpServletResponse (SourceForge SPNEGO, not served by
// any registry; the real one wraps javax.servlet types, this one jakarta.servlet types): only the
// members app-platform's SpnegoHelper and its callers use.
package net.sourceforge.spnego;

import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpServletResponseWrapper;

import java.io.IOException;

/**
 * Response wrapper that remembers whether the authenticator set a status (a 401 challenge).
 */
public class SpnegoHttpServletResponse extends HttpServletResponseWrapper {
    private boolean statusSet = false;

    public SpnegoHttpServletResponse(HttpServletResponse response) {
        super(response);
    }

    public boolean isStatusSet() {
        return statusSet;
    }

    @Override
    public void setStatus(int sc) {
        super.setStatus(sc);
        statusSet = true;
    }

    @Override
    public void sendError(int sc) throws IOException {
        super.sendError(sc);
        statusSet = true;
    }

    @Override
    public void sendError(int sc, String msg) throws IOException {
        super.sendError(sc, msg);
        statusSet = true;
    }
}
