/*
 * Builds and runs one request/response exchange over a JavaBlockLink. The fluent with/expects
 * setters record what to send and what to read back. executeAsync then checks that the combination
 * is allowed, sends the request, and starts background threads for stream input or output (or
 * opens an async output stream) before returning an AsyncResult. AsyncResult.get joins those
 * threads, reads the response and merges every collected failure into one thrown IOException. An
 * empty response can be marked to mean that a kernel error object follows, which is read as a
 * SocketBlockLinkKernelError.
 */
package com.daltetra.dip.io;

import com.daltetra.dip.exceptions.StackTraceElt;
import com.daltetra.dip.warnings.WarningsContext;
import com.google.common.collect.Lists;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Allows building and executing a complex interaction through a JavaBlockLink, getting and closing streams like {@link StreamSupplier} 
 *
 */
public class SocketBlockLinkInteraction<T> {
    private final JavaBlockLink link;
    
    /**
     * Optional; when null, nothing is sent before the streams and the response are handled.
     */
    private Object req;
    private InputStream is;
    private OutputStream os;
    /**
     * At most one response kind is used: get() checks the string flag first, then this class, then
     * the type token, so if several are set the earliest in that order wins.
     */
    private Class<? extends T> respClazz;
    private TypeToken<? extends T> respTypeToken;
    private boolean respIsString;
    /**
     * When non-null, a null response means a kernel error object follows on the link; see
     * checkException.
     */
    private String exceptionIfNullMessage;
    /**
     * Set by withAsyncStream; executeAsync then opens an output stream via sendStreamAsync instead
     * of starting a supplier thread, and get returns that stream wrapped as the result.
     */
    private boolean asyncInputStream;

    public SocketBlockLinkInteraction(JavaBlockLink link) {
        this.link = link;
    }

    public SocketBlockLinkInteraction<T> withRequest(Object req) {
        this.req = req;
        return this;
    }

    public SocketBlockLinkInteraction<T> withStream(InputStream is) {
        this.is = is;
        return this;
    }
    
    public SocketBlockLinkInteraction<T> withAsyncStream() {
        this.asyncInputStream = true;
        return this;
    }

    /**
     * The given stream is filled by a StreamConsumer thread, which also closes it when reception
     * ends, whether reception failed or not.
     */
    public SocketBlockLinkInteraction<T> expectsStream(OutputStream os) {
        this.os = os;
        return this;
    }

    public SocketBlockLinkInteraction<T> expectsObject(Class<? extends T> respClazz) {
        this.respClazz = respClazz;
        return this;
    }

    public SocketBlockLinkInteraction<T> expectsObject(TypeToken<? extends T> respTypeToken) {
        this.respTypeToken = respTypeToken;
        return this;
    }

    public SocketBlockLinkInteraction<T> expectsString() {
        this.respIsString = true;
        return this;
    }

    /**
     * Used to designate an empty block as an exception marker to check on expected response. When unspecified, empty blocks are not checked on.
     */
    public SocketBlockLinkInteraction<T> withExceptionIfNullMessage(String exceptionIfNullMessage) {
        this.exceptionIfNullMessage = exceptionIfNullMessage;
        return this;
    }

    /**
     * Blocking form: runs executeAsync and waits in get, so the streams and the response are all
     * settled, or the combined exception is thrown, before returning.
     */
    public T execute() throws IOException {
        return executeAsync().get();
    }

    public AsyncResult<T> executeAsync() throws IOException {
        // Logs only whether each option is set, not what it contains.
        logger.info("Execute link command respClazz="+(respClazz!=null)+" respTypeToken="+(respTypeToken!=null)+" respIsString="+respIsString+" is="+(is!=null)+" asyncInputStream="+asyncInputStream+" os="+(os!=null));

        // The empty-block marker needs get() to read a response; with stream output get() never
        // reads one, and with no expected type it only calls receiveNullCommand, so both
        // combinations are refused.
        if(exceptionIfNullMessage != null) {
            if(os != null) {
                throw new IllegalArgumentException("Cannot use empty block as marker for exception when using stream output");
            }
            if(respClazz == null && respTypeToken == null && !respIsString) {
                throw new IllegalArgumentException("Cannot use empty block as marker for exception when no output is expected");
            }
        }

        // Input is either a supplied stream or an async stream, not both.
        if(is != null && asyncInputStream) {
            throw new IllegalArgumentException("Cannot use both input stream and async input stream");
        }

        // The request goes out before any stream thread starts, so the remote side receives the
        // command first; if sending fails, the failure is wrapped and nothing else runs.
        if(req != null) {
            try {
                link.sendRequest(req);
            } catch (IOException e) {
                throw new IOException("Failed to send command to kernel", e);
            }
        }
        
        // Async input needs respClazz, because get() returns the wrapped stream cast to T.
        if(asyncInputStream && respClazz == null) {
            throw new IllegalArgumentException("Async input stream requires a response type extending OutputStream");
        }

        // The consumer starts before any input is supplied, so incoming data can be drained while
        // input is still being written by the other thread.
        StreamConsumer output = null;
        if(os != null) {
            output = new StreamConsumer(link, os);
            output.start();
        }

        StreamSupplier input = null;
        OutputStream inputAsync = null;
        if(is!=null) {
            input = new StreamSupplier(link, is);
            input.start();
        } else if(asyncInputStream) {
            // No thread is started here: the caller gets this stream back from get() and writes
            // into it directly.
            inputAsync = link.sendStreamAsync(1048576);
        }
        
        return new AsyncResult<T>(link, exceptionIfNullMessage, output, input, inputAsync, respClazz, respTypeToken, respIsString);
    }
    
