/*
 * Frames data over one socket as blocks, each a four-byte big-endian length followed by that many
 * bytes, where a zero length marks a null command or the end of a stream. The socket is attached
 * through setSocket, and every send and receive method shares its streams, channels and int
 * buffers, so each side must read blocks in the order the other writes them. Streams of data
 * travel as a run of non-empty blocks closed by an empty one, through sendStream, the output
 * stream wrapper and the two receiveStream methods. AsyncJavaLink layers a multiplexed request
 * protocol on top: a sender thread writes queued START, CANCEL, STOP and PING messages, a receiver
 * thread reads state messages and routes payloads to pending requests by id, and both stop through
 * close or clean.
 */
package com.daltetra.dip.io;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.input.CloseShieldInputStream;
import com.daltetra.dss.shadelib.org.apache.commons.io.input.NullInputStream;
import com.daltetra.dss.shadelib.org.apache.commons.lang3.StringUtils;
import com.daltetra.dss.shadelib.reactor.core.Disposable;
import com.daltetra.dss.shadelib.reactor.core.publisher.Flux;
import com.daltetra.dss.shadelib.reactor.core.publisher.FluxSink;
import com.google.common.io.ByteStreams;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import javax.annotation.Nullable;

import org.apache.log4j.Logger;

/**
 * Transmits blocks of data / commands over a socket, in a request/response style.
 * Each block is prefixed by its length as a big-endian int.
 *
 * Do note that this class does *NOT* handle the provision of sockets: the socket is given through {@link #setSocket(Socket)}.
 */
public class JavaBlockLink implements AutoCloseable {
    /**
     * Set only through setSocket; the request, response and null-command methods check it and
     * throw IllegalStateException while it is null.
     */
    private Socket socket;
    private InputStream inputStream;
    private OutputStream outputStream;
    /**
     * Separate four-byte buffers for reading and writing lengths let the AsyncJavaLink sender and
     * receiver threads frame blocks at the same time without sharing one; in big-endian order a
     * length of 300 goes out as the bytes 00 00 01 2C.
     */
    private ByteBuffer readIntBuffer = ByteBuffer.allocate(4);
    private ByteBuffer writeIntBuffer;
    /**
     * Channel views of the socket streams, used only by sendInt and receiveInt, while block bodies
     * go through the streams themselves.
     */
    private ReadableByteChannel inputChannel;
    private WritableByteChannel outputChannel;

    /**
     * Created lazily by getAsyncLink and closed by close; isAlive reports false once it has been
     * closed.
     */
    private AsyncJavaLink asyncLink;

    private static final Logger logger = Logger.getLogger("dku.block.link");

    private static final int MAX_JSON_SAMPLE_LOG_LENGTH = 120;

    public JavaBlockLink() throws IOException {
        readIntBuffer.order(ByteOrder.BIG_ENDIAN);
        writeIntBuffer = ByteBuffer.allocate(4);
        writeIntBuffer.order(ByteOrder.BIG_ENDIAN);
    }

    /**
     * Passing null clears the streams and channels without closing the previous socket; a non-null
     * socket replaces all four at once.
     */
    public void setSocket(Socket socket) throws IOException {
        this.socket = socket;
        if (socket == null) {
            inputStream = null;
            outputStream = null;
            inputChannel = null;
            outputChannel = null;
        } else {
            inputStream = socket.getInputStream();
            outputStream = socket.getOutputStream();
            inputChannel = Channels.newChannel(inputStream);
            outputChannel = Channels.newChannel(outputStream);
        }
    }

    public boolean hasSocket() {
        return socket != null;
    }

    /**
     * Synchronized like getAsyncLink so asyncLink is read consistently; a link that never created
     * an async link counts as alive whenever a socket is set.
     */
    public synchronized boolean isAlive() {
        return socket != null && (asyncLink == null || !asyncLink.closed);
    }

    public Socket getSocket() {
        return socket;
    }

    /**
     * sendStream and the output stream wrapper flush on their own, but sendRequest,
     * sendStringRequest and sendNullCommand do not, so callers flush after them.
     */
    public void flush() throws IOException {
        outputStream.flush();
    }

    /**
     * The length sent is the UTF-8 byte count, not the character count: {"a":"é"} has 9 characters
     * but goes out with length 10.
     */
    public void sendRequest(Object command) throws IOException {
        if (socket == null) {
            throw new IllegalStateException("The connection has not been established");
        }
        String commandData = JSON.json(command);
        byte[] commandBytes = commandData.getBytes(StandardCharsets.UTF_8);
        sendInt(commandBytes.length);
        sendBytes(commandBytes);

        if (logger.isTraceEnabled()) {
            logger.trace("Sent\n" + commandData);
        }
    }

