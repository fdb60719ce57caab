/*
 * Lets an audited call edit its audit object before emission; AuditedCallAspect skips the no-op
 * default.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.security.audit.AuditObj;

public interface AuditTransformer {
	void transform(AuditObj obj);
	
	public static class NoopTransformer implements AuditTransformer {
		public void transform(AuditObj obj) {}
	}
}