    /**
     * Holds what executeAsync started; get joins the threads and reads from the link, so every
     * call to get reads from the link again.
     */
    public static class AsyncResult<T> {
        private final JavaBlockLink link;
        private final StreamConsumer output;
        private final StreamSupplier input;
        private final OutputStream inputAsync;
        private final boolean expectsString;
        private final Class<? extends T> clazz;
        private final TypeToken<? extends T> typeToken;
        private final String exceptionIfNullMessage;

        private AsyncResult(JavaBlockLink link, String exceptionIfNullMessage, StreamConsumer output,
                StreamSupplier input, OutputStream inputAsync, Class<? extends T> clazz, TypeToken<? extends T> typeToken, boolean expectsString) {
            this.link = link;
            this.exceptionIfNullMessage = exceptionIfNullMessage;
            this.output = output;
            this.input = input;
            this.inputAsync = inputAsync;
            this.clazz = clazz;
            this.typeToken = typeToken;
            this.expectsString = expectsString;
        }
        
        /**
         * Joins the input thread first, then either joins the output thread or reads the response
         * directly, and collects every failure on the way. The last failure becomes the thrown
         * exception, with the earlier ones attached as suppressed. Example: the input thread fails
         * with E1 and the response read fails with E2, so E2 is thrown wrapped in a
         * SocketBlockLinkIOException with E1 suppressed.
         */
        public T get() throws IOException {
            T result =null;
            List<Exception> exceptions = Lists.newArrayList();

            if(input != null) {
                try {
                    input.join();
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so callers higher up can still see it; the
                    // interruption is then reported like any other collected failure.
                    Thread.currentThread().interrupt();
                    exceptions.add(e);
                }
                // Failures inside the supplier thread can only be seen through getCaught, read
                // after the join.
                if(input.getCaught() != null) {
                    exceptions.add(input.getCaught());
                }
            } else if(inputAsync != null) {
                // The async case returns at once without reading a response; the wrapper reads the
                // acknowledgement later, when it is closed or when a socket write fails.
                return (T) new SocketBlockLinkCheckingOutputStream(inputAsync, link);
            }
            
            if(output != null) {
                try {
                    output.join();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    exceptions.add(e);
                }
                // Callee failures come from the link side. Caller failures come from writing into
                // the target stream and are wrapped as an early-stop exception so the two can be
                // told apart.
                if(output.getCaughtFromCallee() != null) {
                    exceptions.add(output.getCaughtFromCallee());
                }
                if(output.getCaughtFromCaller() != null) {
                    exceptions.add(new SocketBlockLinkEarlyStopException("Stopped reading from socket early", output.getCaughtFromCaller()));
                }
            } else {
                // With no stream output, the response is read here in the order string, class,
                // type token, or otherwise a null command.
                try {
                    if(expectsString) {
                        result = (T) link.receiveStringResponse();
                        checkException(result);
                    } else if (clazz != null) {
                        result = link.receiveJsonResponse(clazz);
                        checkException(result);
                    } else if(typeToken != null) {
                        result = link.receiveJsonResponse(typeToken);
                        checkException(result);
                    } else {
                        link.receiveNullCommand();
                    }
                } catch (IOException e) {
                    exceptions.add(e);
                }
            }
            if(!exceptions.isEmpty()) {
                // A SocketBlockLinkKernelException is rethrown unchanged so its kernel error
                // details survive; any other failure is wrapped.
                Exception last = exceptions.get(exceptions.size()-1);
                IOException e = last instanceof SocketBlockLinkKernelException
                        ? (SocketBlockLinkKernelException) last
                        : new SocketBlockLinkIOException("Failed to get result from kernel", last);
                for(int i = 0; i < exceptions.size()-1; i++) {
                    e.addSuppressed(exceptions.get(i));
                }
                throw e;
            }
            return result;
        }
        
