/*
 * Wraps a pooled Apache HttpClient to call a remote HTTP API that exchanges JSON. The constructor
 * configures the client once: proxy, TLS material, a 10-connection pool, zero timeouts and an
 * optional builder callback. After that, the request factories join baseURI and a relative path
 * and copy the stored extra headers onto each request. The public helpers build GET, POST, PUT,
 * DELETE, form and multipart requests from paired varargs, and every one of them except the two
 * stream methods goes through execute, which applies handleJSONResp and asks the retry strategy
 * what to do on failure. The stream methods instead hand the open entity to the caller, and
 * close() sets the close callback before closing the client.
 */
package com.daltetra.common.rpc;

import com.daltetra.common.stereotype.RoutinelyUsedInExtensionCode;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.futures.FutureAborter;
import com.daltetra.dip.util.HTTPClientUtils;
import com.daltetra.dip.util.ProxyUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.PerfUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.daltetra.dss.shadelib.org.apache.http.HttpEntity;
import com.daltetra.dss.shadelib.org.apache.http.HttpResponse;
import com.daltetra.dss.shadelib.org.apache.http.NameValuePair;
import com.daltetra.dss.shadelib.org.apache.http.client.ClientProtocolException;
import com.daltetra.dss.shadelib.org.apache.http.client.ResponseHandler;
import com.daltetra.dss.shadelib.org.apache.http.client.config.RequestConfig;
import com.daltetra.dss.shadelib.org.apache.http.client.entity.UrlEncodedFormEntity;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpDelete;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpGet;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpPost;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpPut;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpRequestBase;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpUriRequest;
import com.daltetra.dss.shadelib.org.apache.http.client.utils.URIBuilder;
import com.daltetra.dss.shadelib.org.apache.http.client.utils.URLEncodedUtils;
import com.daltetra.dss.shadelib.org.apache.http.entity.ContentType;
import com.daltetra.dss.shadelib.org.apache.http.entity.mime.HttpMultipartMode;
import com.daltetra.dss.shadelib.org.apache.http.entity.mime.MultipartEntityBuilder;
import com.daltetra.dss.shadelib.org.apache.http.entity.mime.content.ByteArrayBody;
import com.daltetra.dss.shadelib.org.apache.http.entity.mime.content.FileBody;
import com.daltetra.dss.shadelib.org.apache.http.entity.mime.content.InputStreamBody;
import com.daltetra.dss.shadelib.org.apache.http.entity.mime.content.StringBody;
import com.daltetra.dss.shadelib.org.apache.http.impl.client.CloseableHttpClient;
import com.daltetra.dss.shadelib.org.apache.http.impl.client.HttpClientBuilder;
import com.daltetra.dss.shadelib.org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import com.daltetra.dss.shadelib.org.apache.http.message.BasicNameValuePair;
import com.daltetra.dss.shadelib.org.apache.http.params.HttpConnectionParams;
import com.daltetra.dss.shadelib.org.apache.http.util.EntityUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

@RoutinelyUsedInExtensionCode
public class ExternalJSONAPIClient implements AutoCloseable {

    /**
     * Thrown for any status other than 200, 201 or 204. Because it extends IOException, it reaches
     * the retry strategy inside execute and passes through the helpers' IOException signatures
     * without being wrapped.
     */
    public static class JSONAPIClientException extends IOException {
        private static final long serialVersionUID = 1L;

        public final int httpCode;
        /**
         * The whole response body decoded as UTF-8, which is also embedded in the message.
         */
        public final String responseText;

        public JSONAPIClientException(int httpCode, String responseText) {
            super("HTTP code: " + httpCode + ", response: " + responseText);
            this.httpCode = httpCode;
            this.responseText = responseText;
        }
    }

    /**
     * Protected and non-final because subclass request factories read it directly, for example
     * NoAuthAPIClient.
     */
    protected String baseURI;

    /**
     * Copied onto every request built after addHeader. As a HashMap it keeps one value per name,
     * so a later put for the same name replaces the earlier one.
     */
    private final Map<String, String> additionalHeaders = new HashMap<>();
    private final CloseableHttpClient httpClient;
    /**
     * Consulted only in execute; the stream methods never retry.
     */
    private final ResponseRetryStrategy responseRetryStrategy;

    /**
     * Still read by getHttpEntity, where setting either this or forceContentLength selects the
     * string-entity path.
     */
    @Deprecated(since = "14.2.0", forRemoval = true)
    public boolean allowChunkedEncoding = false;