    /**
     * Same framing as sendRequest for a string that is already serialized.
     */
    public void sendStringRequest(String commandData) throws IOException {
        if (socket == null) {
            throw new IllegalStateException("The connection has not been established");
        }
        byte[] commandBytes = commandData.getBytes(StandardCharsets.UTF_8);
        sendInt(commandBytes.length);
        sendBytes(commandBytes);

        if (logger.isTraceEnabled()) {
            logger.trace("Sent\n" + commandData);
        }

    }

    /**
     * Sends a "null" command, i.e. a zero-length block
     */
    public void sendNullCommand() throws IOException {
        if (socket == null) {
            throw new IllegalStateException("The connection has not been established");
        }
        // A length with no body; the receiving side tells it apart from a data block only by the
        // zero.
        sendInt(0);
        logger.trace("Sent null command");
    }

    /**
     * Waits to receive a "null" command (a zero-length block), fails if a non-empty block is received instead
     */
    public void receiveNullCommand() throws IOException {
        if (socket == null) {
            throw new IllegalStateException("The connection has not been established");
        }
        int blockLength = receiveInt();
        if (blockLength == 0) {
            logger.trace("Got null command");
            return;
        }
        // When the length is not zero, its body is left unread on the socket when this is thrown.
        throw new IllegalStateException("Got a non-null command");
    }

    /**
     * Unlike receiveJsonResponse, an empty block is not turned into null here; its empty string is
     * handed to the parser.
     */
    public <TResp> TResp receiveResponse(Class<? extends TResp> clazz) throws IOException {
        return JSON.parse(receiveStringResponse(), clazz);
    }

    /**
     * A negative maxExpectedLength disables the size check, as the no-argument overload does;
     * otherwise a longer block is rejected before any body byte is read, e.g. limit 1024 and
     * length 5000 throws with "5000 > 1024".
     */
    public String receiveStringResponse(int maxExpectedLength) throws IOException {
        if (socket == null) {
            throw new IllegalStateException("The connection has not been established");
        }
        int blockLength = receiveInt();

        if (logger.isTraceEnabled()) {
            logger.trace("Received " + blockLength + " bytes");
        }
        if (maxExpectedLength >= 0 && blockLength > maxExpectedLength) {
            throw new SocketBlockLinkInvalidLengthException("An unexpected block length has been received: " + blockLength + " > " + maxExpectedLength);
        }

        // A negative length passes the check above and is rejected by receiveBytes instead.
        byte[] blockData = receiveBytes(blockLength);

        String blockString = new String(blockData, StandardCharsets.UTF_8);

        if (logger.isTraceEnabled()) {
            logger.trace("Received\n" + blockString);
        }

        return blockString;
    }

    public String receiveStringResponse() throws IOException {
        return receiveStringResponse(-1);
    }


    /**
     * Synchronized so concurrent callers share one AsyncJavaLink; its constructor needs the socket
     * already set, since it puts a 90-second read timeout on it and starts the sender, with a
     * 5-second keep-alive, and the receiver.
     */
    public synchronized AsyncJavaLink getAsyncLink() {
        if (asyncLink == null) {
            asyncLink = new AsyncJavaLink(90, 5);
        }
        return asyncLink;
    }


    /**
     * A zero-length block returns null without reading further, so callers must treat null as an
     * empty response; otherwise the body is parsed straight from the received bytes.
     */
    public <TResp> TResp receiveJsonResponse(Class<? extends TResp> clazz) throws IOException {
        if (socket == null) {
            throw new IllegalStateException("The connection has not been established");
        }
        int blockLength = receiveInt();
        if (logger.isTraceEnabled()) {
            logger.trace("Received " + blockLength + " bytes");
        }

        if (blockLength == 0) {
            return null;
        }

        byte[] blockData = receiveBytes(blockLength);
        if (logger.isTraceEnabled()) {
            logger.trace("Received json:\n" + new String(blockData, StandardCharsets.UTF_8));
        }
        return JSON.parse(new ByteArrayInputStream(blockData), clazz);
    }

    /**
     * Same as the Class overload but for generic types given as a TypeToken, and without logging
     * the JSON body.
     */
    public <TResp> TResp receiveJsonResponse(TypeToken<? extends TResp> clazz) throws IOException {
        if (socket == null) {
            throw new IllegalStateException("The connection has not been established");
        }
        int blockLength = receiveInt();
        if (logger.isTraceEnabled()) {
            logger.trace("Received " + blockLength + " bytes");
        }

        if (blockLength == 0) {
            return null;
        }

        byte[] blockData = receiveBytes(blockLength);
        return JSON.parse(new ByteArrayInputStream(blockData), clazz);
    }

