/*
 * Retrieves remote resources with a timeout and size limit set by the caller, optionally through
 * the configured proxy. The proxy is installed once at construction, but proxy authentication is
 * applied to each new connection.
 */
package com.daltetra.dip.security.jwt;

import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.util.ProxyUtils;
import com.daltetra.dss.shadelib.com.nimbusds.jose.util.DefaultResourceRetriever;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class ProxyResourceRetriever extends DefaultResourceRetriever {

    private final boolean useProxy;
    private final ProxySettings proxySettings;

    public boolean isUsingProxy() {
        return useProxy;
    }

    public ProxyResourceRetriever(int connectTimeout, int readTimeout, int sizeLimit, ProxySettings proxySettings, boolean useProxy) {
        super(connectTimeout, readTimeout, sizeLimit);
        this.proxySettings = proxySettings;
        this.useProxy = useProxy;
        // proxySettings is read only when useProxy is true, so it may be null otherwise. With
        // useProxy true but no proxy configured, connections go direct, yet openConnection still
        // calls ProxyUtils.applyProxyAuthentication.
        if (useProxy && proxySettings.hasProxy()) {
            this.setProxy(proxySettings.getProxy());
        }
    }

    @Override
    protected HttpURLConnection openConnection(URL url) throws IOException {
        final HttpURLConnection httpURLConnection = super.openConnection(url);
        if (this.useProxy) {
            ProxyUtils.applyProxyAuthentication(proxySettings, httpURLConnection);
        }
        return httpURLConnection;
    }
}