    /**
     * Initialised in the constructor from the app parameter, and public so callers can change it
     * before building requests.
     */
    public boolean forceContentLength;

    /**
     * The same object the builder handed out, so anything the customize callback captured through
     * getCloseCallback sees the close.
     */
    private final CloseCallback closeCallback;

    public ExternalJSONAPIClient(String baseURI, String serverCertPEM, boolean trustAllSSLCertificates, ProxySettings proxySettings) {
        this(baseURI, serverCertPEM, trustAllSSLCertificates, proxySettings, new NoOpResponseRetryStrategy(), null);
    }

    public ExternalJSONAPIClient(String baseURI, String serverCertPEM, boolean trustAllSSLCertificates, ProxySettings proxySettings,
            @Nullable Consumer<HttpClientBuilder> customizeBuilderCallback) {
        this(baseURI, serverCertPEM, trustAllSSLCertificates, proxySettings, new NoOpResponseRetryStrategy(), customizeBuilderCallback);
    }

    public ExternalJSONAPIClient(String baseURI, String serverCertPEM, boolean trustAllSSLCertificates, ProxySettings proxySettings,
                                 ResponseRetryStrategy responseRetryStrategy, @Nullable Consumer<HttpClientBuilder> customizeBuilderCallback) {
        this.baseURI = baseURI;
        // The inner builder subclass is used so that it carries a CloseCallback.
        CustomHttpClientBuilder builder = new CustomHttpClientBuilder();
        builder.addInterceptorFirst(PerfUtils.MARK_HTTP_REQUEST_INTERCEPTOR);
        ProxyUtils.applyProxySettings(proxySettings, builder);
        PoolingHttpClientConnectionManager cm = HTTPClientUtils.buildPoolingHttpClientConnectionManager(serverCertPEM, trustAllSSLCertificates);

        // At most 10 open connections overall and 10 per route, so an eleventh concurrent request
        // to one host waits for a release; this is why execute consumes every entity.
        cm.setMaxTotal(10);
        cm.setDefaultMaxPerRoute(10);
        // getSocketTimeout and getConnectTimeout are overridable and are called inside this
        // constructor, before any subclass field initializers run, so an override must not rely on
        // the subclass's own instance fields.
        final RequestConfig config = RequestConfig.custom()
            .setSocketTimeout(getSocketTimeout())
            .setConnectTimeout(getConnectTimeout())
            .build();
        builder.setConnectionManager(cm)
            .setDefaultRequestConfig(config);
        // Runs after the defaults above, so the callback can replace the connection manager,
        // config or proxy settings.
        if (customizeBuilderCallback != null) {
            customizeBuilderCallback.accept(builder);
        }
        // Read before build() so that close() can later signal the same object.
        closeCallback = builder.getCloseCallback();
        this.httpClient = builder.build();
        this.responseRetryStrategy = responseRetryStrategy;
        // Depends on DKUApp params being readable when the client is constructed.
        this.forceContentLength = shouldForceContentLength();
    }

    /**
     * Reads the app parameter dku.externalJsonAPIClient.allowChunkedEncoding, defaulting to false,
     * and returns true only when it is set, logging a deprecation warning in that case.
     */
    private boolean shouldForceContentLength() {
        boolean forceContentLength = false;
        if(DKUApp.getParams().getBoolParam("dku.externalJsonAPIClient.allowChunkedEncoding", false)) {
            logger.warn("dku.externalJsonAPIClient.allowChunkedEncoding dip property is deprecated," +
                    " use dku.connection.llm.forceContentLength connection property instead.");
            forceContentLength = true;
        }
        return forceContentLength;
    }

    @Override
    public void close() {
        try {
            // The flag is set first, so code polling isClosed sees it before the pool shuts down.
            if (closeCallback != null) {
                closeCallback.close();
            }
            httpClient.close();
        } catch (Exception e) {
            logger.warn("Failed to close API client", e);
        }
    }

    /**
     * Every helper builds its requests through these four overridable factories, so a subclass
     * override changes the URL and headers for all of them.
     */
    protected HttpGet newGet(String path) {
        HttpGet get = new HttpGet(buildUri(path));
        setAdditionalHeadersInRequest(get);
        return get;
    }

    /**
     * Declares Exception, which is why each caller wraps request creation in a try that rethrows
     * it as IOException "Failed to create request".
     */
    protected HttpPost newPost(String path) throws Exception {
        HttpPost post = new HttpPost(buildUri(path));
        setAdditionalHeadersInRequest(post);
        return post;
    }