        /**
         * A null result is only treated as an error when a marker message was set; in that case
         * the error object that follows on the link is read and thrown.
         */
        private void checkException(Object result) throws IOException {
            logger.info("Check result for nullity exceptionIfNull="+(exceptionIfNullMessage != null)+" result="+(result==null?"null":"not null"));
            if(result == null && exceptionIfNullMessage != null) {
                throw throwExceptionFromPython(link, exceptionIfNullMessage);
            }
        }
    }
    
    /**
     * Wraps the stream returned by sendStreamAsync. A SocketException during write, flush or close
     * is first checked against the kernel's acknowledgement, so the kernel's error is reported in
     * place of a bare socket error when the acknowledgement is not ok. close always reads the
     * acknowledgement after closing.
     */
    public static class SocketBlockLinkCheckingOutputStream extends OutputStream {
        private final OutputStream os;
        private final JavaBlockLink link;
        /**
         * Read from the link on first need and reused afterwards, so a socket error followed by
         * close does not read the acknowledgement twice.
         */
        private SecretProtectedKernelLink.AcknowledgeResponse ack;

        SocketBlockLinkCheckingOutputStream(OutputStream os, JavaBlockLink link) {
            this.os = os;
            this.link = link;
        }

        @Override
        public void write(int b) throws IOException {
            // As implied by "int b" this should take a byte but it actually takes
            // the lowest 8 bits of an int.
            this.write(new byte[] { (byte)(b & 0xFF) }, 0, 1);
        }
        
        @Override
        public void write(byte[] b) throws IOException {
            this.write(b, 0, b.length);
        }
        
        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            try {
                os.write(b, off, len);
            } catch (SocketException e) {
                logger.warn("write", e);
                throw checkSocketException(e);
            }
        }
        
        @Override
        public void flush() throws IOException {
            try {
                os.flush();
            } catch (SocketException e) {
                logger.warn("flush", e);
                throw checkSocketException(e);
            }
        }
        
        @Override
        public void close() throws IOException {
            try {
                os.close();
            } catch (SocketException e) {
                logger.warn("close", e);
                throw checkSocketException(e);
            }
            // close only succeeds if the acknowledgement is null or says ok.
            IOException kernelException = checkAcknowledge();
            if(kernelException != null) {
                throw kernelException;
            }
        }

        private SecretProtectedKernelLink.AcknowledgeResponse getAck() throws IOException {
            if(this.ack == null) {
                this.ack = link.receiveJsonResponse(SecretProtectedKernelLink.AcknowledgeResponse.class);
            }
            return this.ack;
        }
        
        private IOException checkAcknowledge() throws IOException {
            SecretProtectedKernelLink.AcknowledgeResponse resp = getAck();
            // A null acknowledgement counts as success; only an explicit not-ok result carries the
            // kernel error.
            if(resp != null && !resp.ok) {
                return new SocketBlockLinkKernelException("Failed to write data", resp.error);
            }
            return null;
        }

