/*
 * Wraps a servlet response so that the volume written through its output stream or its writer can
 * be read back. Each accessor creates its counting wrapper on the first call and returns the same
 * object afterwards, so every write goes through one counter.
 */
package com.daltetra.common.server;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpServletResponseWrapper;

import java.io.IOException;
import java.io.PrintWriter;

public class CountingHttpServletResponseWrapper extends HttpServletResponseWrapper {

	public CountingHttpServletResponseWrapper(HttpServletResponse response) {
        super(response);
    }

	private CountingServletOutputStream countingStream;
    private CountingPrintWriter proxyWriter;
    private PrintWriter writer;

    @Override
    public ServletOutputStream getOutputStream() throws IOException {
        if (countingStream == null) {
            countingStream = new CountingServletOutputStream(getResponse().getOutputStream());
        }
        return countingStream;
    }
    
    @Override
    public PrintWriter getWriter() throws IOException {
        if (proxyWriter == null){
        	proxyWriter = new CountingPrintWriter(getResponse().getWriter());
            // getWriter must return a PrintWriter, so the counting ProxyWriter is wrapped in one.
            // Counting happens in the inner writer.
            writer = new PrintWriter(proxyWriter);
        }
        return writer;
    }

	public long getByteCount() {
		// If both the stream and the writer were obtained, only the stream's count is reported.
		if (countingStream != null) return countingStream.getByteCount();
		if (proxyWriter != null) return proxyWriter.getByteCount();
		return 0;
	}
}