    protected HttpPut newPut(String path) {
        HttpPut put = new HttpPut(buildUri(path));
        setAdditionalHeadersInRequest(put);
        return put;
    }

    protected HttpDelete newDelete(String path) {
        HttpDelete del = new HttpDelete(buildUri(path));
        setAdditionalHeadersInRequest(del);
        return del;
    }

    private String buildUri(String path) {
        return baseURI + "/" + path;
    }

    /**
     * Uses addHeader, so a later setHeader with the same name, such as Content-Type in
     * newJSONPost, replaces the stored value.
     */
    protected void setAdditionalHeadersInRequest(HttpRequestBase req) {
        for (Map.Entry<String, String> e : additionalHeaders.entrySet()) {
            req.addHeader(e.getKey(), e.getValue());
        }
    }

    /**
     * Affects only requests created after this call, since headers are copied when each request is
     * built.
     */
    public void addHeader(String key, String value) {
        this.additionalHeaders.put(key, value);
    }

    /**
     * Fed into the default RequestConfig at construction; an override returns a limit in
     * milliseconds.
     */
    protected int getConnectTimeout() {
        // Zero interpreted as infinity
        return 0;
    }

    protected int getSocketTimeout() {
        // Zero interpreted as infinity
        return 0;
    }

    protected HttpPost newJSONPost(String method, Object arg) throws Exception {
        HttpPost post = newPost(method);
        // Set after the extra headers were added, so it overrides any stored Content-Type.
        post.setHeader("Content-Type", "application/json");

        post.setEntity(getHttpEntity(arg));
        return post;
    }

    protected HttpPost newJSONPost(String method, int timeout, Object arg) throws Exception {
        HttpPost post = newPost(method);

        // Connect and read timeouts, in milliseconds, are set through the legacy per-request
        // params instead of the RequestConfig.
        HttpConnectionParams.setConnectionTimeout(post.getParams(), timeout);
        HttpConnectionParams.setSoTimeout(post.getParams(), timeout);

        post.setEntity(getHttpEntity(arg));
        return post;
    }

    /**
     * Handle the case of chunked encoding that is deprecated.
     */
    @Nonnull
    private HttpEntity getHttpEntity(Object arg) {
        HttpEntity entity;
        // The string-entity path is taken when either the deprecated field or forceContentLength
        // is true; otherwise JSON.toHttpEntity is used.
        if (!allowChunkedEncoding && !forceContentLength) {
            entity = JSON.toHttpEntity(arg);
        } else {
            entity = JSON.toStringEntity(arg);
        }
        return entity;
    }

    protected HttpPut newJSONPut(String method, Object arg) throws Exception {
        HttpPut put = newPut(method);

        put.setEntity(getHttpEntity(arg));
        return put;
    }

    protected HttpPut newJSONPut(String method, int timeout, Object arg) throws Exception {
        HttpPut post = newPut(method);

        HttpConnectionParams.setConnectionTimeout(post.getParams(), timeout);
        HttpConnectionParams.setSoTimeout(post.getParams(), timeout);

        post.setEntity(getHttpEntity(arg));
        return post;
    }

    protected HttpPost newAnyPost(String method, HttpEntity entity) throws Exception {
        HttpPost post = newPost(method);
        post.setEntity(entity);
        return post;
    }

    /**
     * Public, unlike the untimed overload, so outside code can build a timed POST and pass it to
     * executeToJSON.
     */
    public HttpPost newAnyPost(String method, int timeout, HttpEntity entity) throws Exception {
        HttpPost post = newPost(method);
        HttpConnectionParams.setConnectionTimeout(post.getParams(), timeout);
        HttpConnectionParams.setSoTimeout(post.getParams(), timeout);

        post.setEntity(entity);
        return post;
    }

    /**
     * Args alternate name and value: each even index is cast to String and each value goes through
     * String.valueOf, so an odd count throws ArrayIndexOutOfBoundsException. For example,
     * getToJSON("jobs", Job.class, "page", 2, "q", "a b") requests path "jobs?page=2&q=a+b".
     */
    public <T> T getToJSON(String method, Class<T> ofClazz, Object ... args) throws IOException {
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();

        for(int i = 0; i < args.length; i+=2) {
            nvps.add(new BasicNameValuePair((String)args[i], String.valueOf(args[i+1])));
        }

        HttpGet get;
        try {
            // The "?" is added only when there are args, so a call with no args requests the bare
            // path.
            get = newGet(method + (args.length > 0 ? "?" + URLEncodedUtils.format(nvps, StandardCharsets.UTF_8) : ""));
        } catch(Exception e) {
            throw new IOException("Failed to create request", e);
        }

        logger.info("Sending get to " + get.getURI());

        return execute(get, response -> {
            return handleJSONResp(response, ofClazz);
        });
    }

