/*
 * ProxyWriter that forwards writes to the given PrintWriter. After each write it adds the number
 * of characters written to a WarningEmitterBigPayload, which keeps the running total that
 * getByteCount returns.
 */
package com.daltetra.common.server;

import com.daltetra.dss.shadelib.org.apache.commons.io.output.ProxyWriter;

import java.io.IOException;
import java.io.PrintWriter;

public class CountingPrintWriter extends ProxyWriter {

	WarningEmitterBigPayload warningEmitter;
	
	public CountingPrintWriter(PrintWriter proxy) throws IOException {
		super(proxy);
		warningEmitter= new WarningEmitterBigPayload();
	}
	
	@Override
	public void afterWrite(final int n) {
		warningEmitter.incrementByteCount(n);
	}

	public long getByteCount() {
		return warningEmitter.getByteCount();
	}

}
