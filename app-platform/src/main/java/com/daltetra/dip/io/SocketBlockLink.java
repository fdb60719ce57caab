package com.daltetra.dip.io;

import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

import javax.net.ssl.SSLContext;

import org.apache.log4j.Logger;

/**
 * This class is a wrapper of the {@link JavaBlockLink} class to communicate
 * with a child process via a bidirectional socket.
 * The server socket is bound either to an automatically chosen port or to the
 * first usable port of the configured range.
 */
public abstract class SocketBlockLink implements AutoCloseable {
    private final int port;
    private final ServerSocket serverSocket;
    private final JavaBlockLink blockLink;
    

    public ServerSocket getServerSocket() {
		return serverSocket;
	}

	public SocketBlockLink(PortRangeParams portRange) throws IOException {
        this(portRange, null);
    }
    
    /**
     * Create a new bidirectional JSON and stream socket based link.
     * @throws IOException the socket could not be created
     */
    public SocketBlockLink(PortRangeParams portRange, SSLContext sslContext) throws IOException {
        // When ranges are disabled, port 0 lets the OS pick any free port; the actual port is read
        // back from the bound socket.
        if(!portRange.enabled) {
            serverSocket = getSocket(0, sslContext);
            port = serverSocket.getLocalPort();
            logger.info("Started a socket on port "+port);
            blockLink = new JavaBlockLink();
            return;
        }
        // This check only runs with assertions enabled; otherwise an invalid range just yields no
        // candidates and the BindException below.
        assert portRange.isValid() : "Port range not defined properly";
        ServerSocket candidateServerSocket = null;

        // Ports are tried in range order and the first one that binds wins; a port that fails to
        // bind is logged and skipped.
        for( Integer portCandidate : portRange.getRange()) {
            try {
                candidateServerSocket = getSocket(portCandidate, sslContext);
            } catch (IOException e) {
                logger.info(String.format("Socket can't use port %d", portCandidate));
                continue;
            }
            logger.info("Started a socket on port "+portCandidate);
            break;
        }
        // Null here means every candidate failed, or the range was empty.
        if(candidateServerSocket == null) {
            throw new BindException(String.format("Task failed to find usable port in range [%d, %d]", portRange.start, portRange.end));
        } else {
            serverSocket = candidateServerSocket;
            // For a ranged socket this equals the chosen candidate, since a non-zero port is bound
            // as given.
            port = serverSocket.getLocalPort();
            
        }
        blockLink = new JavaBlockLink();

    }

    public int getPort() {
        return port;
    }

    private ServerSocket getSocket(int portCandidate, SSLContext sslContext) throws IOException {

        // Allows at most 3 pending connections to queue before accept; only one child is expected
        // to connect.
        int backlog = 3;

        // With an SSL context the server socket comes from its factory, so the accepted socket is
        // TLS; otherwise it is plain TCP.
        if(sslContext != null) {
            return sslContext.getServerSocketFactory().createServerSocket(portCandidate, backlog);
        } else {
            return new ServerSocket(portCandidate, backlog);
        }
    }

    public JavaBlockLink getBlockLink() {
        return blockLink;
    }
    
    public static class SecretKernelTimeoutException extends IOException {
        private static final long serialVersionUID = 1L;
        SecretKernelTimeoutException(String message, IOException cause) {
            super(message, cause);
        }
    }
    
    /**
     * Is the remote process currently connected an operational ?
     */
    public boolean isConnected() {
        return blockLink.hasSocket();
    }
    
    public boolean isAlive() {
        return blockLink.isAlive();
    }
    
