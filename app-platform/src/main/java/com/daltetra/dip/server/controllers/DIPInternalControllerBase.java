/*
 * Gives controllers one place where any throwable from a handler is logged and turned into an HTTP
 * error response, and adds argument checks that throw DSSIllegalArgumentException.
 * resolveException hands every throwable to callFailed. callFailed logs it and calls sendError,
 * which chooses a status and body from the exception type. Any failure while sending is swallowed.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.common.server.APIError;
import com.daltetra.common.server.DKUControllerBase;
import com.daltetra.dip.ApplicativeException;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.DSSIllegalArgumentException;
import com.daltetra.dip.exceptions.ICodedException;
import com.daltetra.dip.exceptions.NotAuthenticatedException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.io.CustomPythonKernelException;
import com.daltetra.dip.security.auth.NotLoggedInException;
import com.daltetra.dip.utils.ExceptionUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.intellij.lang.annotations.PrintFormat;
import org.springframework.beans.TypeMismatchException;
import org.springframework.core.convert.ConversionFailedException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.servlet.ModelAndView;

public abstract class DIPInternalControllerBase extends DKUControllerBase {
 

	/**
	 * Returns no view because callFailed has already written the status and body directly to the
	 * response.
	 */
	@ExceptionHandler(Throwable.class)
	public ModelAndView resolveException(HttpServletRequest req, HttpServletResponse resp, Throwable e) {
		callFailed(e, req, resp);
		return null;
	}

	
    /**
     * The branches are tested in order and the first instanceof match wins. For example, an
     * ICodedException that is also a SecurityException gets 403, not the status from its code.
     */
    public static void sendError(Throwable e, HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // A committed response cannot have its status or body replaced, so the full stack is
        // logged and the type mapping is skipped.
        if (resp.isCommitted()) {
        	// Log the complete stack, this is unexpected
            logger.error("Response already committed, cannot send error", e);
            resp.sendError(-1);
            return;
        }

    	resetResponseButKeepHeaders(resp);
    	
        // The exception's root cause is classified instead of the wrapper; for example, an
        // IllegalArgumentException thrown by a converter yields 400 rather than 500.
        if (e instanceof TypeMismatchException && e.getCause() instanceof ConversionFailedException) {
        	// Unwrap the conversion failure to its root cause
        	e = e.getCause().getCause();
        }
    	
        // The 401 and 403 cases go through the no-stack helper, while 400, 404 and the general
        // fallback use the with-stack helper.
        if (e instanceof NotAuthenticatedException) {
        	sendErrorFromThrowableNoStack(e, 401, resp);
		} else if (e instanceof NotLoggedInException) {
        	sendErrorFromThrowableNoStack(e, 401, resp);
        } else if (e instanceof SecurityException) {
        	sendErrorFromThrowableNoStack(e, 403, resp);
        } else if (e instanceof UnauthorizedException) {
        	sendErrorFromThrowableNoStack(e, 403, resp);
        } else if (e instanceof DKUSecurityException) {
            sendErrorFromThrowableNoStack(e, 403, resp);
        } else if(e instanceof IllegalArgumentException) {
        	sendErrorFromThrowableWithStack(e, 400, resp);
        } else if (e instanceof NotFoundException) {
        	sendErrorFromThrowableWithStack(e, 404, resp);
        } else if(e instanceof APIError.APIErrorException) {
        	// The error carried by the exception is written unchanged as the JSON body, always
        	// with status 500.
        	logger.info("REFLECTED ERROR: " + ((APIError.APIErrorException)e).error);
        	resp.setStatus(500);
        	resp.setContentType("application/json");
            writeJsonToOutputStream(resp, ((APIError.APIErrorException)e).error);
        } else if (e instanceof ApplicativeException) {
            // Returns 400 with an APIError that carries the message plus the exception's title,
            // code and payload.
            resp.setStatus(400);
        	resp.setContentType("application/json");
        	APIError ae = new APIError("ApplicativeException", e.getMessage());
        	ae.title = ((ApplicativeException)e).getTitle();
        	ae.code = ((ApplicativeException)e).code;
        	ae.payload = ((ApplicativeException)e).payload;
        	writeJsonToOutputStream(resp, ae );
        } else if (e instanceof ICodedException) {
        	// Note: this case must be after specific cases in the list above, as many ICodedException derive from Security, Illegal argument or NotFound
        	APIError apiErr = new APIError(e, !DKUApp.hideErrorStacks(), !DKUApp.hideErrorStacks(), !DKUApp.hideLogTails());
            apiErr.unicizeStack();
            
            InfoMessage.MessageCode code = ((ICodedException)e).getCode();
            resp.setStatus(code == null ? 500 : code.getHttpStatus().value());
        	resp.setContentType("application/json");
            writeJsonToOutputStream(resp, apiErr);
        } else if (e instanceof CustomPythonKernelException) {
            APIError apiErr = new APIError(e, !DKUApp.hideErrorStacks(), !DKUApp.hideErrorStacks(), !DKUApp.hideLogTails());
            // The kernel's log tail goes into payload, and the status is always 500.
            apiErr.payload = ((CustomPythonKernelException) e).logTail;
            apiErr.unicizeStack();
            resp.setStatus(500);
            resp.setContentType("application/json");
            writeJsonToOutputStream(resp, apiErr);
        } else {
        	logger.info("Err for " + req.getRequestURI());
            // Only the login endpoint's unexpected errors go through the no-stack helper.
            if ("/dip/api/login".equals(req.getRequestURI())) {
            	sendErrorFromThrowableNoStack(e, 500, resp);
            } else {
            	sendErrorFromThrowableWithStack(e, 500, resp);
            }
        }
    }

    /**
     * Logs either the full stack or a one-line message with its causes, depending on
     * exceptionStackIsWorthPrintingInLogs. Only Exception subclasses thrown by sendError are
     * caught; an Error still propagates.
     */
    public static void callFailed(Throwable e, HttpServletRequest req, HttpServletResponse resp) {
        if(exceptionStackIsWorthPrintingInLogs(e)) {
            logger.error("API call '" + req.getRequestURI() + "' failed", e);
        } else {
            logger.error("API call '" + req.getRequestURI() + "' failed: " + ExceptionUtils.getMessageWithCauses(e));
        }
        try {
            sendError(e, req, resp);
        } catch (Exception e2) {
            // If an exception occurs while sending the error, swallow it.
            logger.error("Additional exception while sending error", e2);
        }
    }
    
    /**
     * The message is only formatted on failure. For example, checkArgument(n > 0, "bad count %d",
     * n) with n = 0 throws "bad count 0".
     */
    protected void checkArgument(boolean expression,
    		@PrintFormat String message, Object... arguments) {
    	if (!expression)
    		throw new DSSIllegalArgumentException(String.format(message, arguments));
    }
    
    protected void checkNotNull(Object o,
    		@PrintFormat String message, Object... arguments) {
    	checkArgument(o != null, message, arguments);
    }

    /**
     * Rejects both null and "".
     */
    protected void checkNotEmpty(String str,
            @PrintFormat String message, Object... arguments) {
        checkArgument(StringUtils.isNotEmpty(str), message, arguments);
    }
    
    /**
     * Also rejects whitespace-only strings such as "  ".
     */
    protected void checkNotBlank(String str, @PrintFormat String message, Object... arguments) {
        checkArgument(StringUtils.isNotBlank(str), message, arguments);
    }
    
    /**
     * Static and protected, so the static sendError and all subclasses log to the same
     * "dip.controllers" category.
     */
    protected static Logger logger = Logger.getLogger("dip.controllers");
    
}
