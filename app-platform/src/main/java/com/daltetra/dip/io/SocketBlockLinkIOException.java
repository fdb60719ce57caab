package com.daltetra.dip.io;

/**
 * This class encapsulates an IOException caught when communicating on the link.
 */
public class SocketBlockLinkIOException extends SocketBlockLinkException {
    /**
     * Wraps an IOException raised while talking over the link.
     */
    private static final long serialVersionUID = 1L;

    public SocketBlockLinkIOException(String message,
            Throwable cause) {
        super(message, cause);
    }
}
