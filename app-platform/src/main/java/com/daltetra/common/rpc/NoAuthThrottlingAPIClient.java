/*
 * Wraps each of the parent client's four postObject overloads in a retry loop that re-sends the
 * request when the server answers HTTP 429. executeWithRetry runs the supplied call; on a 429 it
 * sleeps on the calling thread and loops, until the failure count passes maxRetries, then rethrows
 * the original exception. Any other APIErrorException is rethrown at once, and other IOExceptions
 * pass straight through because they are not caught.
 */
package com.daltetra.common.rpc;

import com.daltetra.common.server.APIError;
import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.utils.DKULogger;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class NoAuthThrottlingAPIClient extends NoAuthAPIClient {

	private final int maxRetries;
	private final int defaultSleepSeconds;
	private static final DKULogger logger = DKULogger.getLogger("dku.api.intercom.noauththrottlingapiclient");

	public NoAuthThrottlingAPIClient(String url, boolean trustAllCerts, ProxySettings proxySettings,
			int connectionTimeout, int socketTimeout, int maxRetries, int defaultSleepSeconds) {
		super(url, trustAllCerts, proxySettings, connectionTimeout, socketTimeout);
		this.maxRetries = maxRetries;
		this.defaultSleepSeconds = defaultSleepSeconds;
	}

	@FunctionalInterface
	private interface RequestExecutor<T> {
		T execute() throws IOException;
	}

	/**
	 * attempt counts failures, so with maxRetries 3 the request is sent at most 4 times: failures
	 * 1 to 3 sleep and retry, and the 4th failure has attempt 4 > 3 and rethrows.
	 */
	private <T> T executeWithRetry(RequestExecutor<T> executor) throws IOException {

		int attempt = 0;

		while (true) {
			try {
				if (attempt > 0) {
					logger.info("Retrying query " + baseURI);
				}
				return executor.execute();

			} catch (APIError.APIErrorException e) {

				attempt++;
				APIError error = ((APIError) e.error);

				// Is this a throttling error and are we still under the retry limit?
				if (error.httpStatusCode != null && error.httpStatusCode.intValue() == 429 && attempt <= maxRetries) {

					// Wait until we can try again
					long sleepSeconds = defaultSleepSeconds;
					if (error.headers != null) {
						String retryAfterHeader = error.headers.get("retry-after");
						if (retryAfterHeader != null) {
							try {
								// One second is added to the header value, so "retry-after: 5"
								// sleeps 6 seconds; a value that is not a whole number, such as an
								// HTTP date, leaves defaultSleepSeconds in place.
								sleepSeconds = Long.parseLong(retryAfterHeader) + 1;
							} catch (NumberFormatException nfe) {
								logger.warn("Could not parse retry-after header: " + retryAfterHeader
										+ ". Using " + sleepSeconds + " instead");
							}
						}
					}
					logger.warn(String.format("HTTP 429. Waiting %d seconds and retry (%d/%d)", sleepSeconds, attempt,
							maxRetries));
					try {
						TimeUnit.SECONDS.sleep(sleepSeconds);
					} catch (InterruptedException ie) {
						// The interrupt flag is restored before converting to IOException, so
						// callers further up can still see that the thread was interrupted.
						Thread.currentThread().interrupt();
						throw new IOException("Interrupted while waiting to retry", ie);
					}
				} else {

					if (error.httpStatusCode != null && error.httpStatusCode.intValue() == 429) {
						logger.error("Too many retries (" + maxRetries + "), giving up.");
					}
					// Rethrow original exception
					throw e;
				}
			}
		}
	}

	@Override
	public <T> T postObject(String method, Class<T> ofClazz, Object arg) throws IOException {
		// The lambda calls the parent's matching overload, so each retry sends the whole request
		// again with the same arguments.
		return executeWithRetry(() -> super.postObject(method, ofClazz, arg));
	}

	@Override
	public <T> T postObject(String method, int timeout, Class<T> ofClazz, Object arg) throws IOException {
		return executeWithRetry(() -> super.postObject(method, timeout, ofClazz, arg));
	}

	@Override
	public <T> T postObject(String method, TypeToken<T> ofClazz, Object arg) throws IOException {
		return executeWithRetry(() -> super.postObject(method, ofClazz, arg));
	}

	@Override
	public <T> T postObject(String method, int timeout, TypeToken<T> ofClazz, Object arg) throws IOException {
		return executeWithRetry(() -> super.postObject(method, timeout, ofClazz, arg));
	}

}
