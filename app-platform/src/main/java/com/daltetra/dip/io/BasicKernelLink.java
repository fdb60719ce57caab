package com.daltetra.dip.io;

import java.io.IOException;

import javax.net.ssl.SSLContext;

/**
 * Utility class used as a SocketBlockLink with default kernel link port and secret parameters 
 */
public class BasicKernelLink extends SecretProtectedKernelLink {

    /**
     * Each constructor only passes its arguments through to SecretProtectedKernelLink.
     */
    public BasicKernelLink(String secret, PortRangeParams portRange, SSLContext sslContext) throws IOException {
        super(secret, portRange, sslContext);
    }

    public BasicKernelLink(String secret, PortRangeParams portRange) throws IOException {
        super(secret, portRange);
    }

    public BasicKernelLink(String secret) throws IOException {
        super(secret);
    }

}
