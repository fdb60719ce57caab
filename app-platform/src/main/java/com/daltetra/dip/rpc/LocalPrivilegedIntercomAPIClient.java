/*
 * Builds HTTP requests for an API on the loopback address at a given port. Each of the four
 * request builders joins baseURI and a suffix with a slash, sets the X-DKU-IPythonSharedSecret
 * header from SharedSecretUtils, then calls setAdditionalHeadersInRequest. That call adds the
 * parent's headers and, when a ticket was given, an X-DKU-APITicket header.
 */
package com.daltetra.dip.rpc;

import com.daltetra.common.rpc.InternalAPIClient;
import com.daltetra.dip.server.SharedSecretUtils;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpDelete;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpGet;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpPost;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpPut;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpRequestBase;

import org.apache.commons.lang.StringUtils;

public class LocalPrivilegedIntercomAPIClient extends InternalAPIClient {
    /**
     * Null or blank means requests carry no ticket header.
     */
    private final String apiTicketForAuth; // accepts both the internal header but also a DSS api ticket

    public LocalPrivilegedIntercomAPIClient(int port) {
        this(port, false, null);
    }

    public LocalPrivilegedIntercomAPIClient(int port, boolean ssl) {
        this(port, ssl, null);
    }

    public LocalPrivilegedIntercomAPIClient(int port, boolean ssl, String apiTicketForAuth) {
        super((ssl ? "https" : "http") + "://127.0.0.1:" + port, null, ssl);
        this.apiTicketForAuth = apiTicketForAuth;
    }

    @Override
    protected HttpGet newGet(String suffix) {
        // The suffix should not start with a slash: "a/b" gives baseURI/a/b, while "/a/b" gives a
        // double slash.
        HttpGet req = new HttpGet(baseURI + "/" + suffix);
        // The secret is fetched again for every request rather than kept in a field.
        req.setHeader("X-DKU-IPythonSharedSecret", SharedSecretUtils.getSharedSecret(false));
        setAdditionalHeadersInRequest(req);
        return req;
    }

    @Override
    protected HttpPost newPost(String suffix) {
        HttpPost req = new HttpPost(baseURI + "/" + suffix);
        req.setHeader("X-DKU-IPythonSharedSecret", SharedSecretUtils.getSharedSecret(false));
        setAdditionalHeadersInRequest(req);
        return req;
    }

    @Override
    protected HttpPut newPut(String suffix) {
        HttpPut req = new HttpPut(baseURI + "/" + suffix);
        req.setHeader("X-DKU-IPythonSharedSecret", SharedSecretUtils.getSharedSecret(false));
        setAdditionalHeadersInRequest(req);
        return req;
    }

    @Override
    protected HttpDelete newDelete(String suffix) {
        HttpDelete req = new HttpDelete(baseURI + "/" + suffix);
        req.setHeader("X-DKU-IPythonSharedSecret", SharedSecretUtils.getSharedSecret(false));
        setAdditionalHeadersInRequest(req);
        return req;
    }

    @Override
    protected void setAdditionalHeadersInRequest(HttpRequestBase req) {
        super.setAdditionalHeadersInRequest(req);
        // Runs after super, so this ticket header replaces any same-named header the parent set;
        // isNotBlank skips null, empty and whitespace-only tickets.
        if (StringUtils.isNotBlank(apiTicketForAuth)) {
            req.setHeader("X-DKU-APITicket", apiTicketForAuth);
        }
    }
}
