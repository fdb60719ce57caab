/*
 * Provides an abstract base for clients that call an internal HTTP API through one pooled Apache
 * HttpClient. The constructor builds that client once, choosing how TLS server certificates are
 * trusted and applying default timeouts. Subclasses supply the four request factories that turn a
 * method path into a GET, POST, PUT or DELETE. The public helpers encode arguments as JSON,
 * URL-encoded forms, multipart bodies, query strings or raw streams, execute the request, and
 * decode the response as JSON, text or a stream through HTTPClientUtils. Most helpers consume the
 * response entity so the pooled connection is released, and waitCompletion polls a job future with
 * a growing delay until it has a result.
 */
package com.daltetra.common.rpc;

import com.daltetra.common.server.APIError;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.futures.FutureAborter;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.logging.MainLoggingConfigurator;
import com.daltetra.dip.util.HTTPClientUtils;
import com.daltetra.dip.util.ProxyUtils;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.Pair;
import com.daltetra.dip.utils.PerfUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.daltetra.dss.shadelib.org.apache.http.HttpEntity;
import com.daltetra.dss.shadelib.org.apache.http.HttpResponse;
import com.daltetra.dss.shadelib.org.apache.http.NameValuePair;
import com.daltetra.dss.shadelib.org.apache.http.client.ClientProtocolException;
import com.daltetra.dss.shadelib.org.apache.http.client.config.RequestConfig;
import com.daltetra.dss.shadelib.org.apache.http.client.entity.UrlEncodedFormEntity;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpDelete;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpGet;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpPost;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpPut;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpRequestBase;
import com.daltetra.dss.shadelib.org.apache.http.client.utils.URIBuilder;
import com.daltetra.dss.shadelib.org.apache.http.client.utils.URLEncodedUtils;
import com.daltetra.dss.shadelib.org.apache.http.config.Registry;
import com.daltetra.dss.shadelib.org.apache.http.config.RegistryBuilder;
import com.daltetra.dss.shadelib.org.apache.http.conn.socket.ConnectionSocketFactory;
import com.daltetra.dss.shadelib.org.apache.http.conn.socket.PlainConnectionSocketFactory;
import com.daltetra.dss.shadelib.org.apache.http.conn.ssl.NoopHostnameVerifier;
import com.daltetra.dss.shadelib.org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import com.daltetra.dss.shadelib.org.apache.http.entity.ContentType;
import com.daltetra.dss.shadelib.org.apache.http.entity.InputStreamEntity;
import com.daltetra.dss.shadelib.org.apache.http.entity.mime.HttpMultipartMode;
import com.daltetra.dss.shadelib.org.apache.http.entity.mime.MultipartEntityBuilder;
import com.daltetra.dss.shadelib.org.apache.http.entity.mime.content.ByteArrayBody;
import com.daltetra.dss.shadelib.org.apache.http.entity.mime.content.FileBody;
import com.daltetra.dss.shadelib.org.apache.http.entity.mime.content.InputStreamBody;
import com.daltetra.dss.shadelib.org.apache.http.entity.mime.content.StringBody;
import com.daltetra.dss.shadelib.org.apache.http.impl.client.CloseableHttpClient;
import com.daltetra.dss.shadelib.org.apache.http.impl.client.HttpClientBuilder;
import com.daltetra.dss.shadelib.org.apache.http.impl.client.HttpClients;
import com.daltetra.dss.shadelib.org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import com.daltetra.dss.shadelib.org.apache.http.message.BasicNameValuePair;
import com.daltetra.dss.shadelib.org.apache.http.params.HttpConnectionParams;
import com.daltetra.dss.shadelib.org.apache.http.ssl.SSLContexts;
import com.daltetra.dss.shadelib.org.apache.http.ssl.TrustStrategy;
import com.daltetra.dss.shadelib.org.apache.http.util.EntityUtils;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.net.ssl.SSLContext;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Each instance owns its own connection pool and client, which close() shuts down.
 */
public abstract class InternalAPIClient implements AutoCloseable {
	/**
	 * Shared by every instance for request, trust-mode and close-failure logging.
	 */
	private static Logger logger = Logger.getLogger("dku.api.client");

	/**
	 * Passes no proxy settings and zero for both timeouts; Apache HttpClient treats a zero timeout
	 * as no timeout.
	 */
	protected InternalAPIClient(String baseURI, String serverCertPEM, boolean trustAllSSLCertificates) {
		this(baseURI, serverCertPEM, trustAllSSLCertificates, null, 0, 0);
	}

