/*
 * Sends one request at a time over the secret-protected socket link and reads back a typed object
 * or a string. Every public method funnels into the private executeAsync, which builds a fresh
 * interaction from newInteraction and sets the optional null-response message, the request and the
 * expected response kind. It then starts the interaction and wraps the pending result in an
 * IOCallable. The blocking execute variants call that callable at once, while the async variants
 * return it so the caller decides when to wait.
 */
package com.daltetra.dip.io;

import com.daltetra.dip.io.SingleCommandKernelLink.IOCallable;
import com.daltetra.dip.io.SocketBlockLinkInteraction.AsyncResult;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;

import javax.net.ssl.SSLContext;

import org.apache.commons.lang.StringUtils;

/**
 * Like SingleCommandKernelLink, but the process being connected returns an answer immediately.
 * Useful when the process can handle multiple commands, one at a time.
 */
public class ResponderKernelLink extends SecretProtectedKernelLink {
    public ResponderKernelLink(String secret, PortRangeParams portRange) throws IOException {
        super(secret, portRange);
    }
    
    public ResponderKernelLink(PortRangeParams portRange, SSLContext sslContext) throws IOException {
        // Without a given secret one is generated per link; read it back with getSecret, since
        // waitForProcess expects the process to send this same secret.
        super(SecretKeyGenerator.generate(16), portRange, sslContext);
    }

    public ResponderKernelLink(PortRangeParams portRange) throws IOException {
        this(portRange, null);
    }

    public ResponderKernelLink(String secret) throws IOException {
        super(secret);
    }
    
    public ResponderKernelLink() throws IOException {
        super(SecretKeyGenerator.generate(16));
    }

   /**
     * Execute a single command and return a defined response.
     * @param command - the command to execute
     * @param clazz - the expected return type
     * @return the unmarshalled output
     * @throws IOException
     */
    public <TReq, TResp> TResp execute(TReq command, Class<? extends TResp> clazz) throws IOException {
        // The null message is blank, so executeAsync skips withExceptionIfNullMessage for this
        // call.
        return executeAsync(command, clazz, null).call();
    }

    public <TReq, TResp> TResp execute(TReq command, TypeToken<? extends TResp> clazz) throws IOException {
        return executeAsync(command, clazz, null).call();
    }

    public <TReq> String executeString(TReq command) throws IOException {
        return executeStringAsync(command, null).call();
    }

    public <TReq, TResp> TResp execute(TReq command, Class<? extends TResp> clazz, String exceptionIfNullMessage) throws IOException {
        return executeAsync(command, clazz, exceptionIfNullMessage).call();
    }
    
    public <TReq, TResp> IOCallable<TResp> executeAsync(TReq command, final Class<? extends TResp> clazz, String exceptionIfNullMessage) throws IOException {
        return executeAsync(command, clazz, null, false, exceptionIfNullMessage);
    }

    public <TReq, TResp> IOCallable<TResp> executeAsync(TReq command, final TypeToken<? extends TResp> clazz, String exceptionIfNullMessage) throws IOException {
        return executeAsync(command, null, clazz, false, exceptionIfNullMessage);
    }

    public <TReq> IOCallable<String> executeStringAsync(TReq command, String exceptionIfNullMessage) throws IOException {
        return executeAsync(command, null, null, true, exceptionIfNullMessage);
    }

    private <TReq, TResp> IOCallable<TResp> executeAsync(TReq req, Class<? extends TResp> clazz, TypeToken<? extends TResp> typeToken, boolean isString, String exceptionIfNullMessage) throws IOException{
            SocketBlockLinkInteraction<TResp> interaction = newInteraction();
            // A null or blank message leaves the interaction's null handling at its default.
            if (StringUtils.isNotBlank(exceptionIfNullMessage)) {
                interaction.withExceptionIfNullMessage(exceptionIfNullMessage);
            }
            // A null request means withRequest is never called.
            if (req != null) {
                interaction.withRequest(req);
            }
            // At most one response kind is set, in the order class, type token, string; with none
            // of them the interaction gets no expectation.
            if (clazz != null) {
                interaction.expectsObject(clazz);
            } else if (typeToken != null) {
                interaction.expectsObject(typeToken);
            } else if (isString) {
                interaction.expectsString();
            }

            // The interaction's executeAsync is invoked here, before the callable is returned; the
            // callable's call only reads the AsyncResult through get.
            final AsyncResult<TResp> execution = interaction.executeAsync();
            return new IOCallable<TResp>() {
                public TResp call() throws IOException {
                    return execution.get();
                }
            };
        }
    }
