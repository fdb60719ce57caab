/*
 * Issues HTTP requests through Apache HttpClient and turns the responses into Java objects,
 * strings, streams or files, mapping error responses to exceptions. getFromJSON_GET and
 * downloadToFile each build a fresh client, add the perf interceptor and proxy settings, execute,
 * and shut the client's connection manager down in a finally block. The handle*Resp methods read
 * an already executed response by status code: 204 gives null, 200 gives the content, and every
 * other code ends in an exception. Downloads report progress and can be aborted through
 * ProgressOutputStream and DownloadAborter, which share one file stream.
 * buildPoolingHttpClientConnectionManager separately builds connection pools whose TLS setup
 * depends on its arguments.
 */
package com.daltetra.dip.util;

import com.daltetra.common.rpc.PEMUtils;
import com.daltetra.common.server.APIError;
import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.futures.FutureAborter;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.PerfUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.daltetra.dss.shadelib.org.apache.http.Header;
import com.daltetra.dss.shadelib.org.apache.http.HttpResponse;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpGet;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpHead;
import com.daltetra.dss.shadelib.org.apache.http.config.Registry;
import com.daltetra.dss.shadelib.org.apache.http.config.RegistryBuilder;
import com.daltetra.dss.shadelib.org.apache.http.conn.socket.ConnectionSocketFactory;
import com.daltetra.dss.shadelib.org.apache.http.conn.socket.PlainConnectionSocketFactory;
import com.daltetra.dss.shadelib.org.apache.http.conn.ssl.NoopHostnameVerifier;
import com.daltetra.dss.shadelib.org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import com.daltetra.dss.shadelib.org.apache.http.impl.client.DefaultHttpClient;
import com.daltetra.dss.shadelib.org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import com.daltetra.dss.shadelib.org.apache.http.ssl.SSLContexts;
import com.daltetra.dss.shadelib.org.apache.http.ssl.TrustStrategy;
import com.daltetra.dss.shadelib.org.apache.http.util.EntityUtils;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;