	protected InternalAPIClient(String baseURI, String serverCertPEM, boolean trustAllSSLCertificates, ProxySettings proxySettings, int connectTimeout, int socketTimeout) {
		this.baseURI = baseURI;
		this.connectTimeout = connectTimeout;
		this.socketTimeout = socketTimeout;

		// The getters are protected and overridable, so an override runs here during construction,
		// before any subclass field initializers have run.
		RequestConfig config  = RequestConfig.custom().setSocketTimeout(getSocketTimeout()).setConnectTimeout(getConnectTimeout()).build();
		HttpClientBuilder builder = HttpClients.custom();
		// Added first, so this interceptor runs ahead of any request interceptors registered later
		// on the builder.
		builder.addInterceptorFirst(PerfUtils.MARK_HTTP_REQUEST_INTERCEPTOR);
		ProxyUtils.applyProxySettings(proxySettings, builder);
		// A non-blank PEM takes precedence: the trust-all flag is only checked when no PEM is
		// supplied.
		if (StringUtils.isNotBlank(serverCertPEM)) {
			logger.info("Enabling manual trust of server cert");
			try {
				// With a null trust strategy, a server chain is accepted only if it validates
				// against the trust store built from the PEM; the hostname verifier on the next
				// lines accepts any host name.
				SSLContext sslContext = SSLContexts.custom().loadTrustMaterial(PEMUtils.createTrustStoreFromPEM(serverCertPEM), null).build();
				Registry<ConnectionSocketFactory> registry = RegistryBuilder.<ConnectionSocketFactory> create()
						.register("http", PlainConnectionSocketFactory.INSTANCE)
						.register("https", new SSLConnectionSocketFactory(sslContext, NoopHostnameVerifier.INSTANCE))
						.build();
				cm = new PoolingHttpClientConnectionManager(registry);
			} catch (Exception e) {
				throw new RuntimeException("Failed to trust certificates", e);
			}
		} else if (trustAllSSLCertificates) {
			logger.info("Enabling trust of all certificates");
			try {
				SSLContext sslContext = SSLContexts.custom()
						.loadTrustMaterial(new TrustStrategy() {							
							@Override
							public boolean isTrusted(X509Certificate[] chain, String authType) throws CertificateException {
								return true;
							}
						}).build();
				Registry<ConnectionSocketFactory> registry = RegistryBuilder.<ConnectionSocketFactory> create()
						.register("http", PlainConnectionSocketFactory.INSTANCE)
						.register("https", new SSLConnectionSocketFactory(sslContext, NoopHostnameVerifier.INSTANCE))
						.build();
				cm = new PoolingHttpClientConnectionManager(registry);
			} catch (Exception e) {
				throw new RuntimeException("Failed to trust certificates", e);
			}
		} else {
			// No registry is given, so the pool uses the library's default plain and TLS socket
			// factories.
			cm = new PoolingHttpClientConnectionManager();
		}

		builder.setConnectionManager(cm).setDefaultRequestConfig(config);
		// Defaults of 10 total and 10 per route; the builder keeps a reference to cm, so these
		// calls still take effect after setConnectionManager and can be changed later through the
		// setters.
		cm.setMaxTotal(10);
		cm.setDefaultMaxPerRoute(10);

		httpClient = builder.build();
	}

	@Override
	public void close() {
		try {
			httpClient.close();
		} catch (Exception e) {
			logger.warn("Failed to close API client", e);
		}
	}
	
	/**
	 * Each factory receives a method path, possibly with a query string appended, and may throw
	 * any exception; the public helpers wrap such failures in IOException with the message "Failed
	 * to create request".
	 */
	protected abstract HttpGet newGet(String method) throws Exception;
	protected abstract HttpPost newPost(String method) throws Exception;
	protected abstract HttpPut newPut(String method) throws Exception;
	protected abstract HttpDelete newDelete(String method) throws Exception;

	/**
	 * Changes the shared pool in place, so the new limit applies to later requests on this client.
	 */
	public void setMaxTotalConnections(int max) {
		cm.setMaxTotal(max);
	}

	public void setDefaultMaxConnectionsPerRoute(int max) {
		cm.setDefaultMaxPerRoute(max);
	}
	
	/**
	 * Copies every header registered through addHeader or addHeaders, then sets X-DKU-CallOrigin
	 * when a process type is known; setHeader replaces, so a registered header of that name is
	 * overwritten.
	 */
	protected void setAdditionalHeadersInRequest(HttpRequestBase req) {
		for (Map.Entry<String, String> e: additionalHeaders.entrySet()) {
			req.setHeader(e.getKey(), e.getValue());
		}
		MainLoggingConfigurator.ProcessType processType = DKUApp.getProcessType();
		if (processType != null) {
			req.setHeader("X-DKU-CallOrigin", processType.name());
		}
	}
	
	/**
	 * A second call with the same key replaces the earlier value.
	 */
	public void addHeader(String key, String value) {
		additionalHeaders.put(key, value);
	}

	public void addHeaders(Map<String, String> map) {
		for (Map.Entry<String, String> e: map.entrySet()) {
			additionalHeaders.put(e.getKey(), e.getValue());
		}
	}

	protected int getConnectTimeout() {
		return connectTimeout;
	}

	protected int getSocketTimeout() {
		return socketTimeout;
	}
	