    /**
     * Wait for the remote process to connect
     * @throws IOException when the connection cannot be established
     */
    public void waitForConnection(int acceptTimeout) throws IOException {
        // Bounds accept() to acceptTimeout ms; zero means wait forever, per ServerSocket
        // semantics.
        serverSocket.setSoTimeout(acceptTimeout);
        Socket socket;
        try {
            socket = serverSocket.accept();
        } catch (SocketTimeoutException e) {
            throw new SecretKernelTimeoutException("Subprocess did not connect in " + acceptTimeout + "ms, it probably crashed at startup. Check the logs.", e);
        } catch (IOException e) {
            throw new SecretKernelTimeoutException("Subprocess failed to connect, it probably crashed at startup. Check the logs.", e);
        }
        // Disables Nagle so small request and response blocks are not held back waiting for more
        // data.
        socket.setTcpNoDelay(true);
        socket.setKeepAlive(true);
        // Only after this call does isConnected report true.
        blockLink.setSocket(socket);
    }

    /**
     * Flush the socket to force it to write any pending data.
     */
    public void flush() throws IOException {
        blockLink.flush();
    }
    
    /**
     * Send a command to the remote process.
     * @param command the command to be sent
     * @throws IOException if an error or interruption occured while sending the command
     */
    public void sendRequest(Object command) throws IOException {
        blockLink.sendRequest(command);
    }
    
    /**
     * Send a null command to the remote process.
     * @throws IOException if an error or interruption occured while sending the null command
     */
    public void sendNullCommand() throws IOException {
        blockLink.sendNullCommand();
    }
    
    /**
     * Receive a null command from the remote process.
     * @throws IOException if an error or interruption occured while waiting for the null command
     */
    public void receiveNullCommand() throws IOException {
        blockLink.receiveNullCommand();
    }
    
    /**
     * Receive a response from the remote process.
     * @param <TResp> the expected response type
     * @return the received response
     * @throws IOException if an error of interruption occured while waiting for the response
     */
    public <TResp> TResp receiveResponse(Class<? extends TResp> clazz) throws IOException {
        return blockLink.receiveResponse(clazz);
    }

    public String receiveStringResponse(int maxExpectedLength) throws IOException {
    	return blockLink.receiveStringResponse(maxExpectedLength);
    }

    public String receiveStringResponse() throws IOException {
    	return blockLink.receiveStringResponse();
    }
    
    /**
     * Receive a JSON response from the remote process.
     * @return the deserialized response
     * @throws IOException if an error or interruption occured while waiting for the response
     */
    public <TResp> TResp receiveJsonResponse(Class<? extends TResp> clazz) throws IOException {
        return blockLink.receiveJsonResponse(clazz);
    }

    public <TResp> TResp receiveJsonResponse(TypeToken<? extends TResp> typeToken) throws IOException {
        return blockLink.receiveJsonResponse(typeToken);
    }    
    
    /**
     * Send a stream to the remote process.
     * @param inputStream the stream to be sent
     * @throws IOException if an error or interruption occured while sending the stream
     */
    public void sendStream(InputStream inputStream, int blockSize) throws IOException {
        blockLink.sendStream(inputStream, blockSize);
    }
    
    /**
     * Receive a stream from the remote process and write it to the given output stream.
     * @throws IOException if an error or interruption occured while receiving the stream
     */
    public void receiveStream(OutputStream outputStream, int blockSize) throws IOException {
        blockLink.receiveStream(outputStream, blockSize);
    }
    
    @Override
    public void close() throws IOException {
        // Both closes are always attempted; if both fail, the serverSocket failure is the one
        // thrown.
        IOException ex = null;
        try {
            blockLink.close();
            logger.info("Closed socket");
        } catch(IOException e) {
            logger.warn("Failed to close socket", e); 
            ex = e;
        }
        try {
            serverSocket.close();
            logger.info("Closed serverSocket");
        } catch(IOException e) {
            logger.warn("Failed to close serverSocket", e); 
            ex = e;
        }
        if(ex != null)
            throw ex;
    }

    /**
     * Each interaction shares this link's JavaBlockLink, so interactions on one link must not
     * overlap.
     */
    protected <TResp> SocketBlockLinkInteraction<TResp> newInteraction() {
        return new SocketBlockLinkInteraction<>(blockLink);
    }
    
    private static Logger logger = Logger.getLogger("dku.block.link");
}
