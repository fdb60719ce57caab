package com.daltetra.dip.io;

import com.daltetra.dip.io.SocketBlockLinkInteraction.AsyncResult;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Callable;

import javax.net.ssl.SSLContext;

import org.apache.commons.lang.StringUtils;

/**
 * Kernel link used for a single command
 */
public class SingleCommandKernelLink extends SecretProtectedKernelLink {

    public SingleCommandKernelLink(String secret, PortRangeParams portRange, SSLContext sslContext) throws IOException {
        super(secret, portRange, sslContext);
    }

    public SingleCommandKernelLink(String secret, PortRangeParams portRange) throws IOException {
        super(secret, portRange);
    }

    public SingleCommandKernelLink(String secret) throws IOException {
        super(secret);
    }

    /**
     * Execute a single command and return a defined response.
     * @param req - the command to execute
     * @param clazz - the expected return type
     * @return the unmarshalled output
     * @throws IOException
     */
    public <TResp> TResp execute(Object req, Class<? extends TResp> clazz, String exceptionIfNullMessage) throws IOException {
        return executeAsync(req, null, false, clazz, null, false, null, exceptionIfNullMessage).call();
    }

    /**
     * Execute a single command and write response in a stream
     *
     * @param req - the command to execute
     * @param os - The output stream where the response is written to
     * @throws IOException
     */
    public void executeStream(Object req, OutputStream os) throws IOException {
        executeAsync(req, null, false, null, null, false, os, null).call();
    }

    /**
     * Execute a single command with an attached stream and return a defined response.
     * @param req - the command to execute
     * @param is - the stream to read from (if null: no stream)
     * @param clazz - the expected return type
     * @return the unmarshalled output
     * @throws IOException
     */
    public <TResp> TResp execute(Object req, InputStream is, Class<? extends TResp> clazz, String exceptionIfNullMessage) throws IOException {
        return executeAsync(req, is, false, clazz, null, false, null, exceptionIfNullMessage).call();
    }

    /**
     * Execute a single command with an attached stream and write response in a stream
     *
     * @param req - the command to execute
     * @param is - the stream to read from (if null: no stream)
     * @param os - The output stream where the response is written to
     * @throws IOException
     */
    public void executeStream(Object req, InputStream is, OutputStream os) throws IOException {
        executeAsync(req, is, false, null, null, false, os, null).call();
    }

    public IOCallable<Void> executeStreamAsync(Object req, OutputStream os) throws IOException {
        return executeAsync(req, null, false, null, null, false, os, null);
    }

    public <TResp> IOCallable<TResp> executeAsync(Object req, InputStream is, Class<? extends TResp> clazz, String exceptionIfNullMessage) throws IOException {
        return executeAsync(req, is, false, clazz, null, false, null, exceptionIfNullMessage);
    }

    public <TResp> IOCallable<TResp> executeWithAsyncStreamAsync(Object req, Class<? extends TResp> clazz) throws IOException {
        return executeAsync(req, null, true, clazz, null, false, null, null);
    }

    public IOCallable<Void> executeVoidAsync(Object req, InputStream readFrom) throws IOException {
        return executeAsync(req, readFrom, false, null, null, false, null, null);
    }

    public IOCallable<Void> executeStreamAsync(Object req, InputStream readFrom, OutputStream writeTo) throws IOException {
        return executeAsync(req, readFrom, false, null, null, false, writeTo, null);
    }

    /**
     * Callable narrowed to throw IOException only, so callers need not handle a bare Exception.
     */
    public interface IOCallable<T> extends Callable<T> {
        @Override
        public T call() throws IOException;
    }

    /**
     * Configures one interaction: the input stream is optional, and inputAsync lets the stream be
     * sent asynchronously. Only one response target is chosen, in the order clazz, typeToken,
     * string, output stream. With none of them, as in executeVoidAsync, no reply type is declared.
     */
    private <TResp> IOCallable<TResp> executeAsync(Object req, InputStream is, boolean inputAsync, Class<? extends TResp> clazz, TypeToken<? extends TResp> typeToken, boolean isString, OutputStream os, String exceptionIfNullMessage) throws IOException{
        SocketBlockLinkInteraction<TResp> interaction = newInteraction();
        if (StringUtils.isNotBlank(exceptionIfNullMessage)) {
            interaction.withExceptionIfNullMessage(exceptionIfNullMessage);
        }
        if (req != null) {
            interaction.withRequest(req);
        }
        if (is != null) {
            interaction.withStream(is);
        }
        if (inputAsync) {
            interaction.withAsyncStream();
        }
        if (clazz != null) {
            interaction.expectsObject(clazz);
        } else if (typeToken != null) {
            interaction.expectsObject(typeToken);
        } else if (isString) {
            interaction.expectsString();
        } else if (os != null) {
            interaction.expectsStream(os);
        }

        // The request starts here; call() blocks until the reply is read or written to os.
        final AsyncResult<TResp> execution = interaction.executeAsync();
        return new IOCallable<TResp>() {
            public TResp call() throws IOException {
                return execution.get();
            }
        };
    }
}
