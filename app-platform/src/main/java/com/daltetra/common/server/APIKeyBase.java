/*
 * Data holder for an API key and its metadata.
 */
package com.daltetra.common.server;

import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;

@UIModel
public class APIKeyBase {
	public String id;
	public String key;
	@UINullable
	public String label;
	@UINullable
	public String description;
	public long createdOn;
	@UINullable
	public String createdBy;

	public String getKey() {
		return key;
	}

	public APIKeyBase() {
	}

	/**
	 * Copies the String and long fields. Strings are immutable, so the copy changes independently
	 * of the source. deepCopy relies on this.
	 */
	public APIKeyBase(APIKeyBase apiKeyBase) {
		this.id = apiKeyBase.id;
		this.key = apiKeyBase.key;
		this.label = apiKeyBase.label;
		this.description = apiKeyBase.description;
		this.createdOn = apiKeyBase.createdOn;
		this.createdBy = apiKeyBase.createdBy;
	}

	/**
	 * The secret is overwritten in place, so call this on a deepCopy when the original key value
	 * is still needed.
	 */
	public void redactKeySecret() {
		key = "******";
	}

	public APIKeyBase deepCopy() {
		return new APIKeyBase(this);
	}

	public boolean isManagedKey() {
		return false;
	}
}
