/*
 * API-key client using an admin key that also sends an X-DKU-ProxyUser header holding the auth
 * context's identifier.
 */
package com.daltetra.common.rpc;

import com.daltetra.dip.security.AuthCtx;

public class ProxyUserAPIClient extends APIKeyAuthAPIClient {

	public ProxyUserAPIClient(AuthCtx authCtx, String baseURI, String adminApiKey, boolean trustAllSSLCertificates) {
		super(baseURI, adminApiKey, trustAllSSLCertificates);
		addHeader("X-DKU-ProxyUser", authCtx.getIdentifier());
	}
}
