package com.daltetra.dip.io;

/**
 * This class encapsulates an exception thrown when data in the socket isn't expected.
 */
public class SocketBlockLinkInvalidLengthException extends SocketBlockLinkException {
    /**
     * Raised when data read from the socket is not of the expected form.
     */
    private static final long serialVersionUID = 1L;

    public SocketBlockLinkInvalidLengthException(String message) {
        super(message);
    }
}