    /**
     * Sends all the data of an InputStream, without closing it
     */
    public void sendStream(InputStream stream, int maxChunkSize) throws IOException {
        // The buffer size bounds each block: a 10-byte stream with maxChunkSize 4 goes out as
        // blocks of 4, 4 and 2 bytes, then the end block. A read of 0 sends nothing, because a
        // zero-length block would end the stream early on the receiving side.
        byte[] block = new byte[maxChunkSize];
        int read = stream.read(block);
        while (read >= 0) {
            if (read == 0) {
                logger.info("Empty read from stream");
            } else {
                if (logger.isTraceEnabled()) {
                    logger.trace("Sending " + read + " bytes");
                }
                sendInt(read);
                sendBytes(block, read);
            }
            read = stream.read(block);
        }
        // Sent once the source reports end of stream with -1, then flushed so the receiver gets
        // the whole stream.
        sendInt(0);
        flush();
    }

    /**
     * Creates an OutputStream that writes to the socket as blocks of at most maxChunkSize bytes,
     * and sends the closing zero-length block on close
     */
    public WrappedSocketBlockLinkOutputStream sendStreamAsync(final int maxChunkSize) {
        return new WrappedSocketBlockLinkOutputStream(this, maxChunkSize);
    }
    /**
     * Each write becomes one or more blocks sent straight to the socket; this class buffers
     * nothing, so flush only flushes the link's socket stream.
     */
    public static class WrappedSocketBlockLinkOutputStream extends OutputStream {

        private final JavaBlockLink link;
        private final int maxChunkSize;
        /**
         * Both flags start false and are only ever set to true.
         */
        private boolean sentClose;
        private boolean gotErrorOnSend;

        WrappedSocketBlockLinkOutputStream(JavaBlockLink link, int maxChunkSize) {
            this.link = link;
            this.maxChunkSize = maxChunkSize;
            sentClose = false;
            gotErrorOnSend = false;
        }

        @Override
        public void write(int b) throws IOException {
            // We want the right hand side to be between 0 and 255
            write( new byte[] { (byte) (b & 0xFF) }, 0, 1);
        }

        @Override
        public void write(byte[] b) throws IOException {
            write(b,0, b.length);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            // Splits len bytes into blocks of at most maxChunkSize, e.g. off 2, len 10,
            // maxChunkSize 4 sends bytes 2-5, 6-9 and 10-11 as blocks of 4, 4 and 2. A len of 0
            // sends no block, which matters because an empty block would end the stream.
            for(int p = 0; p < len; p += maxChunkSize) {
                final int s = p;
                final int e = Math.min(len, p + maxChunkSize);
                final int l = e - s;
                try {
                    link.sendInt(l);
                    // sendBytes takes the length before the offset, so l comes before s + off.
                    link.sendBytes(b, l, s + off);
                } catch (IOException ex) {
                    //If an error happens on an inner write, we don't mess with the stream, we just let the outermost call fail
                    //If there was another packet after this that we manage to send through, we would prevent the EOF
                    //This check guarantee that once an error happened, it stays that way for this final flush and send.
                    gotErrorOnSend = true;
                    throw ex;
                }
            }
        }

        @Override
        public void flush() throws IOException {
            link.flush();
        }

        @Override
        public void close() throws IOException {
            //Make sure "close" is idempotent
            if(!sentClose && !gotErrorOnSend) { //Don't send the close block when an error happened, just leave it open
                sentClose = true;
                link.sendInt(0);
                link.flush();
            }
        }
    }

    /**
     * Enumerates the blocks received on this link as input streams,
     * until a zero-length block is received.
     */
    private class ReceiverInputStreamEnumerator implements Enumeration<InputStream> {
        /**
         * Set once the zero-length block is seen; SequenceInputStream then stops asking for
         * elements.
         */
        private boolean done = false;

        @Override
        public boolean hasMoreElements() {
            return !done;
        }

        @Override
        public InputStream nextElement() {
            int blockSize;
            try {
                // nextElement cannot throw a checked exception, so the IOException is wrapped
                blockSize = receiveInt();
            } catch (IOException e) {
                throw new WrappedIOException(e);
            }
            // The end block maps to an empty stream, so SequenceInputStream reads -1 from it,
            // finds no more elements and reports end of stream.
            if(blockSize == 0) {
                done = true;
                return new NullInputStream();
            } else {
                // Limit the socket stream to this block, and shield it so that closing the block doesn't close the socket stream
                CloseShieldInputStream notClosingInputStream = new CloseShieldInputStream(inputStream);
                // Every block wraps the same socket stream, so a block must be read to its end
                // before the next header is read; SequenceInputStream only moves on once the
                // current limited stream is exhausted.
                return ByteStreams.limit(notClosingInputStream, blockSize);
            }
        }
    }

    /**
     * Carries an IOException out of {@link ReceiverInputStreamEnumerator#nextElement()},
     * which cannot throw checked exceptions. The stream returned by {@link #receiveStream()} unwraps it.
     */
    private static class WrappedIOException
        extends RuntimeException
    {
        public WrappedIOException(IOException cause)
        {
            super(cause);
        }


        /**
         * The cast holds because the only constructor takes an IOException.
         */
        public IOException unwrap() {
            return (IOException) this.getCause();
        }
    }