	/**
	 * Marks the body as JSON and serializes arg with JSON.toHttpEntity.
	 */
	protected HttpPost newJSONPost(String method, Object arg) throws Exception {
		HttpPost post = newPost(method);
		post.setHeader("Content-Type", "application/json");
		post.setEntity(JSON.toHttpEntity(arg));
		return post;
	}
	
	/**
	 * The same timeout, in milliseconds, is applied to both connecting and reading; for example
	 * 30000 gives 30 seconds for each.
	 */
	protected HttpPost newJSONPost(String method, int timeout, Object arg) throws Exception {
		HttpPost post = newPost(method);
		post.setHeader("Content-Type", "application/json");
		HttpConnectionParams.setConnectionTimeout(post.getParams(), timeout);
		HttpConnectionParams.setSoTimeout(post.getParams(), timeout);
		post.setEntity(JSON.toHttpEntity(arg));
		return post;
	}

	protected HttpPut newJSONPut(String method, Object arg) throws Exception {
		HttpPut put = newPut(method);
		put.setEntity(JSON.toHttpEntity(arg));
		return put;
	}

	protected HttpPut newJSONPut(String method, int timeout, Object arg) throws Exception {
		HttpPut post = newPut(method);
		HttpConnectionParams.setConnectionTimeout(post.getParams(), timeout);
		HttpConnectionParams.setSoTimeout(post.getParams(), timeout);
		post.setEntity(JSON.toHttpEntity(arg));
		return post;
	}

	/**
	 * The entity is attached unchanged, so its own content type is what the request carries.
	 */
	protected HttpPost newAnyPost(String method, HttpEntity entity) throws Exception {
		HttpPost post = newPost(method);
		post.setEntity(entity);
		return post;
	}

	protected HttpPost newAnyPost(String method, int timeout, HttpEntity entity) throws Exception {
		HttpPost post = newPost(method);
		HttpConnectionParams.setConnectionTimeout(post.getParams(), timeout);
		HttpConnectionParams.setSoTimeout(post.getParams(), timeout);
		post.setEntity(entity);
		return post;
	}
	
	public <T> T get(String method, Class<T> ofClazz) throws IOException {
		HttpResponse resp = doSimpleGet(method);
		return handleJSONRespAndConsume(resp, ofClazz);
	}
	
	public <T> T get(String method, TypeToken<T> ofClazz) throws IOException {
		HttpResponse resp = doSimpleGet(method);
		return handleJSONRespAndConsume(resp, ofClazz);
	}

	/**
	 * Returns the raw response without consuming it; callers must pass it to a consuming handler
	 * so the connection goes back to the pool.
	 */
	private HttpResponse doSimpleGet(String method) throws IOException, ClientProtocolException {
		HttpGet get;
		try {
			get = newGet(method);
		} catch (Exception e) {
			throw new IOException("Failed to create request", e);
		}
		return httpClient.execute(get);
	}

	public <T> T getForm(String method, Class<T> ofClazz, Object... args) throws IOException {
		HttpResponse resp = doGetWithForm(method, args);
		return handleJSONRespAndConsume(resp, ofClazz);
	}

	public <T> T getForm(String method, TypeToken<T> ofClazz, Object... args) throws IOException {
		HttpResponse resp = doGetWithForm(method, args);
		return handleJSONRespAndConsume(resp, ofClazz);
	}

	public String getFormToString(String method, Object... args) throws IOException {
		HttpResponse resp = doGetWithForm(method, args);
		return handleStringRespAndConsume(resp);
	}

	private HttpResponse doGetWithForm(String method, Object... args)
			throws IOException, ClientProtocolException {
		HttpGet get = prepareGetWithForm(method, args);
		return httpClient.execute(get);
	}

