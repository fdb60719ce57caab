/*
 * Wraps a servlet response stream so that bytes written through it are also counted. Both write
 * methods forward to the delegate and then add the length to a per-stream
 * WarningEmitterBigPayload, which getByteCount reads back. Flush, close, readiness and the write
 * listener pass straight through.
 */
package com.daltetra.common.server;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.WriteListener;

import java.io.IOException;

/**
 * Stream that forwards all output to the response's stream and feeds the byte count to a
 * WarningEmitterBigPayload.
 */
public class CountingServletOutputStream extends ServletOutputStream {

    private final ServletOutputStream delegate;
    private final WarningEmitterBigPayload warningEmitter = new WarningEmitterBigPayload();

    public CountingServletOutputStream(ServletOutputStream delegate) {
        this.delegate = delegate;
    }

    @Override
    public void write(int b) throws IOException {
        delegate.write(b);
        // The count is added only after the delegate write returns, so a write that throws is not
        // counted.
        warningEmitter.incrementByteCount(1);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        delegate.write(b, off, len);
        // Adds len, not b.length: writing 100 bytes at offset 10 of a 4096-byte buffer counts 100.
        warningEmitter.incrementByteCount(len);
    }

    @Override
    public void flush() throws IOException {
        delegate.flush();
    }

    @Override
    public void close() throws IOException {
        delegate.close();
    }

    @Override
    public boolean isReady() {
        return delegate.isReady();
    }

    @Override
    public void setWriteListener(WriteListener writeListener) {
        delegate.setWriteListener(writeListener);
    }

    /** Bytes written so far */
    public long getByteCount() {
        return warningEmitter.getByteCount();
    }
}