    public <T> T postObjectToJSON(String method, Class<T> ofClazz, Object arg) throws IOException {
        final HttpPost pm;

        try {
            pm = newJSONPost(method, arg);
        } catch(Exception e) {
            throw new IOException("Failed to create request", e);
        }

        // Registers with FutureAborter a hook that aborts this POST, closed when the block exits.
        // IOExceptions pass through unchanged; anything else, such as a failure closing the hook,
        // is wrapped.
        try(FutureAborter.AutoCloseableAbortHook aborter = FutureAborter.pushAutoCloseableHook(new Runnable() {
            public void run() {
                pm.abort();
            }
        })) {
            return execute(pm, response -> {
                return handleJSONResp(response, ofClazz);
            });
        } catch(IOException e) {
            throw e;
        } catch(Exception e) {
            throw new IOException(e);
        }
    }

    public <T> T putObjectToJSON(String method, Class<T> ofClazz, Object arg) throws IOException {
        final HttpPut pm;
        try {
            pm = newJSONPut(method, arg);
        } catch (Exception e) {
            throw new IOException("Failed to create request", e);
        }

        try (FutureAborter.AutoCloseableAbortHook aborter = FutureAborter.pushAutoCloseableHook(new Runnable() {
            public void run() {
                pm.abort();
            }
        })) {
            return execute(pm, response -> handleJSONResp(response, ofClazz));
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /**
     * Unlike the untimed overload, no abort hook is registered; only the per-request timeouts
     * apply.
     */
    public <T> T postObjectToJSON(String method, int timeout, Class<T> ofClazz, Object arg) throws IOException {
        final HttpPost pm;

        try {
            pm = newJSONPost(method, timeout, arg);
        } catch(Exception e) {
            throw new IOException("Failed to create request", e);
        }

        return execute(pm, response -> {
            return handleJSONResp(response, ofClazz);
        });
    }

    /**
     * Sends the same request again as long as the strategy allows: executionCount starts at 1 and
     * grows after each rejected response. Only IOExceptions from the handler are offered to the
     * strategy; exceptions from httpClient.execute and runtime exceptions from the handler
     * propagate at once. With NoOpResponseRetryStrategy, a 500 becomes JSONAPIClientException on
     * the first attempt.
     */
    protected <T> T execute(HttpUriRequest httpUriRequest, ResponseHandler<T> responseHandler) throws IOException {
        int executionCount = 1;
        do {
            final HttpResponse resp = httpClient.execute(httpUriRequest);
            try {
                return responseHandler.handleResponse(resp);
            } catch (IOException e) {
                boolean canRetry = this.responseRetryStrategy.canRetry(e, resp, executionCount);
                if (!canRetry) {
                    throw e;
                }
            } finally {
                // Runs on both success and failure, reading any remaining body so the pooled
                // connection is returned; the parsed value was already built by then.
                EntityUtils.consume(resp.getEntity());
            }
            executionCount++;
        } while (true);
    }

    /**
     * No retry and no handler: on 200 or 201 the entity is returned unconsumed, so the caller owns
     * it and must consume it to free the connection. The request is returned with it so the caller
     * can abort it. A 204 consumes the entity and yields null.
     */
    protected EntityAndRequest executeStream(HttpRequestBase httpRequest) throws IOException {
        final HttpResponse resp = httpClient.execute(httpRequest);
        int code = resp.getStatusLine().getStatusCode();
        if(code == 204) {
            EntityUtils.consume(resp.getEntity());
            return null;
        } else if(code != 200 && code != 201) {
            try {
                // The error body is read for the exception message, and finally then releases the
                // connection.
                String s = IOUtils.toString(resp.getEntity().getContent(), StandardCharsets.UTF_8);
                throw new JSONAPIClientException(code, s);
            } finally {
                EntityUtils.consume(resp.getEntity());
            }
        } else {
            return new EntityAndRequest(resp.getEntity(), httpRequest);
        }
    }

    /**
     * Same pairing rule as getToJSON, but sent as a UTF-8 application/x-www-form-urlencoded body.
     */
    public <T> T postFormToJSON(String method, Class<T> ofClazz, Object ... args) throws IOException {
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();

        for(int i = 0; i < args.length; i+=2) {
            nvps.add(new BasicNameValuePair((String)args[i], String.valueOf(args[i+1])));
        }

        HttpPost post;
        try {
            post = newAnyPost(method, new UrlEncodedFormEntity(nvps, StandardCharsets.UTF_8));
        } catch(Exception e) {
            throw new IOException("Failed to create request", e);
        }

        return execute(post, response -> {
            return handleJSONResp(response, ofClazz);
        });
    }

    /**
     * The part is always named "file" and typed application/octet-stream, with fileName as its
     * filename; parts are written in BROWSER_COMPATIBLE mode.
     */
    public <T> T postFormAndFileToJSON(String method, Class<T> ofClazz, File file, String fileName,  Object ... args) throws IOException {
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        builder.addPart("file", new FileBody(file, ContentType.DEFAULT_BINARY, fileName));
        return postFormAndMultipartToJSON(method, ofClazz, builder, args);
    }

    /**
     * The stream is read when the entity is written during execute.
     */
    public <T> T postFormAndFileToJSON(String method, Class<T> ofClazz, InputStream file, String fileName,  Object ... args) throws IOException {
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        builder.addPart("file", new InputStreamBody(file, ContentType.DEFAULT_BINARY,fileName));
        return postFormAndMultipartToJSON(method, ofClazz, builder, args);
    }

    public <T> T postFormAndFileToJSON(String method, Class<T> ofClazz, byte[] file, String fileName,  Object ... args) throws IOException {
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        builder.addPart("file", new ByteArrayBody(file, ContentType.DEFAULT_BINARY, fileName));
        return postFormAndMultipartToJSON(method, ofClazz, builder, args);
    }

    /**
     * Adds each name/value pair as a UTF-8 text part after the file part, then builds the entity
     * once.
     */
    private <T> T postFormAndMultipartToJSON(String method, Class<T> ofClazz, MultipartEntityBuilder builder,  Object ... args) throws IOException, ClientProtocolException {
        logger.info("postFormAndMultiPart");
        // StringUtils.join concatenates the values with no separator, so every form value is
        // logged.
        logger.info("ARGS " + StringUtils.join(args));
        for(int i = 0; i < args.length; i +=2) {
        	builder.addPart((String)args[i], new StringBody(String.valueOf(args[i+1]),  ContentType.MULTIPART_FORM_DATA.withCharset(StandardCharsets.UTF_8)));
        }

        HttpPost post ;
        try {
        	HttpEntity entity = builder.build();
            post = newAnyPost(method, entity);
            // Copies the built entity's Content-Type, which carries the generated multipart
            // boundary, onto the request.
            post.setHeader(entity.getContentType());
       } catch(Exception e) {
            throw new IOException("Failed to create request", e);
        }

        return execute(post, response -> {
            return handleJSONResp(response, ofClazz);
        });
    }

    public <T> T postFormToJSON(String method, int timeout, Class<T> ofClazz, Object ... args) throws IOException {
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();

        for(int i = 0; i < args.length; i+=2) {
            nvps.add(new BasicNameValuePair((String)args[i], String.valueOf(args[i + 1])));
        }

        HttpPost post;
        try {
            post = newAnyPost(method, timeout, new UrlEncodedFormEntity(nvps, StandardCharsets.UTF_8));
        } catch(Exception e) {
            throw new IOException("Failed to create request", e);
        }

        return execute(post, response -> {
            return handleJSONResp(response, ofClazz);
        });
    }

    /**
     * Runs a caller-built request through the same status handling and retry path. Extra headers
     * are present only if the request came from this class's factories.
     */
    public <T> T executeToJSON(HttpUriRequest method, Class<T> ofClazz) throws IOException {

        return execute(method, response -> {
            return handleJSONResp(response, ofClazz);
        });
    }

    public <T> T postAnyToJSON(String method, int timeout, Class<T> ofClazz, HttpEntity entity) throws IOException {
        final HttpPost pm;
        try {
            pm = newAnyPost(method, timeout, entity);
        } catch(Exception e) {
            throw new IOException("Failed to create request", e);
        }

        try(FutureAborter.AutoCloseableAbortHook aborter = FutureAborter.pushAutoCloseableHook(new Runnable() {
            public void run() {
                pm.abort();
            }
        })) {
            return execute(pm, response -> {
                return handleJSONResp(response, ofClazz);
            });
        } catch(IOException e) {
            throw e;
        } catch(Exception e) {
            throw new IOException(e);
        }
    }

    /**
     * Returned by the stream methods; the entity is still open and tied to a pooled connection.
     */
    public static class EntityAndRequest {
        public HttpRequestBase request;
        public HttpEntity entity;

        /**
         * Package-private, so only code in this package creates instances.
         */
        EntityAndRequest(HttpEntity entity, HttpRequestBase request) {
            this.entity = entity;
            this.request = request;
        }
    }

    public EntityAndRequest postJSONToStreamAndRequest(String method, int timeout, Object arg) throws IOException {
        final HttpPost pm;

        try {
            pm = newJSONPost(method, timeout, arg);
        } catch(Exception e) {
            throw new IOException("Failed to create request", e);
        }

        return executeStream(pm);
    }

    /**
     * The method string is the whole path and may carry a query; no argument pairing is done here.
     */
    public EntityAndRequest getToStreamAndRequest(String method, int timeout) throws IOException {
        final HttpGet pm;

        try {
            pm = newGet(method);
            HttpConnectionParams.setConnectionTimeout(pm.getParams(), timeout);
            HttpConnectionParams.setSoTimeout(pm.getParams(), timeout);
        } catch(Exception e) {
            throw new IOException("Failed to create request", e);
        }

        return executeStream(pm);
    }


    /**
     * Pairs become query parameters through URIBuilder, which encodes them; newDelete then joins
     * the resulting path-and-query to baseURI.
     */
    public <T> T delete(String method, Class<T> ofClazz, Object ... args) throws IOException {
        URIBuilder builder = new URIBuilder().setPath(method);
        for(int i = 0; i < args.length; i+=2) {
            builder.addParameter((String)args[i], String.valueOf(args[i+1]));
        }
        final String pathAndQuery = builder.toString();
        logger.info("DELETE PATH " + pathAndQuery);
        HttpDelete pm;
        try {
            pm = newDelete(pathAndQuery);
        } catch(Exception e) {
            throw new IOException("Failed to create request", e);
        }

        return execute(pm, response -> {
            return handleJSONResp(response, ofClazz);
        });
    }

    /**
     * A strategy to retry the request in case of http response handling failure
     */
    public interface ResponseRetryStrategy {
        /**
         * Retry an operation given the http response
         *
         * @param exception the exception that occurred while handling the http response
         * @param response the http response that occurred while handling the http response
         * @param executionCount the count of how many times the operation has been performed so far
         * @return true if we can retry the operation
         */
        boolean canRetry(IOException exception, HttpResponse response, int executionCount);
    }

    /**
     * Static, so it is initialised at class load, before any constructor or method logs through
     * it.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.api.client");

    /**
     * Status mapping shared by all JSON helpers: 204 gives null, 200 and 201 parse the body into
     * ofClazz, and any other code reads the body and throws JSONAPIClientException, which execute
     * may retry.
     */
    private <T> T handleJSONResp(HttpResponse resp, Class<T> ofClazz) throws IOException {
        int code = resp.getStatusLine().getStatusCode();
        if(code == 204) { // No content
            return null;
        } else if(code != 200 && code != 201) {
            String s = IOUtils.toString(resp.getEntity().getContent(), StandardCharsets.UTF_8);
            throw new JSONAPIClientException(code, s);
        } else {
            return JSON.parse(resp.getEntity().getContent(), ofClazz);
        }
    }

    /**
     * The default strategy; it always refuses, so execute makes exactly one attempt.
     */
    public static class NoOpResponseRetryStrategy implements ResponseRetryStrategy {
        @Override
        public boolean canRetry(IOException e, HttpResponse resp, int executionCount) {
            return false;
        }
    }

    public static class CloseCallback {
        /**
         * Volatile so a close() on one thread is seen by isClosed on others.
         */
        private volatile boolean closed = false;
        // True when the client is fully closed and thus no more responses should be generated
        public boolean isClosed() {
            return closed;
        }

        public void close() {
            closed = true;
        }
    }

    /**
     * A non-static inner class, so it can only be created with an enclosing client instance, as
     * the constructor does.
     */
    public class CustomHttpClientBuilder extends HttpClientBuilder {
        /**
         * One callback per builder, which the constructor stores on the client.
         */
        private final CloseCallback closeCallback = new CloseCallback();

        public CloseCallback getCloseCallback() {
            return closeCallback;
        }
    }
}
