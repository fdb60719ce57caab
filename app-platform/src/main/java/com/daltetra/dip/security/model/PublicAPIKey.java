/*
 * Abstract API key model that adds an expiry time to the base key; the copy constructor copies it
 * along with the base fields.
 */
package com.daltetra.dip.security.model;

import com.daltetra.common.server.APIKeyBase;
import com.daltetra.j2ts.annotations.UIModel;

@UIModel
public abstract class PublicAPIKey extends APIKeyBase
{
	public long expiresOn;

	public PublicAPIKey() {}

	public PublicAPIKey(PublicAPIKey other) {
		super(other);
		this.expiresOn = other.expiresOn;
	}
}