    /**
     * Obtains an InputStream that will read until the next zero length block
     * The stream is fully drained/consumed when closed
     * @return The input stream that can be used to read the stream until it is ended.
     */
    public InputStream receiveStream()
    {
        // SequenceInputStream asks the enumerator for its first element while being constructed,
        // so the first length header is read here and a failure at that point surfaces as
        // WrappedIOException rather than IOException.
        return new SequenceInputStream(new ReceiverInputStreamEnumerator())
        {
            // Each read override turns the WrappedIOException raised while fetching the next block
            // header back into the original IOException, so callers see the checked type.
            @Override
            public int read()
                throws IOException
            {
                try
                {
                    return super.read();
                }
                catch(WrappedIOException e)
                {
                    throw e.unwrap();
                }
            }

            @Override
            public int read(byte[] b)
                throws IOException
            {
                try
                {
                    return super.read(b);
                }
                catch(WrappedIOException e)
                {
                    throw e.unwrap();
                }
            }

            @Override
            public int read(byte[] b, int off, int len)
                throws IOException
            {
                try
                {
                    return super.read(b,off,len);
                }
                catch(WrappedIOException e)
                {
                    throw e.unwrap();
                }
            }

            /**
             * Reads the remaining blocks up to the zero-length block before closing,
             * so that the link is left positioned after this stream.
             */
            @Override
            public void close() throws IOException
            {
                // Draining reads every remaining block through this stream up to the end block, so
                // the next call on the link starts at a fresh header even if the caller stopped
                // reading early.
                ByteStreams.exhaust(this);
                super.close();
            }
        };
    }

    /**
     * Copies the blocks received on the link into the given stream, until a zero-length block is received
     */
    public void receiveStream(OutputStream stream, int maxChunkSize) throws IOException {
        // Unlike the InputStream form, this writes each block's bytes to the given stream as they
        // arrive and returns after the zero-length block, which leads to no write at all.
        int blockLength;
        do {
            blockLength = receiveInt();
            if (logger.isTraceEnabled()) {
                logger.trace("Received " + blockLength + " bytes");
            }
            // Don't allocate more than maxChunkSize for the buffer
            final int chunkLength = Math.min(blockLength, maxChunkSize);
            byte[] blockData = new byte[chunkLength];
            // A block larger than the buffer is read in pieces, e.g. length 10 with maxChunkSize 4
            // reads at most 4, 4 and 2 bytes; a read may return fewer, and the loop continues from
            // the running total.
            for (int read = 0; read < blockLength;) {
                int chunkRead;
                try {
                    // Socket failures and destination failures are wrapped in different exception
                    // types so callers can tell which side failed.
                    chunkRead = inputStream.read(blockData, 0, Math.min(chunkLength, blockLength - read));
                } catch (IOException e) {
                    throw new ReceiveFromSocketIOException("Failed to read from socket block link", e);
                }
                if(chunkRead < 0) {
                    throw new EOFException("Unexpected end of stream while reading block (" + read + " read)");
                } else {
                    try {
                        stream.write(blockData, 0, chunkRead);
                        read += chunkRead;
                    } catch (IOException e) {
                        throw new ReceiveToStreamIOException("Failed to write", e);
                    }
                }
            }
        } while (blockLength > 0);
    }

    /**
     * Marks a failed socket read in receiveStream(OutputStream, int), as opposed to
     * ReceiveToStreamIOException for a failed write to the destination.
     */
    public static class ReceiveFromSocketIOException extends IOException {
        private static final long serialVersionUID = 1L;
        public ReceiveFromSocketIOException(String message, IOException e) {
            super(message, e);
        }
    }
    public static class ReceiveToStreamIOException extends IOException {
        private static final long serialVersionUID = 1L;
        public ReceiveToStreamIOException(String message, IOException e) {
            super(message, e);
        }
    }

    /**
     * Stops the async link first, which queues STOP and waits for its threads while the socket is
     * still open, then closes the socket; the field keeps its reference, so hasSocket still
     * returns true afterwards.
     */
    @Override
    public void close() throws IOException {
        if (asyncLink != null) {
            asyncLink.close();
        }
        if (socket != null) {
            try {
                socket.close();
                logger.info("Closed socket");
            } catch (IOException e) {
                logger.warn("Failed to close socket", e);
                throw e;
            }
        }
    }

    /**
     * Writes the length as four big-endian bytes, looping until the channel has taken all four.
     */
    private void sendInt(int x) throws IOException {
        writeIntBuffer.clear();
        writeIntBuffer.putInt(x);
        writeIntBuffer.flip();
        while (writeIntBuffer.hasRemaining()) {
            outputChannel.write(writeIntBuffer);
        }
    }

    private void sendBytes(byte[] x) throws IOException {
        sendBytes(x, x.length);
    }
    /**
     * The two-argument form sends from the start of the array; the three-argument form takes
     * length before offset, the reverse of OutputStream.write.
     */
    private void sendBytes(byte[] x, int length) throws IOException {
        outputStream.write(x, 0, length);
    }

