/*
 * Subclasses InternalAPIClient, passing null as the second constructor argument, and redefines the
 * four request factories. Each override joins baseURI and path with one slash and copies only the
 * stored extra headers. newPost here declares no checked exception.
 */
package com.daltetra.common.rpc;

import com.daltetra.dip.ProxySettings;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpDelete;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpGet;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpPost;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpPut;

import org.apache.log4j.Logger;

public class NoAuthAPIClient extends InternalAPIClient {
    public NoAuthAPIClient(String baseURI, boolean trustAllSSLCertificates) {
        super(baseURI, null, trustAllSSLCertificates);
    }

    public NoAuthAPIClient(String baseURI, boolean trustAllSSLCertificates, ProxySettings proxySettings, int connectTimeout, int socketTimeout) {
        super(baseURI, null, trustAllSSLCertificates, proxySettings, connectTimeout, socketTimeout);
    }

    @Override
    protected HttpGet newGet(String path) {
        HttpGet get = new HttpGet(baseURI + "/" + path);
        setAdditionalHeadersInRequest(get);
        return get;
    }

    @Override
    protected HttpPost newPost(String path) {
        HttpPost post = new HttpPost(baseURI + "/" + path);
        setAdditionalHeadersInRequest(post);
        return post;
    }

    @Override
    protected HttpPut newPut(String path) {
        HttpPut post = new HttpPut(baseURI + "/" + path);
        setAdditionalHeadersInRequest(post);
        return post;
    }

    @Override
    protected HttpDelete newDelete(String path) {
        HttpDelete post = new HttpDelete(baseURI + "/" + path);
        setAdditionalHeadersInRequest(post);
        return post;
    }

    private static Logger logger = Logger.getLogger("dku.api.intercom.client");
}