        /**
         * Returns the chosen exception instead of throwing it, so callers write throw
         * checkSocketException(e); it can still throw directly if reading the acknowledgement
         * fails.
         */
        private IOException checkSocketException(IOException e) throws IOException {
            IOException kernelException = checkAcknowledge();
            return kernelException != null ? kernelException : e;
        }
    }
    
    /**
     * Convenience overload that unwraps the SocketBlockLink to its JavaBlockLink.
     */
    public static IOException throwExceptionFromPython(SocketBlockLink link, String exceptionIfNullMessage) {
        return throwExceptionFromPython(link.getBlockLink(), exceptionIfNullMessage);
    }

    /**
     * Reads the error object that follows an empty marker block and returns it as an exception for
     * the caller to throw. A null or empty message falls back to "Failure in kernel". A
     * SocketBlockLinkKernelException raised by the read is returned unchanged; any other read
     * failure is wrapped.
     */
    public static IOException throwExceptionFromPython(JavaBlockLink link, String exceptionIfNullMessage) {
        try {
            SocketBlockLinkKernelError error = link.receiveJsonResponse(SocketBlockLinkKernelError.class);
            return new SocketBlockLinkKernelException(StringUtils.defaultIfEmpty(exceptionIfNullMessage, "Failure in kernel"), error);
        } catch (SocketBlockLinkKernelException e) {
            return e;
        } catch (IOException e) {
            return new IOException("Failed to retrieve expected kernel exception", e);
        }
    }

    /**
     * JSON shape of an error sent by the kernel, filled from the response read in
     * throwExceptionFromPython.
     */
    public static class SocketBlockLinkKernelError {
        public String errorType;
        public String message;
        public JsonArray traceback;
        @Nullable public Integer customHttpStatusCode;

        /**
         * Returns null when errorType is blank. Otherwise the message is "errorType : message",
         * the class is set to PackagedPythonException, and the stack has one line per element.
         * Example: the entry ["a.py", 3, "f", "x=1"] gives "a.py : f (3)" followed by a tab and
         * "x=1".
         */
        public WarningsContext.SerializedThrowable getSerializedThrowable() {
            if(StringUtils.isNotBlank(errorType)) {
                WarningsContext.SerializedThrowable error = new WarningsContext.SerializedThrowable(errorType+" : "+message);
                error.clazz = "PackagedPythonException";
                if(traceback != null) {
                    StringBuilder sb = new StringBuilder();
                    for(StackTraceElt elt: getStackTraceElts()) {
                    	if (elt.file != null) {
                    		sb.append(elt.file + " : " + elt.function + " (" + elt.line + ")" + "\n");
                    	} else {
                    		sb.append(elt.function + "\n");
                    	}
                    }
                    error.stack = sb.toString();
                }
                return error;
            } else {
                return null;
            }
        }

        public List<StackTraceElt> getStackTraceElts() {
            List<StackTraceElt> elts = Lists.newArrayList();
            if(traceback != null) {
                for(JsonElement traceElement : traceback) {
                	StackTraceElt funcElt = new StackTraceElt() , lineElt = new StackTraceElt();
                	// Fails if an entry is not a JSON array.
                	JsonArray traceElementArray = traceElement.getAsJsonArray();
                	funcElt.file = traceElementArray.size() >= 1 && !traceElementArray.get(0).isJsonNull() ? traceElementArray.get(0).getAsString() : null;
                	funcElt.line = traceElementArray.size() >= 2 && !traceElementArray.get(1).isJsonNull() ? traceElementArray.get(1).getAsInt() : 0;
                	funcElt.function = traceElementArray.size() >= 3 && !traceElementArray.get(2).isJsonNull() ? traceElementArray.get(2).getAsString() : "";
                	lineElt.function = "\t" + (traceElementArray.size() >= 4 && !traceElementArray.get(3).isJsonNull() ? traceElementArray.get(3).getAsString() : "");
                    elts.add(funcElt);
                    elts.add(lineElt);
                }
            }
            return elts;
        }

        @Nullable
        public String getPythonExceptionClassName() {
            // Matches text like <class 'pkg.mod.ValueError'> or <class 'KeyError'> and returns the
            // last name, ValueError or KeyError; returns null when errorType has no such form.
            final Pattern pattern = Pattern.compile("<class '(.*\\.)?(\\w+)'>");
            final Matcher matcher = pattern.matcher(errorType);
            return matcher.find() ? matcher.group(2) : null;
        }
    }


    /**
     * Thread that copies the incoming stream from the link into the target stream. It tells
     * link-side (callee) failures from target-side (caller) failures by the wrapper type
     * JavaBlockLink raises; any other IOException counts as a callee failure.
     */
    protected static class StreamConsumer extends Thread {
        private final JavaBlockLink link;
        private final OutputStream outputStream;
        private Exception caughtFromCallee;
        private Exception caughtFromCaller;

        StreamConsumer(JavaBlockLink link, OutputStream outputStream) {
            this.link = link;
            this.outputStream = outputStream;
        }

        public Exception getCaughtFromCallee() {
            return caughtFromCallee;
        }

        public Exception getCaughtFromCaller() {
            return caughtFromCaller;
        }

        @Override
        public void run() {
            try {
                link.receiveStream(outputStream, 1048576);
            } catch (JavaBlockLink.ReceiveFromSocketIOException e) {
                caughtFromCallee = (IOException) e.getCause();
            } catch (JavaBlockLink.ReceiveToStreamIOException e) {
                caughtFromCaller = (IOException) e.getCause();
            } catch (IOException e) {
                caughtFromCallee = e;
            } finally {
                // The target is closed in every case; a close failure is recorded as a caller
                // failure only if none was recorded yet, and is otherwise only logged.
                try {
                    outputStream.close();
                } catch (IOException e) {
                    if(caughtFromCaller == null) {
                        caughtFromCaller = e;
                    } else {
                        logger.error("Failed to close output of python command", e);
                    }
                }
            }
        }
    }

    /**
     * Thread that sends the whole input stream through the link and records the first failure of
     * any Exception type. It always closes the input; a close failure that follows an earlier
     * failure is only logged.
     */
    protected static class StreamSupplier extends Thread {

        private final JavaBlockLink link;
        private final InputStream inputStream;
        private Exception caught;

        StreamSupplier(JavaBlockLink link, InputStream inputStream) {
            this.link = link;
            this.inputStream = inputStream;
        }

        public Exception getCaught() {
            return caught;
        }

        @Override
        public void run() {
            try {
                link.sendStream(inputStream, 1048576);
            } catch (Exception e) {
                caught = e;
            } finally {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    if(caught == null) {
                        caught = e;
                    } else {
                        logger.error("Failed to close input of python command", e);
                    }
                }
            }
        }
    }

    private static Logger logger = Logger.getLogger("dku.block.link.interaction");
}