	/**
	 * args must alternate a String name and a value; a non-String name throws ClassCastException
	 * and an odd count reads past the end of the array.
	 */
	private HttpGet prepareGetWithForm(String method, Object... args)
					throws IOException {
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		for (int i = 0; i < args.length; i +=2) {
			// String.valueOf turns a null value into the text "null" rather than omitting the
			// pair.
			nvps.add(new BasicNameValuePair((String)args[i], String.valueOf(args[i+1])));
		}
		try {
			// With no args the path ends with a bare "?"; for example ("a", 1, "b", "x y")
			// produces method?a=1&b=x+y.
			return newGet(method + "?" + URLEncodedUtils.format(nvps, StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw new IOException("Failed to create request", e);
		}
	}

	/**
	 * No consume step here, unlike the JSON and string variants: the response body is handed to
	 * the caller through handleInputStreamResp.
	 */
	public InputStream getToInputStream(String method) throws IOException {
		HttpGet get;
		try {
			get = newGet(method);
		} catch (Exception e) {
			throw new IOException("Failed to create request", e);
		}
		return handleInputStreamResp(httpClient.execute(get));
	}

	public InputStream getFormToInputStream(String method, Object... args) throws IOException {
		HttpGet get = prepareGetWithForm(method, args);
		return handleInputStreamResp(httpClient.execute(get));
	}
	
	/**
	 * Unlike most helpers, this overload registers an abort hook, so the blocking call can be
	 * interrupted from outside.
	 */
	public <T> T postObject(String method, Class<T> ofClazz, final Object arg) throws IOException {
		final HttpPost pm;
		try {
			pm = newJSONPost(method, arg);
		} catch (Exception e) {
			throw new IOException("Failed to create request", e);
		}
		// When run, the hook aborts pm, which makes a blocked execute fail; the try-with-resources
		// closes the handle when the block ends, on success or on exception.
		try (FutureAborter.AutoCloseableAbortHook aborter = FutureAborter.pushAutoCloseableHook(new Runnable() {
			@Override
			public void run() {
				pm.abort();
			}
		})) {
			HttpResponse resp = httpClient.execute(pm);
			return handleJSONRespAndConsume(resp, ofClazz);
		}  catch (APIError.APIErrorException e) {
            throw e;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
	}

	/**
	 * Holds the text body of a response together with its header name/value pairs in the order the
	 * response lists them.
	 */
	public static class ResponseStringWithHeaders {
		public String response;
		public List<Pair<String, String>> headers = new ArrayList<>();
	}

	public ResponseStringWithHeaders postObjectToStringResponseAndHeaders(String method, final Object arg) throws IOException {
		final HttpPost pm;
		try {
			pm = newJSONPost(method, arg);
		} catch (Exception e) {
			throw new IOException("Failed to create request", e);
		}
		try (FutureAborter.AutoCloseableAbortHook aborter = FutureAborter.pushAutoCloseableHook(new Runnable() {
			@Override
			public void run() {
				pm.abort();
			}
		})) {
			HttpResponse resp = httpClient.execute(pm);
			ResponseStringWithHeaders ret = new ResponseStringWithHeaders();
			// Headers are read before the body is consumed; headers with blank names are dropped,
			// and repeated names stay as separate pairs.
			ret.headers = Arrays.stream(resp.getAllHeaders()).filter(h -> StringUtils.isNotBlank(h.getName())).map(h -> new Pair<String, String>(h.getName(), h.getValue())).collect(Collectors.toList());
			ret.response = handleStringRespAndConsume(resp);
			return ret;
		}  catch (APIError.APIErrorException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	public <T> T putObject(String method, Class<T> ofClazz, final Object arg) throws IOException {
		final HttpPut pm;
		try {
			pm = newJSONPut(method, arg);
		} catch (Exception e) {
			throw new IOException("Failed to create request", e);
		}
		try (FutureAborter.AutoCloseableAbortHook aborter = FutureAborter.pushAutoCloseableHook(new Runnable() {
			@Override
			public void run() {
				pm.abort();
			}
		})) {
			HttpResponse resp = httpClient.execute(pm);
			return handleJSONRespAndConsume(resp, ofClazz);
		}  catch (APIError.APIErrorException e) {
            throw e;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
	}

	/**
	 * Unlike the untimed Class overload, no abort hook is registered and exceptions from execute
	 * or decoding propagate unwrapped.
	 */
	public <T> T postObject(String method, int timeout, Class<T> ofClazz, final Object arg) throws IOException {
		final HttpPost pm;
		try {
			pm = newJSONPost(method, timeout, arg);
		} catch (Exception e) {
			throw new IOException("Failed to create request", e);
		}
		HttpResponse resp = httpClient.execute(pm);
		return handleJSONRespAndConsume(resp, ofClazz);
	}

	public <T> T postObject(String method, TypeToken<T> ofClazz, final Object arg) throws IOException {
		HttpPost pm = createPostObject(method, arg);
		return executePostObject(pm, ofClazz);
	}

	/**
	 * Splitting creation from execution lets a caller keep a reference to the request before
	 * executePostObject runs it.
	 */
	public HttpPost createPostObject(String method, final Object arg) throws IOException {
		final HttpPost pm;
		try {
			pm = newJSONPost(method, arg);
		} catch (Exception e) {
			throw new IOException("Failed to create request", e);
		}
		return pm;
	}
	
	/**
	 * Executes a request built elsewhere, usually by createPostObject, and decodes and consumes
	 * the JSON response.
	 */
	public <T> T executePostObject(HttpPost pm, TypeToken<T> ofClazz) throws IOException {
		HttpResponse resp = httpClient.execute(pm);
		return handleJSONRespAndConsume(resp, ofClazz);
	}

	
	/**
	 * This TypeToken variant, unlike the Class one, runs without an abort hook or exception
	 * wrapping.
	 */
	public <T> T putObject(String method, TypeToken<T> ofClazz, final Object arg) throws IOException {
		final HttpPut pm;
		try {
			pm = newJSONPut(method, arg);
		} catch (Exception e) {
			throw new IOException("Failed to create request", e);
		}
		HttpResponse resp = httpClient.execute(pm);
		return handleJSONRespAndConsume(resp, ofClazz);
	}

	public <T> T postObject(String method, int timeout, TypeToken<T> ofClazz, final Object arg) throws IOException {
		final HttpPost pm;
		try {
			pm = newJSONPost(method, timeout, arg);
		} catch (Exception e) {
			throw new IOException("Failed to create request", e);
		}
		HttpResponse resp = httpClient.execute(pm);
		return handleJSONRespAndConsume(resp, ofClazz);
	}

	/**
	 * Sends args as a UTF-8 URL-encoded form body; for example ("id", 7, "force", true) posts
	 * id=7&force=true.
	 */
	public <T> T postFormToJSON(String method, Class<T> ofClazz, Object... args) throws IOException {
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		for (int i = 0; i < args.length; i +=2) {
			nvps.add(new BasicNameValuePair((String)args[i], String.valueOf(args[i+1])));
		}
		final HttpPost post;
		try {
			post = newAnyPost(method, new UrlEncodedFormEntity(nvps, StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw new IOException("Failed to create request", e);
		}
		HttpResponse resp = httpClient.execute(post);
		return handleJSONRespAndConsume(resp, ofClazz);
	}

    /**
     * The file part is always named "file" and sent as application/octet-stream under the given
     * fileName; form fields are appended after it.
     */
    public <T> T postFormAndFileToJSON(String method, Class<T> ofClazz, File file, String fileName, Object... args) throws IOException {
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        builder.addPart("file", new FileBody(file, ContentType.DEFAULT_BINARY, fileName));
        return postFormAndMultipartToJSON(method, ofClazz, builder, args);
    }

    public <T> T postFormAndFileToJSON(String method, Class<T> ofClazz, InputStream file, String fileName, Object... args) throws IOException {
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        builder.addPart("file", new InputStreamBody(file, ContentType.DEFAULT_BINARY, fileName));
        return postFormAndMultipartToJSON(method, ofClazz, builder, args);
    }

    public <T> T postFormAndFileToJSON(String method, Class<T> ofClazz, byte[] file, String fileName, Object... args) throws IOException {
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        builder.addPart("file", new ByteArrayBody(file, ContentType.DEFAULT_BINARY, fileName));
        return postFormAndMultipartToJSON(method, ofClazz, builder, args);
    }

	/**
	 * BROWSER_COMPATIBLE mode is set by every caller before delegating here; the argument list is
	 * logged at info level before encoding.
	 */
	private <T> T postFormAndMultipartToJSON(String method, Class<T> ofClazz, MultipartEntityBuilder builder, Object... args)
            throws IOException, ClientProtocolException {
        logger.info("postFormAndMultiPart");
        logger.info("ARGS " + StringUtils.join(args, " "));
        for (int i=0; i<args.length; i +=2) {
            // Each field becomes its own text part with content type multipart/form-data and UTF-8
            // charset, using the same name/value pairing as the form helpers.
            builder.addPart((String)args[i], new StringBody(String.valueOf(args[i+1]), ContentType.MULTIPART_FORM_DATA.withCharset(StandardCharsets.UTF_8)));
        }
        final HttpPost post;
        try {
        	HttpEntity entity = builder.build();
            post = newAnyPost(method, entity);
		} catch (Exception e) {
			throw new IOException("Failed to create request", e);
		}
        HttpResponse resp = httpClient.execute(post);
        return handleJSONRespAndConsume(resp, ofClazz);
    }

	public <T> T postFormToJSON(String method, TypeToken<T> ofClazz, Object... args) throws IOException {
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		for (int i = 0; i < args.length; i +=2) {
			nvps.add(new BasicNameValuePair((String)args[i], String.valueOf(args[i+1])));
		}
		final HttpPost post;
		try {
			post = newAnyPost(method, new UrlEncodedFormEntity(nvps, StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw new IOException("Failed to create request", e);
		}
		HttpResponse resp = httpClient.execute(post);
		return handleJSONRespAndConsume(resp, ofClazz);
	}

	public <T> T postFormToJSON(String method, int timeout, Class<T> ofClazz, Object... args) throws IOException {
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		for (int i = 0; i < args.length; i +=2) {
			nvps.add(new BasicNameValuePair((String)args[i], String.valueOf(args[i+1])));
		}
		final HttpPost post;
		try {
			post = newAnyPost(method, timeout, new UrlEncodedFormEntity(nvps, StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw new IOException("Failed to create request", e);
		}
		HttpResponse resp = httpClient.execute(post);
		return handleJSONRespAndConsume(resp, ofClazz);
	}

	public <T> T postFormToJSON(String method, int timeout, TypeToken<T> ofClazz, Object... args) throws IOException {
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		for (int i = 0; i < args.length; i +=2) {
			nvps.add(new BasicNameValuePair((String)args[i], String.valueOf(args[i+1])));
		}
		final HttpPost post;
		try {
			post = newAnyPost(method, timeout, new UrlEncodedFormEntity(nvps, StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw new IOException("Failed to create request", e);
		}
		HttpResponse resp = httpClient.execute(post);
		return handleJSONRespAndConsume(resp, ofClazz);
	}
	
	public String postFormToStringV(String method, Object... args) throws IOException {
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		for (int i = 0; i < args.length; i +=2) {
			nvps.add(new BasicNameValuePair((String)args[i], String.valueOf(args[i+1])));
		}
		final HttpPost post;
		try {
			post = newAnyPost(method, new UrlEncodedFormEntity(nvps, StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw new IOException("Failed to create request", e);
		}
		HttpResponse resp = httpClient.execute(post);
		return handleStringRespAndConsume(resp);
	}
	
	
	/**
	 * Same as the varargs form helpers but takes the name/value pairs as a List, with the same
	 * even-length and String-name rules.
	 */
	public String postFormToString(String method, List<Object> args) throws IOException {
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		for (int i = 0; i < args.size(); i +=2) {
			nvps.add(new BasicNameValuePair((String)args.get(i), String.valueOf(args.get(i+1))));
		}
		final HttpPost post;
		try {
			post = newAnyPost(method, new UrlEncodedFormEntity(nvps, StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw new IOException("Failed to create request", e);
		}
		HttpResponse resp = httpClient.execute(post);
		return handleStringRespAndConsume(resp);
	}
	
	/**
	 * Returns the response body as text after the shared status and error handling of
	 * handleStringResp.
	 */
	public String postJSONToString(String method, Object body) throws IOException {
		final HttpPost post;
		try {
			post = newJSONPost(method, body);
		} catch (Exception e) {
			throw new IOException("Failed to create request", e);
		}
		HttpResponse resp = httpClient.execute(post);
		return handleStringRespAndConsume(resp);
	}

	/**
	 * Posts a caller-built entity under an abort hook, with the same rethrow and wrap rules as
	 * postObject.
	 */
	public <T> T postAnyToJSON(String method, Class<T> ofClazz, final HttpEntity entity) throws IOException {
		final HttpPost pm;
		try {
			pm = newAnyPost(method, entity);
		} catch (Exception e) {
			throw new IOException("Failed to create request", e);
		}
		try (FutureAborter.AutoCloseableAbortHook aborter = FutureAborter.pushAutoCloseableHook(new Runnable() {
			@Override
			public void run() {
				pm.abort();
			}
		})) {
			HttpResponse resp = httpClient.execute(pm);
			return handleJSONRespAndConsume(resp, ofClazz);
		}  catch (APIError.APIErrorException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}
		
	}

	/**
	 * Returns null when the server answers 204, since postJSONToStreamAndRequest then returns no
	 * pair.
	 */
	public HttpEntity postJSONToStream(String method, Object arg) throws IOException {
		// A 204 response yields no entity and request
		EntityAndRequest entityAndRequest = postJSONToStreamAndRequest(method, arg);
		return entityAndRequest == null ? null : entityAndRequest.entity;
	}

	/**
	 * Only 200 and 204 count as success; any other code, including other 2xx codes, ends in an
	 * exception.
	 */
	public EntityAndRequest postJSONToStreamAndRequest(String method, Object arg) throws IOException
	{
		final HttpPost pm;
		try {
			pm = newJSONPost(method, arg);
		} catch (Exception e) {
			throw new IOException("Failed to create request", e);
		}
		HttpResponse resp = httpClient.execute(pm);
		int code = resp.getStatusLine().getStatusCode();
		// The empty body is consumed so the connection is released before returning null.
		if (code == 204) {
			EntityUtils.consume(resp.getEntity());
			return null;
		} else if (code == 200) {
			// The entity is returned unread and unconsumed, together with the request, so the
			// caller owns the open stream and its connection until it reads or releases them.
			return new EntityAndRequest(resp.getEntity(), pm);
		} else {

			// JSON error bodies are turned into the error thrown by
			// HTTPClientUtils.handleAPIError; any other body is read as UTF-8 text into the
			// IOException message, and the finally block consumes the entity in both cases.
			if (resp.getEntity().getContentType().getValue().startsWith("application/json")) {
				try {
					throw HTTPClientUtils.handleAPIError(resp);
				} finally {
					EntityUtils.consume(resp.getEntity());
				}
			} else {
				try {
					String s = IOUtils.toString(resp.getEntity().getContent(), StandardCharsets.UTF_8);
					throw new IOException("Unknown error on command: " + s);
				} finally {
					EntityUtils.consume(resp.getEntity());
				}

			}
		}
	}

	public HttpEntity postFormToStream(String method, Object... args) throws IOException {
		return postFormToStreamWithTimeoutInternal(method, null, args);
	}

	public HttpEntity postFormToStreamWithTimeout(String method, Integer socketTimeout, Object... args) throws IOException {
		return postFormToStreamWithTimeoutInternal(method, socketTimeout, args);
	}

	/**
	 * A null socketTimeout keeps the client-wide request config; otherwise only this request gets
	 * the new read timeout while the connect timeout stays the client default.
	 */
	private HttpEntity postFormToStreamWithTimeoutInternal(String method, Integer socketTimeout, Object[] args) throws IOException {
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		for (int i = 0; i < args.length; i +=2) {
			nvps.add(new BasicNameValuePair((String)args[i], String.valueOf(args[i+1])));
		}
		final HttpPost post;
		try {
			post = newAnyPost(method, new UrlEncodedFormEntity(nvps, StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw new IOException("Failed to create request", e);
		}
		if (socketTimeout != null) {
			RequestConfig config = RequestConfig.custom().setSocketTimeout(socketTimeout).setConnectTimeout(getConnectTimeout()).build();
			post.setConfig(config);
		}
		HttpResponse resp = httpClient.execute(post);
		int code = resp.getStatusLine().getStatusCode();
		if (code == 204) {
			EntityUtils.consume(resp.getEntity());
			return null;
		} else if (code == 200) {
			// Same 200 contract as postJSONToStreamAndRequest: the caller receives an unconsumed
			// entity and must read or consume it to free the connection.
			return resp.getEntity();
		} else {

			if (resp.getEntity().getContentType().getValue().startsWith("application/json")) {
				try {
					logger.error("received error code " + code);
					throw HTTPClientUtils.handleAPIError(resp);
				} finally {
					EntityUtils.consume(resp.getEntity());
				}
			} else {
				try {
					String s = IOUtils.toString(resp.getEntity().getContent(), StandardCharsets.UTF_8);
					throw new IOException("Unknown error on command: " + s);
				} finally {
					EntityUtils.consume(resp.getEntity());
				}

			}
		}
	}

	/**
	 * Parameters go into the query string through URIBuilder, which encodes them; with no args the
	 * path is used alone.
	 */
	public <T> T delete(String method, Class<T> ofClazz, Object... args) throws IOException {
		URIBuilder builder = new URIBuilder().setPath(method);
		for (int i = 0; i < args.length; i += 2) {
			builder.addParameter((String) args[i], String.valueOf(args[i + 1]));
		}
		// For example setPath("/items") with ("id", 3) gives /items?id=3, which is logged and
		// passed to newDelete.
		String pathAndQuery = builder.toString();
		logger.info("DELETE PATH " + pathAndQuery);
		final HttpDelete pm;
		try {
			pm = newDelete(pathAndQuery);
		} catch (Exception e) {
			throw new IOException("Failed to create request", e);
		}
		HttpResponse resp = httpClient.execute(pm);
		return handleJSONRespAndConsume(resp, ofClazz);
	}

	/**
	 * Uses HTTPClientUtils.handleAPIError as the default error handler; the overload below accepts
	 * a custom one.
	 */
	public <T> T handleJSONResp(HttpResponse resp, Class<T> ofClazz) throws IOException {
		return handleJSONResp(resp, ofClazz, HTTPClientUtils::handleAPIError);
	}

	public <T> T handleJSONResp(HttpResponse resp, Class<T> ofClazz, HTTPClientUtils.ApiErrorHandler apiErrorHandle) throws IOException {
		return HTTPClientUtils.handleJSONResp(resp, ofClazz, apiErrorHandle);
	}

	public <T> T handleJSONResp(HttpResponse resp, TypeToken<T> ofClazz) throws IOException {
		return handleJSONResp(resp, ofClazz, HTTPClientUtils::handleAPIError);
	}

	public <T> T handleJSONResp(HttpResponse resp, TypeToken<T> ofClazz, HTTPClientUtils.ApiErrorHandler apiErrorHandle) throws IOException {
		return HTTPClientUtils.handleJSONResp(resp, ofClazz, apiErrorHandle);
	}

	/**
	 * The finally block consumes the entity even when decoding throws, so the connection returns
	 * to the pool; without it, ten unreleased responses would exhaust the default pool and later
	 * requests would wait for a connection.
	 */
	private <T> T handleJSONRespAndConsume(HttpResponse resp, Class<T> ofClazz) throws IOException {
		try {
			return handleJSONResp(resp, ofClazz);
		} finally {
			EntityUtils.consume(resp.getEntity());
		}
	}

	private <T> T handleJSONRespAndConsume(HttpResponse resp, TypeToken<T> ofClazz) throws IOException {
		try {
			return handleJSONResp(resp, ofClazz);
		} finally {
			EntityUtils.consume(resp.getEntity());
		}
	}

	public String handleStringResp(HttpResponse resp) throws IOException {
		return HTTPClientUtils.handleStringResp(resp);
	}

	private String handleStringRespAndConsume(HttpResponse resp) throws IOException {
		try {
			return handleStringResp(resp);
		} finally {
			EntityUtils.consume(resp.getEntity());
		}
	}

	/**
	 * Does not consume the response, since the returned stream still needs the entity's content.
	 */
	public InputStream handleInputStreamResp(HttpResponse resp) throws IOException {
		return HTTPClientUtils.handleInputStreamResp(resp);
	}

	/**
	 * Pairs a response entity with the request that produced it; the constructor is
	 * package-private, so only code in this package creates instances.
	 */
	public static class EntityAndRequest {
		public HttpRequestBase request;
		public HttpEntity entity;

		EntityAndRequest(HttpEntity entity, HttpRequestBase request) {
			this.entity = entity;
			this.request = request;
		}
	}

	/**
	 * When the stream passed to postFormAndStreamToJSON also implements this, it is handed the
	 * request's output stream before the body is copied.
	 */
	public interface DataDestinationNotifier extends Consumer<OutputStream> {};

	/**
	 * Extra headers kept for the lifetime of the client and copied onto requests by
	 * setAdditionalHeadersInRequest.
	 */
	private Map<String, String> additionalHeaders = new HashMap<String, String>();
	
	/**
	 * Fetches the current state of a job by its jobId from a fixed futures path, decoding with the
	 * caller's type token.
	 */
	public <T> FutureResponse<T> getFuture(FutureResponse<T> fr, TypeToken<FutureResponse<T>> clazz) throws Exception {
		return get("/dip/publicapi/futures/" + fr.jobId, clazz);
	}

	/**
	 * Waits without collecting log lines and discards the final future.
	 */
	public <T> void waitCompletion(FutureResponse<T> initialFutureResponse) throws Exception {
		waitCompletion(initialFutureResponse, new TypeToken<FutureResponse<T>>() {}, null, null);
	}

	/**
	 * Polls until hasResult is true; the last fetched future is returned, and a null prefix is
	 * treated as empty.
	 */
	public <T> FutureResponse<T> waitCompletion(FutureResponse<T> fr, TypeToken<FutureResponse<T>> clazz, @Nullable DKUtils.SmartLogTailBuilder logTailBuilder, @Nullable String prefix) throws Exception {
		String finalPrefix = StringUtils.isBlank(prefix) ? "" : prefix;
		// The sleep grows by 25 ms per poll up to 500 ms: 25, 50, 75 and so on reach the cap on
		// the 20th sleep after about 4.75 seconds of earlier waiting, then stay at 500.
		int delay = 25;
		// To avoid duplicated lines when retrieving log in batch
		int lastAddedLineIndex = -1;
		while (!fr.hasResult) {
			if (logTailBuilder != null && fr.log != null && !fr.log.lines.isEmpty()) {
				// Indices carry over between polls, so each fetched log is treated as starting
				// from the same first line: with 3 lines then 5 lines, indices 0 to 2 are appended
				// first and only 3 and 4 later; a shorter later log adds nothing.
				while (lastAddedLineIndex < fr.log.lines.size() - 1) {
					lastAddedLineIndex += 1;
					logTailBuilder.appendLine(finalPrefix + fr.log.lines.get(lastAddedLineIndex));
				}
			}
			Thread.sleep(delay);
			// Sleep comes before the fetch, so even a job that finishes at once costs at least one
			// 25 ms wait when the initial future had no result.
			delay = Math.min(delay + 25, 500);
			fr = getFuture(fr, clazz);
		}
		// Adding further logs that did not appear in last future batch, if any
		if (logTailBuilder != null && fr.log != null && !fr.log.lines.isEmpty()) {
			while (lastAddedLineIndex < fr.log.lines.size() - 1) {
				lastAddedLineIndex += 1;
				logTailBuilder.appendLine(finalPrefix + fr.log.lines.get(lastAddedLineIndex));
			}
		}
		return fr;
	}

	
	/**
	 * Unlike the other form helpers, args go into the query string and the body is the raw stream
	 * sent as application/octet-stream.
	 */
	public <T> T postFormAndStreamToJSON(String method, Class<T> ofClazz, final InputStream is, Object... args) throws IOException {
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		for (int i = 0; i < args.length; i +=2) {
			nvps.add(new BasicNameValuePair((String)args[i], String.valueOf(args[i+1])));
		}
		final HttpPost post;
		try {
			post = newPost(method + "?" + URLEncodedUtils.format(nvps, StandardCharsets.UTF_8));
			post.setHeader("Content-Type", "application/octet-stream");
			// The entity is built with no known length and reads the stream as it is written out.
			post.setEntity(new InputStreamEntity(is) {
				@Override
				public void writeTo(final OutputStream outStream) throws IOException {
					if (is instanceof DataDestinationNotifier) {
						((DataDestinationNotifier)is).accept(outStream);
					}
					super.writeTo(outStream);
				}
			});
    	} catch (Exception e) {
			throw new IOException("Failed to create request", e);
		}
		HttpResponse resp = httpClient.execute(post);
		return handleJSONRespAndConsume(resp, ofClazz);
	}
	
	/**
	 * Built once in the constructor and shared by every request; closed by close().
	 */
	private CloseableHttpClient httpClient;
	protected String baseURI;
	/**
	 * Milliseconds; zero when the short constructor is used.
	 */
	private final int connectTimeout;
	private final int socketTimeout;
	/**
	 * The same pool the client uses, so the connection-limit setters act on live traffic.
	 */
	private final PoolingHttpClientConnectionManager cm;
}
