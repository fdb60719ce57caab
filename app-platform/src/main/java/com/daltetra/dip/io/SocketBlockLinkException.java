/*
 * Base for link failures that can carry a log tail, attached after construction by one of two
 * fluent setters returning this, so a call like throw e.withLogTail(tail) works inline.
 */
package com.daltetra.dip.io;

import com.daltetra.dip.exceptions.ExceptionWithLogTail;
import com.daltetra.dip.kernels.IDSSKernelBase;
import com.daltetra.dip.utils.SmartLogTail;

import java.io.IOException;

public abstract class SocketBlockLinkException extends IOException implements ExceptionWithLogTail {
    private static final long serialVersionUID = 1L;

    private SmartLogTail logTail;

    public SocketBlockLinkException(String message) {
        super(message);
    }

    public SocketBlockLinkException(String message, Throwable cause) {
        super(message, cause);
    }

    @Override
    public SmartLogTail getLogTail() {
        return logTail;
    }

    public SocketBlockLinkException withLogTail(SmartLogTail logTail) {
        this.logTail = logTail;
        return this;
    }

    /**
     * Waits on the kernel's shutdown with the argument 500 before reading its tail, so the tail
     * holds what the kernel logged while stopping.
     */
    public SocketBlockLinkException withLogTail(IDSSKernelBase kernel) {
        kernel.waitForShutdownNoException(500L);
        this.logTail = kernel.getLogTail();
        return this;
    }
}