import javax.annotation.Nullable;
import javax.net.ssl.SSLContext;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class HTTPClientUtils extends HTTPClientBaseUtils {

    // 81 KB
    private static final int BUFFER_SIZE = 82944;

    /**
     * Fetches url with GET and parses a 200 body into ofClass, or returns null on 204. Any failure
     * is wrapped in an IOException, including an APIErrorException built by handleAPIError, so
     * callers find the API error as the cause.
     */
    public static <T> T getFromJSON_GET(final String url, final Class<T> ofClass, final Map<String, String> specialHeaders, @Nullable final ProxySettings proxySettings) throws IOException, APIError.APIErrorException {
        final HttpGet get = new HttpGet(url);
        // A null map means no extra headers. When a key repeats, setHeader replaces the earlier
        // value.
        if (specialHeaders != null) {
            for (final Map.Entry<String, String> specialHeader : specialHeaders.entrySet()) {
                get.setHeader(specialHeader.getKey(), specialHeader.getValue());
            }
        }
        final DefaultHttpClient client = new DefaultHttpClient();
        client.addRequestInterceptor(PerfUtils.MARK_HTTP_REQUEST_INTERCEPTOR);
        ProxyUtils.applyProxySettings(proxySettings, client);
        try {
            final HttpResponse resp = client.execute(get);
            try {
                return handleJSONResp(resp, ofClass, HTTPClientUtils::handleAPIError);
            } finally {
                // The entity is consumed before the outer finally shuts the connection manager
                // down, so the connection is released even when parsing throws.
                EntityUtils.consume(resp.getEntity());
            }
        } catch (final Exception e) {
            throw new IOException("Error while trying to GET url", e);
        } finally {
            client.getConnectionManager().shutdown();
        }
    }
    
    /**
     * The handler returns the exception instead of throwing it, so callers write "throw
     * handler.apply(resp)" and the compiler sees that the path ends there.
     */
    public interface ApiErrorHandler {
        IOException apply(HttpResponse t) throws IOException;
    }
    
    // Request progress on operation (100% when completed). Also is ready to manage abortion.
    private static class ProgressOutputStream extends OutputStream {
        private OutputStream underlying;
        
        // Current number of bytes copied
        private long count;
        
        // Expected number of bytes to copy. If <= 0, not known beforehand
        private long expectedLength;

        /**
         * Pass expectedLength <= 0 when the size is unknown. Progress is then reported as a raw
         * byte count rather than a percentage.
         */
        public ProgressOutputStream(final OutputStream underlying, long expectedLength) {
            this.underlying = underlying;
            this.expectedLength = expectedLength;
            count = 0;
        }
        
        /**
         * Reports progress after each write. For example, 512 bytes of an expected 2048 report
         * 25.0, while an unknown length reports 512. An interrupt raised by the progress update
         * sets the thread's interrupt flag again, closes the underlying stream and surfaces as an
         * IOException, which stops IOUtils.copy in downloadToFile.
         */
        private void incrementCount(final int amount) throws IOException {
            count += amount;
            try {
                if (expectedLength > 0) {
                    // Progress in percentage
                    FutureProgress.updateState(100D * count / expectedLength);
                } else {
                    // Progress is just absolute number of bytes
                    FutureProgress.updateState(count);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                close();
                throw new IOException(e);
            }
        }

        @Override
        public void close() throws IOException {
            underlying.close();
        }

        @Override
        public void flush() throws IOException {
            underlying.flush();
        }

        @Override
        public void write(final int b) throws IOException {
            underlying.write(b);
            incrementCount(1);
        }

        @Override
        public void write(final byte[] b) throws IOException {
            underlying.write(b);
            incrementCount(b.length);
        }

        @Override
        public void write(final byte[] b, final int off, final int len) throws IOException {
            underlying.write(b, off, len);
            incrementCount(len);
        }
    }
    
    /**
     * Downloads url into target while publishing progress and allowing the download to be aborted.
     * The special headers go only on the GET; the HEAD that probes the size is sent without them.
     */
    public static void downloadToFile(final String url, final File target, final Map<String, String> specialHeaders, @Nullable final ProxySettings proxySettings) throws IOException, APIError.APIErrorException {
        final HttpHead head = new HttpHead(url);
        final HttpGet get = new HttpGet(url);
        if (specialHeaders != null) {
            for (final Map.Entry<String, String> specialHeader : specialHeaders.entrySet()) {
                get.setHeader(specialHeader.getKey(), specialHeader.getValue());
            }
        }

        final DefaultHttpClient client = new DefaultHttpClient();
        client.addRequestInterceptor(PerfUtils.MARK_HTTP_REQUEST_INTERCEPTOR);
        ProxyUtils.applyProxySettings(proxySettings, client);
        try {
            long expectedLength;
            // A failed HEAD, or a Content-Length that Long.parseLong rejects, falls back to -1. In
            // that case progress is reported as a byte count instead of a percentage.
            try {
                // Try to get number of expected bytes
                final HttpResponse headResp = client.execute(head);
                if (headResp.containsHeader("Content-Length")) {
                    expectedLength = Long.parseLong(headResp.getFirstHeader("Content-Length").getValue());
                } else {
                    expectedLength = -1;
                }
            } catch (Exception e) {
                // Can't be sure to get the expected length
                logger.info("HEAD request not supported, assuming unbounded content", e);
                expectedLength = -1;
            }
            
            final HttpResponse resp = client.execute(get);

            try {
                int code = resp.getStatusLine().getStatusCode();
                // Only 200 is accepted. For any other code, the body is read as UTF-8 into the
                // exception message and nothing is written to target.
                if (code != 200) {
                    String s = IOUtils.toString(resp.getEntity().getContent(), "utf8");
                    throw new IOException("Unknown error while GETting: " + s);
                }
                
                final InputStream stream = resp.getEntity().getContent();

                // The resources close in reverse order: the abort hook is removed first, then the
                // progress state, then the file stream. The first argument is 1.0 with unit NONE
                // when the size is known, and 0.0 with unit SIZE otherwise, matching what
                // incrementCount reports.
                try (final OutputStream os = new ProgressOutputStream(new FileOutputStream(target), expectedLength);
                        // If size is known, a classic progress can be displayed. Otherwise we just go for a spinner.
                        final FutureProgress.AutocloseableFutureProgressState state = FutureProgress.pushAutoCloseableState("Downloading", (expectedLength > 0 ? 1.0 : 0.0), (expectedLength > 0 ? FutureProgressState.StateUnit.NONE : FutureProgressState.StateUnit.SIZE));
                        final FutureAborter.AutoCloseableAbortHook aborting = FutureAborter.pushAutoCloseableHook(new DownloadAborter(os))) {
                    // If an abort closes os from another thread, the next write fails. The catch
                    // below then aborts the GET so the socket is not left reading.
                    IOUtils.copy(stream, os);
                }
            } catch (final Exception e) {
                get.abort();
                throw e;
            } finally {
                EntityUtils.consume(resp.getEntity());
            }
        } catch (Exception e) {
            // Every failure, including the non-200 IOException above, reaches callers wrapped once
            // more under this message.
            throw new IOException("Error while trying to download URL", e);
        } finally {
            client.getConnectionManager().shutdown();
        }

    }

    // Handle aborting by closing the OutputStream. Kind of ugly but will already release the thread in most cases
    private static class DownloadAborter implements Runnable {

        /**
         * This is the same ProgressOutputStream that the copy writes to, so closing it here also
         * closes the FileOutputStream underneath.
         */
        private OutputStream os;

        public DownloadAborter(final OutputStream os) {
            this.os = os;
        }

        @Override
        public void run() {
            try {
                os.close();
            } catch (final IOException e) {
                // Don't care, only a best effort
            }
        }
    }
    
    private HTTPClientUtils() {
        // Cannot be instantiated
    }

    /**
     * A non-blank serverCertPEM takes precedence; trustAllSSLCertificates is only checked when no
     * PEM is given. Failures while building the SSL context are rethrown unchecked as
     * RuntimeException.
     */
    public static PoolingHttpClientConnectionManager buildPoolingHttpClientConnectionManager(final String serverCertPEM,
            final boolean trustAllSSLCertificates) {

        if (StringUtils.isNotBlank(serverCertPEM)) {
            // Trusted manually certificates
            logger.info("Enabling manual trust of server cert");
            try {
                // The trust store is built only from the given PEM, so the pool's https
                // connections use that material for trust instead of the JVM defaults.
                final SSLContext sslContext = SSLContexts.custom()
                        .loadTrustMaterial(PEMUtils.createTrustStoreFromPEM(serverCertPEM), null).build();
                final Registry<ConnectionSocketFactory> registry = RegistryBuilder.<ConnectionSocketFactory>create()
                        .register("http", PlainConnectionSocketFactory.INSTANCE)
                        .register("https", new SSLConnectionSocketFactory(sslContext, NoopHostnameVerifier.INSTANCE))
                        .build();

                // Set new config
                return new PoolingHttpClientConnectionManager(registry);
            } catch (final Exception e) {
                throw new RuntimeException("Failed to trust certificates", e);
            }
        } else if (trustAllSSLCertificates) {
            logger.info("Enabling trust of all certificates");
            try {
                final SSLContext sslContext = SSLContexts.custom().loadTrustMaterial(new TrustStrategy() {
                    @Override
                    public boolean isTrusted(final X509Certificate[] chain, final String authType)
                            throws CertificateException {
                        return true;
                    }
                }).build();
                final Registry<ConnectionSocketFactory> registry = RegistryBuilder.<ConnectionSocketFactory>create()
                        .register("http", PlainConnectionSocketFactory.INSTANCE)
                        .register("https", new SSLConnectionSocketFactory(sslContext, NoopHostnameVerifier.INSTANCE))
                        .build();

                // Set new config
                return new PoolingHttpClientConnectionManager(registry);
            } catch (final Exception e) {
                throw new RuntimeException("Failed to trust certificates", e);
            }
        } else {
            // Don't use any protocol factory (will use the default ones)
            return new PoolingHttpClientConnectionManager();
        }
    }

    /**
     * Only 200 and 204 count as success; any other code, including other 2xx codes, takes an error
     * path. A JSON error body goes to the handler, and any other body becomes the text of a
     * generic IOException. The content-type check uses startsWith, so "application/json;
     * charset=utf-8" also matches.
     */
    public static <T> T handleJSONResp(final HttpResponse resp, final Class<T> ofClazz, ApiErrorHandler handleAPIError)
            throws IOException {
        int code = resp.getStatusLine().getStatusCode();
        if (code == 204) {
            return null; // No content
        }
        if (code == 200) {
            return JSON.parse(resp.getEntity().getContent(), ofClazz);
        }
        if (resp.getEntity().getContentType() != null && resp.getEntity().getContentType().getValue().startsWith("application/json")) {
            logger.warn("Got response code " + code);
            throw handleAPIError.apply(resp);
        }
        logger.warn("Got response code " + code);
        String s = IOUtils.toString(resp.getEntity().getContent(), StandardCharsets.UTF_8);
        throw new IOException("Unknown error on command (HTTP code:" + code + "):" + s);
    }

    /**
     * Parses the body as an APIError and attaches the status code and every response header. When
     * getAllHeaders returns null, the headers field is left as the parsed object set it.
     */
    public static IOException handleAPIError(final HttpResponse resp) throws IOException {
        String content = IOUtils.toString(resp.getEntity().getContent(), StandardCharsets.UTF_8);
        APIError apiError = JSON.parse(content, APIError.class);
        apiError.httpStatusCode = resp.getStatusLine().getStatusCode();
        if (resp.getAllHeaders() != null) {
            apiError.headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER); // header names are case-insensitive (e.g. "Retry-after")
            for (Header header : resp.getAllHeaders()) {
                apiError.headers.put(header.getName(), header.getValue());
            }
        }
        return new APIError.APIErrorException(apiError);
    }

    /**
     * Same mapping as the response-based overload, but for a body already read into a string. No
     * headers are attached.
     */
    public static IOException handleAPIError(final int statusCode, final String content) {
        APIError apiError = JSON.parse(content, APIError.class);
        apiError.httpStatusCode = statusCode;
        return new APIError.APIErrorException(apiError);
    }

    /**
     * Same flow as the Class-based overload, with the target type given as a TypeToken so that
     * generic types such as lists can be parsed. On a non-JSON error it does not log, and its
     * message omits the status code.
     */
    public static <T> T handleJSONResp(final HttpResponse resp, final TypeToken<T> ofClazz, ApiErrorHandler handleAPIError)
            throws IOException {
        int code = resp.getStatusLine().getStatusCode();
        if (code == 204) {
            return null; // No content
        }
        if (code == 200) {
            return JSON.<T>parse(resp.getEntity().getContent(), ofClazz);
        }
        if (resp.getEntity().getContentType() != null && resp.getEntity().getContentType().getValue().startsWith("application/json")) {
            logger.warn("Got response code " + code);
            throw handleAPIError.apply(resp);
        }
        String s = IOUtils.toString(resp.getEntity().getContent(), StandardCharsets.UTF_8);
        throw new IOException("Unknown error on command: " + s);
    }

    /**
     * Reads the stream in 82944-byte chunks and encodes each chunk separately. IOUtils.read fills
     * the buffer completely unless it reaches end of stream, so only the last chunk can be short
     * and carry padding. The concatenation therefore equals encoding the whole stream at once. The
     * input stream is closed through the BufferedInputStream.
     */
    public static String encodeToBase64String(final InputStream input) throws IOException {
        StringBuilder result = new StringBuilder();
        Base64.Encoder encoder = Base64.getEncoder();

        try (BufferedInputStream bis = new BufferedInputStream(input)) {
            byte[] buffer = new byte[BUFFER_SIZE];
            int bytesRead;

            while ((bytesRead = IOUtils.read(bis, buffer)) > 0) {
                result.append(encoder.encodeToString(Arrays.copyOfRange(buffer, 0, bytesRead)));
            }
        }
        return result.toString();
    }

    public static String handleStringResp(final HttpResponse resp)
            throws IOException {
        int code = resp.getStatusLine().getStatusCode();
        if (code == 204) {
            return null; // No content
        }
        if (code == 200) {
            String contentType;
            if (null == resp.getEntity().getContentType()) {
                contentType = null;
            } else {
                contentType = resp.getEntity().getContentType().getValue();
            }
            // A 200 body is returned as UTF-8 text when there is no content type or when the type
            // starts with application/json, application/xml or text/, ignoring case. For example,
            // "Text/Plain" is returned as text, while "image/png" is returned Base64-encoded.
            if (null != contentType && !org.apache.commons.lang3.StringUtils.startsWithIgnoreCase(contentType, "application/json")
                    && !org.apache.commons.lang3.StringUtils.startsWithIgnoreCase(contentType, "application/xml")
                    && !org.apache.commons.lang3.StringUtils.startsWithIgnoreCase(contentType, "text/")) {
                InputStream inputStream = resp.getEntity().getContent();
                return encodeToBase64String(inputStream);
            }

            return IOUtils.toString(resp.getEntity().getContent(), StandardCharsets.UTF_8);
        }
        // This check uses contains rather than startsWith, unlike handleJSONResp.
        if (resp.getEntity().getContentType().getValue().contains("application/json")) {
            String s = IOUtils.toString(resp.getEntity().getContent(), StandardCharsets.UTF_8);
            JsonObject jsonObject = JSON.parse(s, JsonObject.class);
            if (jsonObject != null) {
                // A body with exactly two keys, error and message, gets a combined message. For
                // example, {"error":"NotFound","message":"no such item"} yields "NotFound: no such
                // item" with the original status code. Any other JSON object is parsed as an
                // APIError.
                if (jsonObject.entrySet().size() == 2 && jsonObject.has("error") && jsonObject.has("message")) {
                    APIError apiErr = new APIError("API call failed",
                            jsonObject.get("error").getAsString() + ": " + jsonObject.get("message").getAsString(), code);
                    throw new APIError.APIErrorException(apiErr);
                } else {
                    throw handleAPIError(resp.getStatusLine().getStatusCode(), s);
                }
            } else {
                // Reached when JSON.parse yields null for the body text.
                throw new IOException("Call failed - could not get error details: " + s);
            }
        } else {
            String s = IOUtils.toString(resp.getEntity().getContent(), StandardCharsets.UTF_8);
            throw new IOException("Unknown error on command: " + s);
        }
    }

    /**
     * On 200 the entity's stream is returned unread. The caller must read and close it, and must
     * not consume the entity first. Error responses follow the same rules as handleStringResp.
     */
    public static InputStream handleInputStreamResp(final HttpResponse resp)
            throws IOException {
        int code = resp.getStatusLine().getStatusCode();
        if (code == 204) {
            return null; // No content
        }
        if (code == 200) {

            return resp.getEntity().getContent();
        }
        if (resp.getEntity().getContentType().getValue().contains("application/json")) {
            String s = IOUtils.toString(resp.getEntity().getContent(), StandardCharsets.UTF_8);
            JsonObject jsonObject = JSON.parse(s, JsonObject.class);
            if (jsonObject != null) {
                if (jsonObject.entrySet().size() == 2 && jsonObject.has("error") && jsonObject.has("message")) {
                    APIError apiErr = new APIError("API call failed",
                            jsonObject.get("error").getAsString() + ": " + jsonObject.get("message").getAsString(), code);
                    throw new APIError.APIErrorException(apiErr);
                } else {
                    throw handleAPIError(resp.getStatusLine().getStatusCode(), s);
                }
            } else {
                throw new IOException("Call failed - could not get error details: " + s);
            }
        } else {
            String s = IOUtils.toString(resp.getEntity().getContent(), StandardCharsets.UTF_8);
            throw new IOException("Unknown error on command: " + s);
        }
    }

    /**
     * The logger is static and initialised when the class loads, so it is ready before any static
     * method runs, even though it is declared last.
     */
    private static Logger logger = Logger.getLogger("dip.http.utils");
}
