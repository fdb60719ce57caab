/*
 * HTTP client for an internal API that authenticates every request with an API key, sent as the
 * username of Basic auth with an empty password. Each newGet/newPost/newPut/newDelete builds the
 * URL under baseURI, sets the Authorization header and then adds the extra headers. The response
 * handlers turn 404 and 405 into an IOException that carries the response body. They also wrap
 * JSON syntax errors, from either Gson package, in an IOException, and otherwise defer to the
 * parent client.
 */
package com.daltetra.common.rpc;

import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.util.HTTPClientUtils;
import com.daltetra.dip.utils.StringUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.daltetra.dss.shadelib.org.apache.http.HttpRequest;
import com.daltetra.dss.shadelib.org.apache.http.HttpResponse;
import com.daltetra.dss.shadelib.org.apache.http.auth.AuthenticationException;
import com.daltetra.dss.shadelib.org.apache.http.auth.UsernamePasswordCredentials;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpDelete;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpGet;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpPost;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpPut;
import com.daltetra.dss.shadelib.org.apache.http.impl.auth.BasicScheme;
import com.google.common.base.Preconditions;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.log4j.Logger;

public class APIKeyAuthAPIClient extends InternalAPIClient {

    /**
     * Never null or blank once constructed, because both constructors reject it.
     */
    protected final String apiKey;

    public APIKeyAuthAPIClient(String baseURI, String apiKey, boolean trustAllSSLCertificates) {
        super(baseURI, null, trustAllSSLCertificates);
        // Preconditions.checkNotNull throws NullPointerException with "API key is missing"
        // whenever nullIfBlank returns null.
        this.apiKey = Preconditions.checkNotNull(StringUtils.nullIfBlank(apiKey), "API key is missing");
    }

    public APIKeyAuthAPIClient(String baseURI, String apiKey, boolean trustAllSSLCertificates, ProxySettings proxySettings, int connectTimeout, int socketTimeout) {
        super(baseURI, null, trustAllSSLCertificates, proxySettings, connectTimeout, socketTimeout);
        this.apiKey = Preconditions.checkNotNull(StringUtils.nullIfBlank(apiKey), "API key is missing");
    }

    protected void setAuth(HttpRequest method) {
        try {
            // BasicScheme builds "Authorization: Basic " followed by the Base64 of "key:" (the
            // key, a colon and the empty password).
            method.setHeader(new BasicScheme().authenticate(new UsernamePasswordCredentials(apiKey, ""), method, null));
        } catch (AuthenticationException e) {
            // Rethrown as an Error, so it passes through callers that catch only Exception.
            throw new Error("impossible", e);
        }
    }

    @Override
    protected HttpGet newGet(String path) {
        // The path is joined with one slash, so baseURI "B" and path "p/q" give "B/p/q"; a leading
        // slash in the path would produce "B//p/q".
        HttpGet get = new HttpGet(baseURI + "/" + path);
        setAuth(get);
        setAdditionalHeadersInRequest(get);
        return get;
    }

    @Override
    protected HttpPost newPost(String path) {
        HttpPost post = new HttpPost(baseURI + "/" + path);
        setAuth(post);
        setAdditionalHeadersInRequest(post);
        return post;
    }

    @Override
    protected HttpPut newPut(String path) {
        HttpPut put = new HttpPut(baseURI + "/" + path);
        setAuth(put);
        setAdditionalHeadersInRequest(put);
        return put;
    }

    @Override
    protected HttpDelete newDelete(String path) {
        HttpDelete delete = new HttpDelete(baseURI + "/" + path);
        setAuth(delete);
        setAdditionalHeadersInRequest(delete);
        return delete;
    }

    /**
     * Subclass hook whose text is inserted directly after "on command" in error messages; it is
     * empty by default.
     */
    protected String getPossibleBadInfraHint() {
        return "";
    }

    /**
     * Reads the whole body as UTF-8 and returns the exception instead of throwing it, so callers
     * can write `throw handle404or405(...)`.
     */
    private IOException handle404or405(HttpResponse resp, int code) throws IOException {
        logger.warn("Got response code " + code);
        String s = IOUtils.toString(resp.getEntity().getContent(), StandardCharsets.UTF_8);
        return new IOException("Unexpected error " + code + " on command" + getPossibleBadInfraHint() + "\n---\nError :" + s);
    }

    private IOException handleJsonParseException(Exception e, int code) {
        logger.error("Got response code " + code + " but incorrect JSON", e);
        return new IOException("Command returned unexpected JSON data" + getPossibleBadInfraHint(), e);
    }

    @Override
    public <T> T handleJSONResp(HttpResponse resp, Class<T> ofClazz) throws IOException {
        // Uses HTTPClientUtils::handleAPIError as the default error handler.
        return handleJSONResp(resp, ofClazz, HTTPClientUtils::handleAPIError);
    }

    @Override
    public <T> T handleJSONResp(HttpResponse resp, Class<T> ofClazz, HTTPClientUtils.ApiErrorHandler errorHandler) throws IOException {
        int code = resp.getStatusLine().getStatusCode();
        // Checked before delegating, so 404 and 405 responses never reach the errorHandler.
        if (code == 404 || code == 405) {
            // Setup is most probably wrong
            throw handle404or405(resp, code);
        } else {
            try {
                return super.handleJSONResp(resp, ofClazz, errorHandler);
            } catch (JsonSyntaxException | com.daltetra.dss.shadelib.com.google.gson.JsonSyntaxException e) {
                throw handleJsonParseException(e, code);
            }
        }
    }

    @Override
    public <T> T handleJSONResp(HttpResponse resp, TypeToken<T> ofClazz) throws IOException {
        int code = resp.getStatusLine().getStatusCode();
        if (code == 404 || code == 405) {
            // Setup is most probably wrong
            throw handle404or405(resp, code);
        } else {
            try {
                // This TypeToken variant takes no error handler and leaves error handling to the
                // parent.
                return super.handleJSONResp(resp, ofClazz);
            } catch (JsonSyntaxException | com.daltetra.dss.shadelib.com.google.gson.JsonSyntaxException e) {
                throw handleJsonParseException(e, code);
            }
        }
    }

    @Override
    public String handleStringResp(HttpResponse resp) throws IOException {
        int code = resp.getStatusLine().getStatusCode();
        if (code == 404 || code == 405) {
            // Setup is most probably wrong
            throw handle404or405(resp, code);
        } else {
            // Only 404 and 405 are intercepted here; no JSON is parsed, so there is no
            // syntax-error wrapping.
            return super.handleStringResp(resp);
        }
    }

    /**
     * A single static logger, shared by all instances, logs these responses and parse failures.
     */
    private static Logger logger = Logger.getLogger("dku.api.intercom.client");
}
