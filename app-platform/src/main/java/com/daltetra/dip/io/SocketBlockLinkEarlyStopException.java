package com.daltetra.dip.io;

/**
 * This class encapsulates the exception thrown when the caller consumer prematurely stops reading the stream
 */
public class SocketBlockLinkEarlyStopException extends SocketBlockLinkException {
    /**
     * Raised when the local consumer of a received stream fails, not the remote side.
     */
    private static final long serialVersionUID = 1L;

    public SocketBlockLinkEarlyStopException(String message,
            Throwable cause) {
        super(message, cause);
    }
}
