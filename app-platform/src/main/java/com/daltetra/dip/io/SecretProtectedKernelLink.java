/*
 * Socket link to a child process that must prove itself by sending a shared secret as its first
 * block. waitForProcess accepts connections until one sends the expected secret or the timeout
 * passes. Along the way it drops any connection whose first block has an invalid length.
 * acknowledgeLastCall runs one interaction expecting an AcknowledgeResponse and turns a missing or
 * failed reply into an exception tied to the kernel's log.
 */
package com.daltetra.dip.io;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.kernels.DSSKernelBase;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLContext;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Class to be use in code managing communication with custom code or kernels.
 */
public abstract class SecretProtectedKernelLink extends SocketBlockLink {
    /**
     * Fixed at construction and compared with String.equals against the process's first block.
     */
    private final String secret;

    public SecretProtectedKernelLink(String secret, PortRangeParams portRange, SSLContext ctx) throws IOException {
        super(portRange, ctx);
        this.secret = secret;
    }

    public SecretProtectedKernelLink(String secret, PortRangeParams portRange) throws IOException {
        super(portRange);
        this.secret = secret;
    }

    public SecretProtectedKernelLink(String secret) throws IOException {
        // A default PortRangeParams has enabled false and the full 1024..65535 range.
        super(new PortRangeParams());
        this.secret = secret;
    }

    public String getSecret() {
        return secret;
    }

    /**
     *@param timeout the time in milliseconds to wait for before exiting
     */
    public void waitForProcess(int timeout) throws IOException {
        // The expected length is the secret's UTF-8 byte count, not its char count: a 16-character
        // ASCII secret gives 16, but each non-ASCII character adds more than one byte.
        int secretBytesLength = secret.getBytes(StandardCharsets.UTF_8).length;

        int nbAttempts = 0;
        long startedWaiting = System.currentTimeMillis();
        // Elapsed time is checked only between attempts, and each waitForConnection call gets the
        // whole timeout again rather than the time that remains.
        while(!getBlockLink().hasSocket() && System.currentTimeMillis() - startedWaiting < timeout) {
            nbAttempts++;
            waitForConnection(timeout);
            try {
                // Check the secret to confirm that it is a new client
                String responseSecret = receiveStringResponse(secretBytesLength);
                if (!secret.equals(responseSecret)) {
                    // A wrong secret of the right length stops waiting at once with
                    // SecurityException; only the invalid-length case below retries.
                    throw new SecurityException("Kernel didn't reply with the secret.");
                }
                logger.info("Connected to kernel");
            } catch (SocketBlockLinkInvalidLengthException e) {
                // Stack traces and the lsof listing are logged on the first two attempts only;
                // later attempts log a short warning.
                if (nbAttempts < 3) {
                    logger.warn("Invalid initial block, socket probably hijacked by another process", e);
                    try {
                        // Runs lsof -i on the link's port to log which processes hold it; any
                        // failure here is only logged.
                        DKUtils.execAndLog(new String[] { "lsof", "-i", ":" + getPort()}, DKUtils.getEnvironment());
                    } catch (Exception e2) {
                        logger.warn("Failed to inspect", e2);
                    }
                } else {
                    logger.warn("Invalid initial block, socket probably hijacked by another process");
                }

                try {
                    getBlockLink().getSocket().close();
                } catch (Exception e2) {
                    if (nbAttempts < 3) {
                        logger.warn("Failed to close unwanted connection", e2);
                    } else {
                        logger.warn("Failed to close unwanted connection");
                    }

                }
                // Cleared so the while condition sees no socket and accepts another connection if
                // time remains.
                getBlockLink().setSocket(null);
            }
        }
        // Covers both a timeout with no connection and a loop that ended right after dropping a
        // hijacked connection.
        if (!getBlockLink().hasSocket()) {
            throw new SecurityException("Unable to establish socket connection after " + timeout + "ms and " + nbAttempts +" attempts");
        }
    }

    public void waitForProcess() throws IOException {
        // The timeout comes from dku.kernel.tcpConnectTimeoutMS and is 60000 ms when that
        // parameter is unset.
        int waitForTcpConnect = DKUApp.getParams().getIntParam("dku.kernel.tcpConnectTimeoutMS", 60000);
        waitForProcess(waitForTcpConnect);
    }


    /**
     * Request body naming the task to acknowledge; it is sent only when the task is not blank.
     */
    public static class AcknowledgeRequest {
        public final String task;

        public AcknowledgeRequest(String task) {
            this.task = task;
        }
    }

    /**
     * When ok is false, error carries the kernel error, which acknowledgeLastCall wraps into
     * SocketBlockLinkKernelException.
     */
    public static class AcknowledgeResponse {
        public boolean ok;
        public long count;
        public SocketBlockLinkInteraction.SocketBlockLinkKernelError error;
        public String reason;
    }

    public AcknowledgeResponse acknowledgeLastCall(DSSKernelBase kernel, String task, String errorMessage) throws IOException {
        try {
            SocketBlockLinkInteraction<AcknowledgeResponse> interaction = newInteraction();
            // errorMessage is used twice: as the null-response message here and as the kernel
            // exception's message when ok is false.
            interaction.withExceptionIfNullMessage(errorMessage);
            if (StringUtils.isNotBlank(task)) {
                interaction.withRequest(new AcknowledgeRequest(task));
            }
            interaction.expectsObject(AcknowledgeResponse.class);
            // Blocks until the reply arrives, unlike the async link methods.
            AcknowledgeResponse resp = interaction.executeAsync().get();
            logger.info("Got acknowledgment : " + (resp == null ? "null" : JSON.prettyLog(resp)));
            // A null reply is turned into an exception here instead of being returned.
            if (resp == null) {
                throw new SocketBlockLinkIOException("Failed to get ack", null);
            } else if (!resp.ok) {
                throw new SocketBlockLinkKernelException(errorMessage, resp.error);
            }
            return resp;
        } catch (SocketBlockLinkException e) {
            e.withLogTail(kernel);
            throw kernel.maybeRethrowAsProcessDied(e);
        }
    }

    private static Logger logger = Logger.getLogger("dku.link.secret_protected");
}