    private void sendBytes(byte[] x, int length, int offset) throws IOException {
        outputStream.write(x, offset, length);
    }

    /**
     * A header can arrive split across reads, e.g. 2 bytes and then 2 more, so the loop reads
     * until all four are in; end of stream before that, even mid-header, raises EOFException.
     */
    private int receiveInt() throws IOException {
        readIntBuffer.clear();
        while(readIntBuffer.hasRemaining()){
            logger.trace("Read an int");
            int read = inputChannel.read(readIntBuffer);
            if(read < 0) {
                throw new EOFException();
            }
        }
        readIntBuffer.flip();
        return readIntBuffer.getInt();
    }

    /**
     * Blocks until exactly length bytes arrive; IOUtils.readFully throws EOFException if the
     * stream ends first.
     */
    private byte[] receiveBytes(int length) throws IOException {
        if (length < 0) {
            throw new SocketBlockLinkInvalidLengthException("Wire protocol received a block length of " + length);
        }
        byte[] x = new byte[length];
        IOUtils.readFully(inputStream, x);
        return x;
    }

    protected <TResp> SocketBlockLinkInteraction<TResp> newInteraction() {
        return new SocketBlockLinkInteraction<>(this);
    }

    /**
     * Shape of the payload that follows a FAILED state message; the fields are filled by JSON
     * parsing.
     */
    public static class ExceptionFromLink {
        String pythonExceptionPath;
        String message;
    }

    /**
     * Raised for async requests: built from an ExceptionFromLink when a FAILED state arrives, or
     * from a plain message for protocol errors, shutdown or a closed link.
     */
    public static class RequestFailedException extends RuntimeException {
        public String pythonExceptionPath;
        public RequestFailedException(String message) {
            super(message);
        }
        public RequestFailedException(ExceptionFromLink message) {
            super(message.message);
            this.pythonExceptionPath = message.pythonExceptionPath;
        }
    }

    /**
     * One in-flight async request: the id keys pendingRequests and comes back in state messages,
     * the payload is sent after START, and each RUNNING payload is parsed to responsePayloadType
     * and pushed into sink.
     */
    private static class ActiveRequest<ResponseType> {
        Class<ResponseType> responsePayloadType;
        FluxSink<ResponseType> sink;
        String id;
        Object requestPayload;
    }

    /**
     * Sent by the sender thread inside ActionMessage; STOP and PING go out without a requestId,
     * START and CANCEL with one.
     */
    enum ActionMessageType {
        START, CANCEL, STOP, PING
    }

    /**
     * Read by the receiver thread; RUNNING and FAILED are each followed by a payload block, the
     * other states carry none.
     */
    enum StateMessageType {
        RUNNING, FAILED, SUCCEEDED, STOPPED, CANCELLED, ALIVE
    }

    /**
     * Stays null for the PING and STOP messages the sender builds.
     */
    private static abstract class Message {
        @Nullable
        String requestId;
    }

    static class ActionMessage extends Message {
        ActionMessageType action;
    }

    static class StateMessage extends Message {
        StateMessageType state;
    }

    /**
     * Queue entry for the sender thread; only STOP is built with the one-argument constructor, so
     * its request stays null.
     */
    private static class Action<ResponseType> {
        ActiveRequest<ResponseType> request;
        ActionMessageType type;
        public Action(ActionMessageType type) {
            this.type = type;
        }
        public Action(ActionMessageType type, ActiveRequest<ResponseType> request) {
            this.type = type;
            this.request = request;
        }

    }

    /**
     * Two executor threads share the socket: RequestSender is the only writer and ResponseReceiver
     * the only reader, so request callers never touch the socket and only enqueue actions.
     * pendingRequests and closed are shared with those callers, and changes to them are guarded by
     * synchronizing on this object.
     */
    public class AsyncJavaLink {

        private final ExecutorService executor = Executors.newFixedThreadPool(2);
        private final LinkedBlockingQueue<Action<?>> actionsQueue = new LinkedBlockingQueue<>();
        private final Map<String, ActiveRequest<?>> pendingRequests = new ConcurrentHashMap<>();
        /**
         * Idle time in seconds after which the sender stops waiting and sends a PING.
         */
        private final int keepAliveInternalSeconds;

        /**
         * Set by close or clean; once true, new requests are refused with "AsyncLink is closed".
         */
        private boolean closed = false;

        /**
         * The read timeout applies to every later read on this socket, so a receiver that waits
         * longer than readTimeoutSeconds for a message gets a timeout exception and cleans up the
         * link.
         */
        private AsyncJavaLink(int readTimeoutSeconds, int keepAliveInternalSeconds) {
            this.keepAliveInternalSeconds = keepAliveInternalSeconds;
            try {
                socket.setSoTimeout(readTimeoutSeconds * 1000);
            } catch (SocketException e) {
                throw new RuntimeException("Could not set TCP timeout", e);
            }
            // The pool has exactly two threads, one for each of these tasks.
            executor.submit(new RequestSender());
            executor.submit(new ResponseReceiver());
        }

        private <T> T receive(Class<T> clazz) throws IOException {
            T resp = JavaBlockLink.this.receiveJsonResponse(clazz);
            if (logger.isTraceEnabled()) {
                logger.trace("RECV " + JSON.log(resp));
            }
            return resp;
        }

        private void send(Object obj) throws IOException {
            if (logger.isTraceEnabled()) {
                logger.trace("SEND " + JSON.log(obj));
            }
            JavaBlockLink.this.sendRequest(obj);

        }

        private class RequestSender implements Runnable {
            @Override
            public void run() {
                logger.info("Sender started");
                try {
                    while (true) {
                        // Waiting at most keepAliveInternalSeconds wakes an idle sender to ping,
                        // e.g. with 5 seconds and no requests, one PING goes out every 5 seconds.
                        Action<?> action = actionsQueue.poll(keepAliveInternalSeconds, TimeUnit.SECONDS);
                        if (action == null) {
                            //send a ping since no action was submitted for a while
                            ActionMessage ping = new ActionMessage();
                            ping.action = ActionMessageType.PING;
                            send(ping); //throw on error
                        } else {
                            ActionMessage message = new ActionMessage();
                            message.action = action.type;
                            // STOP ends the loop after it is sent, leaving the receiver running
                            // until it reads STOPPED or fails.
                            if (action.type == ActionMessageType.STOP) {
                                logger.info("Graceful shutdown requested, sender stops now");
                                send(message); //throw on error
                                break;
                            } else {
                                // START and CANCEL both send the id message first; only START is
                                // followed by the request payload block.
                                message.requestId = action.request.id;
                                send(message); //throw on error
                                if(action.type == ActionMessageType.START) {
                                    send(action.request.requestPayload); //throw on error
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any send failure, or the interrupt from shutdownNow while polling, ends the
                    // sender and fails every pending request through clean.
                    logger.error("Error processing action", e);
                    clean(e);
                }
                logger.info("Sender completed");
            }
        }

        private class ResponseReceiver implements Runnable {
            @Override
            public void run() {
                logger.info("Receiver started");
                try {
                    while (true) {
                        StateMessage message = receive(StateMessage.class); //throw on error
                        // A null state or blank id is a protocol error: it ends the receiver and
                        // fails every pending request.
                        if (message.state == null) {
                            throw error("Message state cannot be null");
                        } else if (message.state == StateMessageType.ALIVE) {
                            continue;
                        } else if (message.state == StateMessageType.STOPPED) {
                            logger.info("Graceful shutdown requested, receiver stops now");
                            clean(null);
                            break;
                        } else {
                            if (StringUtils.isBlank(message.requestId)) {
                                throw error("requestId cannot be null");
                            }
                            @SuppressWarnings("unchecked")
                            ActiveRequest<Object> request = (ActiveRequest<Object>) pendingRequests.get(message.requestId);
                            // An unknown id is logged, and for RUNNING and FAILED the following
                            // payload block is read and dropped so the next read starts at a state
                            // message again.
                            if (request == null) {
                                logger.warn("No pending request with id " + message.requestId);
                                if (message.state == StateMessageType.FAILED || message.state == StateMessageType.RUNNING) {
                                    receive(JsonElement.class); // read and discard the payload that follows
                                }
                            } else {
                                // RUNNING may arrive many times per request and each payload
                                // becomes one element of the Flux; SUCCEEDED completes it,
                                // CANCELLED ends it without a signal, and FAILED errors it with
                                // the received message.
                                switch (message.state) {
                                    case RUNNING:
                                        request.sink.next(receive(request.responsePayloadType)); //throw on error
                                        break;
                                    // SUCCEEDED completes the sink and then falls into the
                                    // CANCELLED removal, so both drop the id from pendingRequests.
                                    case SUCCEEDED:
                                        request.sink.complete();
                                        // fall through
                                    case CANCELLED:
                                        synchronized (AsyncJavaLink.this) {
                                            pendingRequests.remove(request.id);
                                        }
                                        break;
                                    case FAILED:
                                        ExceptionFromLink error = receive(ExceptionFromLink.class); //throw on error
                                        request.sink.error(new RequestFailedException(error));
                                        synchronized (AsyncJavaLink.this) {
                                            pendingRequests.remove(request.id);
                                        }
                                        break;
                                    default:
                                        throw error("Unhandled state " + message.state);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    logger.error("Error receiving message", e);
                    clean(e);
                }
                logger.info("Receiver completed");
            }

        }

        /**
         * Returns rather than throws so callers write throw error(...) and the compiler sees the
         * branch end.
         */
        private RequestFailedException error(String e) {
            logger.error(e);
            return new RequestFailedException(e);
        }

        /**
         * Ends the link from either thread or from close: marks it closed, interrupts both threads
         * through shutdownNow and errors every pending request with the reason's message chain,
         * e.g. "AsyncLink shutdown: " followed by the causes. Being synchronized, it cannot
         * interleave with the registration step in asyncStreamRequest.
         */
        private synchronized void clean(Exception reason) {
            closed = true;
            logger.info("Cleaning started");
            executor.shutdownNow();
            String requestFailedMessage = "AsyncLink shutdown" + (reason != null ? ": " + ExceptionUtils.getMessageWithCauses(reason) : "");
            for (ActiveRequest<?> request : pendingRequests.values()) {
                request.sink.error(new RequestFailedException(requestFailedMessage));
            }
            // Cleared so a second call, e.g. from close after the receiver already cleaned, does
            // not signal the same sinks again.
            pendingRequests.clear();

            logger.info("Cleaning done");
        }

        /**
         * Marks closed first so no new request is accepted, then queues STOP behind any pending
         * actions so those are sent before it, and waits for both threads for the time in the
         * dku.async.link.termination.timeout parameter, 60 seconds as the given default. Every
         * path past the closed check ends in clean, failing whatever is still pending.
         */
        private void close() {
            synchronized (this) {
                if (closed) {
                    logger.info("Closing AsyncLink was already requested");
                    return;
                }
                closed = true;
            }
            logger.info("Closing AsyncLink");
            try {
                actionsQueue.put(new Action<>(ActionMessageType.STOP));
                executor.shutdown();
                if (!executor.awaitTermination(DKUApp.getParams().getIntParam("dku.async.link.termination.timeout", 60), TimeUnit.SECONDS)) {
                    logger.error("Time out when waiting for sender and receiver threads to complete");
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                logger.info("Interrupted while closing AsyncLink", e);
            } finally {
                clean(null);
            }
            logger.info("AsyncLink is closed");
        }

        /**
         * Blocks the calling thread until the request ends and returns the last RUNNING payload,
         * or null if none came; a FAILED state is thrown by blockLast.
         */
        public <ResponseType> ResponseType request(Object request, Class<ResponseType> responsePayloadType) {
            return asyncStreamRequest(request, responsePayloadType).blockLast();
        }

        /**
         * Nothing is registered or sent until subscription, and each subscription registers a new
         * id and sends its own START. The closed and executor checks share the lock with clean, so
         * a request is either registered before clean errors it or refused with "AsyncLink is
         * closed".
         */
        public <ResponseType> Flux<ResponseType> asyncStreamRequest(Object request, Class<ResponseType> responsePayloadType) {
            return Flux.<ResponseType>push(sink -> {
                ActiveRequest<ResponseType> req = new ActiveRequest<>();
                req.id = UUID.randomUUID().toString();
                req.requestPayload = request;
                req.responsePayloadType = responsePayloadType;
                req.sink = sink;
                boolean added = false;
                synchronized (AsyncJavaLink.this) {
                    if (!closed && !executor.isShutdown()) {
                        added = true;
                        pendingRequests.put(req.id, req);
                    }
                }
                if (added) {
                    // Cancelling the subscriber, e.g. by disposing it, queues a CANCEL for this
                    // id; the entry stays in pendingRequests until a CANCELLED, SUCCEEDED or
                    // FAILED state or clean removes it.
                    sink.onCancel(() -> {
                        try {
                            actionsQueue.put(new Action<>(ActionMessageType.CANCEL, req));
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            logger.error("Interrupted while <Cancel "+req.id+"> was put in queue", e);
                        }
                    });
                    // START is queued only after registration so the receiver can find the id for
                    // the first response; an interrupt here undoes the registration and fails the
                    // sink.
                    try {
                        actionsQueue.put(new Action<>(ActionMessageType.START, req));
                    } catch (InterruptedException e) {
                        synchronized (AsyncJavaLink.this) {
                            pendingRequests.remove(req.id);
                        }
                        sink.error(new RuntimeException("Interrupted while <Start "+req.id+"> was put in queue", e));
                    }
                } else {
                    sink.error(new RequestFailedException("AsyncLink is closed"));
                }
            });
        }

        /**
         * Takes the last payload of the stream, converts it with the mapper and maps any error
         * before exposing the result as a CompletableFuture; a stream that completes without any
         * RUNNING payload fails, because last() needs an element.
         */
        public <PythonResponseType, JavaResponseType> CompletableFuture<JavaResponseType> asyncSendRequest(
                Object requestPayload,
                Class<PythonResponseType> pythonResponseType,
                ExceptionUtils.ThrowingFunction<PythonResponseType, JavaResponseType, Exception> pythonToJavaResponseMapper,
                Function<? super Throwable, ? extends Throwable> errorMapper) {

            logger.debug("Sampled request before sending it to the Python link: " + JSON.safeSampleJson(requestPayload, MAX_JSON_SAMPLE_LOG_LENGTH));

            return asyncStreamRequest(requestPayload, pythonResponseType)
                    .last()
                    .<JavaResponseType>handle((pythonResponse, synchronousSink) -> {
                        logger.debug("Python response sample: " + JSON.safeSampleJson(pythonResponse, MAX_JSON_SAMPLE_LOG_LENGTH));
                        try {
                            synchronousSink.next(pythonToJavaResponseMapper.apply(pythonResponse));
                        } catch (Exception e) {
                            synchronousSink.error(e);
                        }
                    })
                    .onErrorMap(errorMapper)
                    .toFuture();
        }

        public <PythonResponseType, JavaResponseType> CompletableFuture<JavaResponseType> asyncSendRequest(
                Object requestPayload,
                Class<PythonResponseType> pythonResponseType,
                ExceptionUtils.ThrowingFunction<PythonResponseType, JavaResponseType, Exception> pythonToJavaResponseMapper) {
             // The identity error mapper leaves errors as they are.
             return asyncSendRequest(
                     requestPayload,
                     pythonResponseType,
                     pythonToJavaResponseMapper, //just use the mapper to map the success response type
                     value -> value);            //no error mapping
        }

        public <PythonResponseType> CompletableFuture<PythonResponseType> asyncSendRequest(
                Object requestPayload,
                Class<PythonResponseType> pythonResponseType,
                Function<? super Throwable, ? extends Throwable> errorMapper) {
            // Returns the payload unchanged; only this overload logs each error mapping, through
            // wrapWithLogging.
            return asyncSendRequest(
                    requestPayload,
                    pythonResponseType,
                    (pythonResponse) -> pythonResponse,         //no response mapping
                    wrapWithLogging(errorMapper));

        }

        /**
         * Wraps the mapper so each mapping is logged with the exception class before and after.
         */
        private static Function<? super Throwable, ? extends Throwable> wrapWithLogging(Function<? super Throwable, ? extends Throwable> mapper) {
            return (e) -> {
                Throwable mappedException = mapper.apply(e);
                logger.info(String.format("Mapped '%s' exception to '%s' exception.", e.getClass(), mappedException.getClass()));
                return mappedException;
            };
        }

        /**
         * Calls onStreamStarted on subscription, chunkConsumer for each RUNNING payload and
         * onStreamCompleted on success; the future completes with the chunk count, e.g. 3 after
         * three chunks, unless a callback or the request failed first, since a CompletableFuture
         * keeps only its first completion.
         */
        public <ChunkType> CompletableFuture<Integer> asyncStreamRequest(
                Object requestPayload,
                Class<ChunkType> chunkTypeClass,
                ExceptionUtils.ThrowingRunnable<Exception> onStreamStarted,
                ExceptionUtils.ThrowingConsumer<ChunkType, Exception> chunkConsumer,
                ExceptionUtils.ThrowingRunnable<Exception> onStreamCompleted) {

            logger.debug("Sampled stream request payload: " + JSON.safeSampleJson(requestPayload, MAX_JSON_SAMPLE_LOG_LENGTH));
            CompletableFuture<Integer> streamFuture = new CompletableFuture<Integer>();

            AtomicInteger nChunks = new AtomicInteger();
            // subscribe starts the request at once, so this method returns while chunks are
            // delivered on the thread that emits them, the receiver thread.
            Disposable execRequest = asyncStreamRequest(requestPayload, chunkTypeClass)
                    .doOnSubscribe(sub -> {
                        try {
                            onStreamStarted.run();
                        } catch (Exception e) {
                            logger.error("Error while starting the stream", e);
                            streamFuture.completeExceptionally(e);
                        }
                    })
                    .doOnNext(chunk -> {
                        // The chunk is counted even when the consumer then throws.
                        nChunks.incrementAndGet();
                        try {
                            chunkConsumer.accept(chunk);
                        } catch (Exception e) {
                            logger.error("Error while processing the stream", e);
                            streamFuture.completeExceptionally(e);
                        }
                    })
                    .doOnError(streamFuture::completeExceptionally)
                    .doOnComplete(()-> {
                        try {
                            onStreamCompleted.run();
                        } catch (Exception e) {
                            logger.error("Error while completing the stream", e);
                            streamFuture.completeExceptionally(e);
                        }
                    })
                    .doFinally(signal -> {
                        // Runs on any termination or cancel; complete has no effect if an error
                        // already completed the future.
                        streamFuture.complete(nChunks.get());
                    })
                    .subscribe();
            // If a callback failed while the request is still running, disposing the subscription
            // cancels it, which queues a CANCEL through onCancel.
            streamFuture.whenCompleteAsync((result, error) -> {
                execRequest.dispose();
            });
            return streamFuture;
        }
    }
}
