/*
 * Base for public API controllers: it stamps version headers on responses, offers helpers that
 * write JSON, files and streams or read and validate request input, and turns any exception from a
 * handler into an HTTP reply. Validation helpers throw typed exceptions that resolveException
 * catches and passes to sendError, which picks the status by exception type, writes the body, then
 * publishes most failures as reflected events.
 */
package com.daltetra.dip.server.api;

import com.daltetra.common.server.APIError;
import com.daltetra.common.server.DKUControllerBase;
import com.daltetra.dip.ApplicativeException;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.exceptions.APIIllegalArgumentException;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.NotAuthenticatedException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.reports.IReflectedEventsService;
import com.daltetra.dip.security.auth.UserAuthenticationException;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.intellij.lang.annotations.PrintFormat;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.HttpRequestMethodNotSupportedException;
import org.springframework.web.bind.MissingServletRequestParameterException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.servlet.ModelAndView;

public class PublicAPIControllerBase extends DKUControllerBase {
    @Autowired
    protected IReflectedEventsService reflectedEventsService ;

    /**
     * JSON body for plain-text replies; writeJSON wraps any String result in one, so the text ends
     * up in msg.
     */
    public static class ResponseMessage {
        String msg;

        public ResponseMessage(String msg) {
            this.msg = msg;
        }
    }
    /**
     * Same message body with an extra public id field next to msg.
     */
    public static class ResponseMessageWithId extends ResponseMessage {
        public String id;

        public ResponseMessageWithId(String id, String msg) {
            super(msg);
            this.id = id;
        }
    }
    /**
     * Read once at class load; the product version sent in the DSS-Version header.
     */
    final static String dssVersion = DKUApp.getDSSVersion().product_version;

    /**
     * Automatically set required headers.
     */
    @ModelAttribute
    static public void setHeader(HttpServletResponse resp) {
        // Spring runs @ModelAttribute methods before each handler of the controller, so these
        // headers are set on every routed request; the write helpers call this again, and since
        // setHeader replaces a value, repeats never duplicate a header.
        resp.setHeader("DSS-Version", dssVersion);
        resp.setHeader("DSS-API-Version", "1");
    }

    public void writeMessage(HttpServletResponse resp, @PrintFormat String format, Object... args) throws IOException {
        setHeader(resp);
        // The format is applied here, e.g. ("Deleted %d items", 3) gives msg "Deleted 3 items".
        ResponseMessage rs = new ResponseMessage(String.format(format, args));
        DIPInternalControllerBase.writeJSON(resp, rs);
    }

    public static void writeJSON(HttpServletResponse resp, Object data) throws IOException {
        setHeader(resp);
        // A null result means no body: the status becomes 204 and nothing is serialized.
        if (data == null) {
            resp.setStatus(HttpStatus.NO_CONTENT.value());
        } else {
            if (data instanceof String) {
                data = new ResponseMessage((String)data);
            }
            DIPInternalControllerBase.writeJSON(resp, data);
        }
    }

    @Override
    protected void writeFile(HttpServletResponse resp, File file, String contentType) throws IOException {
        setHeader(resp);
        resp.setContentType(contentType);
        // Only the file stream is closed by try-with-resources; the response output stream is left
        // open.
        try (FileInputStream fis = new FileInputStream(file)) {
            IOUtils.copy(fis, resp.getOutputStream());
        }
    }

    protected void writeFileWithAutoDecompress(HttpServletResponse resp, File file, String contentType) throws IOException {
        setHeader(resp);
        resp.setContentType(contentType);
        try (InputStream is = DKUFileUtils.readWithAutoDecompress(file)) {
            // copyLarge tracks the byte count as a long, so decompressed content over 2 GB copies
            // without an int count.
            IOUtils.copyLarge(is, resp.getOutputStream());
        }
    }

    @Override
    protected void writeStream(HttpServletResponse resp, InputStream is, String mimeType, String filename) throws IOException {
        setHeader(resp);
        super.writeStream(resp, is, mimeType, filename);
    }

    protected void require(boolean test, String msg) {
        // A false test becomes a MalformedRequestException, which sendError maps to HTTP 400.
        if (!test)
            throw new MalformedRequestException(msg);
    }

    protected byte[] getRequestBodyData(HttpServletRequest req) throws IOException {
        // Reads the whole body into memory, so a large upload costs its full size in heap.
        return IOUtils.toByteArray(req.getInputStream());
    }
    // Use `@RequestBody xxx` instead
    @Deprecated
    protected Map<String, String> getRequestBody(HttpServletRequest req) throws IOException {
        StringBuilder sb = new StringBuilder();
        String line = null;
        BufferedReader reader = req.getReader();
        // readLine drops line terminators and lines are joined with no separator:
        // {"a":<newline>"b"} becomes {"a":"b"}, still the same JSON.
        while ((line = reader.readLine()) != null)
            sb.append(line);
        String body = sb.toString();
        // The anonymous TypeToken subclass keeps the generic HashMap<String, String> type for
        // parsing.
        return JSON.parse(body, new TypeToken<HashMap<String, String>>() { });
    }
    // Use `@RequestParam` instead
    @Deprecated
    protected String getMandatory(Map<String,String> params, String name) throws MissingServletRequestParameterException {
        String param = params.get(name);
        // Blank covers null, empty and whitespace-only values such as "  "; each gives a
        // MissingServletRequestParameterException, answered with 400.
        if (StringUtils.isBlank(param)) {
            throw new MissingServletRequestParameterException(name, "String");
        } else {
            return param;
        }
    }
    // Use `@RequestParam(required=false)` instead to support default values
    @Deprecated
    protected String getParam(Map<String,String> params, String name, String defaultValue) throws MissingServletRequestParameterException {
        String param = params.get(name);
        // Whitespace-only values count as absent, so "  " yields defaultValue too.
        if (StringUtils.isBlank(param)) {
            return defaultValue;
        } else {
            return param;
        }
    }

    // Use `@RequestParam` instead
    @Deprecated
    protected <T> T getMandatoryAs(Map<String,String> params, String name, Class<T> clazz) throws MissingServletRequestParameterException{
        String param = params.get(name);
        if (StringUtils.isBlank(param)) {
            throw new MissingServletRequestParameterException(name, "String");
        }
        try {
            // The value must itself be JSON text for clazz; any parse failure becomes a 400
            // MalformedRequestException whose message names the parameter, e.g. "Invalid 'limit'
            // parameter: ...".
            T ret = JSON.parse(param, clazz);
            return ret;
        } catch (Exception e) {
            throw new MalformedRequestException("Invalid '" + name + "' parameter: " + e.getMessage(), e);
        }
    }

    @ExceptionHandler(Throwable.class)
    public ModelAndView resolveException(HttpServletRequest req, HttpServletResponse resp, Throwable e) {
        // exceptionStackIsWorthPrintingInLogs chooses between a full stack trace and a one-line
        // message with its causes.
        if (exceptionStackIsWorthPrintingInLogs(e)) {
            logger.error("API call '" + req.getRequestURI() + "' failed", e);
        } else {
            logger.error("API call '" + req.getRequestURI() + "' failed: " + ExceptionUtils.getMessageWithCauses(e));
        }
        // A failure while writing the error is only logged, so an Exception raised there does not
        // escape the handler.
        try {
            sendError(e, req, resp);
        } catch (Exception e2) {
            logger.error("Additional exception while sending error", e2);
        }

        // The error has been written straight to resp, so no view is returned.
        return null;
    }

    private void sendError(Throwable e, HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // If the response is already committed, the status code can no longer be
        // changed, so sendError(-1) is used instead.
        if (resp.isCommitted()) {
            logger.error("Response already committed, cannot send error", e);
            resp.sendError(-1);
            return;
        }
        // Reached only for an uncommitted response, before any error status or body is written.
        resetResponseButKeepHeaders(resp);

        // Branches are tested in order and the first match wins, so an exception matching several
        // types gets the earliest status; anything unmatched is sent as 500.
        if (e instanceof NotAuthenticatedException || e instanceof UserAuthenticationException) {
            // The challenge scheme follows the request: a Bearer authorization header gets a
            // Bearer challenge, anything else, including no header, gets Basic.
            if (req.getHeader("authorization") != null && req.getHeader("authorization").startsWith("Bearer "))
                resp.addHeader("WWW-Authenticate", "Bearer realm=\"DSS API\"");
            else
                resp.addHeader("WWW-Authenticate", "Basic realm=\"DSS API\"");
            sendErrorFromThrowableNoStack(e, 401, resp);
        } else if (e instanceof SecurityException || e instanceof UnauthorizedException) {
            sendErrorFromThrowableNoStack(e, 403, resp);
        } else if (e instanceof MalformedRequestException) {
            sendErrorFromThrowableNoStack(e, 400, resp);
        } else if (e instanceof MissingServletRequestParameterException) {
            sendErrorFromThrowableNoStack(e, 400, resp);
        } else if (e instanceof HttpRequestMethodNotSupportedException) {
            sendErrorFromThrowableNoStack(e, 405, resp);
        } else if (e instanceof IllegalArgumentException) {
            // we deduce that IAE are invalid parameters
            sendErrorFromThrowableWithStack(e, 400, resp);
        } else if (e instanceof NotFoundException) {
            sendErrorFromThrowableWithStack(e, 404, resp);
        } else if (e instanceof APIError.APIErrorException) {
            // The exception's own APIError object is serialized as the body with status 500.
            resp.setStatus(HttpStatus.INTERNAL_SERVER_ERROR.value());
            resp.setContentType("application/json");
            resp.getWriter().write(new Gson().toJson(((APIError.APIErrorException)e).error));
        } else if (e instanceof ApplicativeException) {
            resp.setStatus(HttpStatus.BAD_REQUEST.value());
            resp.setContentType("application/json");
            // Builds a 400 body from the exception's message, title, code and payload.
            APIError ae = new APIError("ApplicativeException", e.getMessage());
            ae.title = ((ApplicativeException)e).getTitle();
            ae.code = ((ApplicativeException)e).code;
            ae.payload = ((ApplicativeException)e).payload;
            resp.getWriter().write(JSON.json(ae));
        } else {
            sendErrorFromThrowableWithStack(e, 500, resp);
        }

        // Report to event server
        if (!((e instanceof DKUSecurityException) || (e instanceof SecurityException) ||
            (e instanceof MalformedRequestException) || (e instanceof MissingServletRequestParameterException) ||
            (e instanceof HttpRequestMethodNotSupportedException) || (e instanceof NotFoundException) ||
            (e instanceof CodedException && "ERR_CONNECTION_OAUTH2_REFRESH_TOKEN_FLOW_FAIL".equals(((CodedException)e).code.getCode())))) {
            IReflectedEventsService.ReflectedEvent re = new IReflectedEventsService.ReflectedEvent("Public API call failure: " + req.getRequestURI(), e);
            reflectedEventsService.publish(re);
        }
    }

    protected void checkArgument(boolean expression, InfoMessage.MessageCode code, @PrintFormat String message, Object... arguments) {
        if (!expression) {
            // The message is formatted only on failure, e.g. checkNotBlank("  ", "Missing %s",
            // "projectKey") throws with code ERR_PUBLICAPI_EMPTY_PARAMETER and text "Missing
            // projectKey".
            throw new APIIllegalArgumentException(code, String.format(message, arguments));
        }
    }

    protected void checkNotNull(Object o, @PrintFormat String message, Object... arguments) {
        checkArgument(o != null, PublicAPICodes.ERR_PUBLICAPI_EMPTY_PARAMETER, message, arguments);
    }

    protected void checkNotEmpty(String str, @PrintFormat String message, Object... arguments) {
        // Unlike checkNotBlank, a whitespace-only string such as "  " passes; only null and ""
        // fail.
        checkArgument(StringUtils.isNotEmpty(str), PublicAPICodes.ERR_PUBLICAPI_EMPTY_PARAMETER, message, arguments);
    }

    protected void checkNotBlank(String str, @PrintFormat String message, Object... arguments) {
        checkArgument(StringUtils.isNotBlank(str), PublicAPICodes.ERR_PUBLICAPI_EMPTY_PARAMETER,  message, arguments);
    }

    protected final <E extends Enum<E>> E parseEnumFromString(String stringRequestParam, Class<E> enumClass) {
        // With no restriction, every constant of enumClass is accepted.
        return parseEnumFromString(stringRequestParam, enumClass, EnumSet.allOf(enumClass));
    }

    @SafeVarargs
    protected final <E extends Enum<E>> E parseEnumFromString(String stringRequestParam, Class<E> enumClass, E... allowedEnums) {
        // Set.of throws IllegalArgumentException on duplicates and NullPointerException on null
        // entries before any parsing, so allowedEnums must be distinct and non-null.
        return parseEnumFromString(stringRequestParam, enumClass, Set.of(allowedEnums));
    }

    protected <E extends Enum<E>> E parseEnumFromString(String stringRequestParam, Class<E> enumClass,
                                                        Set<E> allowedEnums) {
        try {
            // valueOf needs the exact, case-sensitive constant name; for enum {A, B}, "a" throws
            // here and is caught below.
            E value = Enum.valueOf(enumClass, stringRequestParam);
            if (!allowedEnums.contains(value)) {
                // This throw is also caught below and rethrown with the same text, so a wrong name
                // and a disallowed constant give one message, e.g. "Bad parameter 'B', expected
                // one of '[A]'" when only A is allowed.
                throw new IllegalArgumentException(String.format("Bad parameter '%s', expected one of '%s'",
                        stringRequestParam, allowedEnums));
            }

            return value;
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException(String.format("Bad parameter '%s', expected one of '%s'",
                    stringRequestParam, allowedEnums));
        }
    }

    /**
     * Shared by every controller extending this class; failures handled in resolveException are
     * logged under dip.publicapi.
     */
    public final static DKULogger logger = DKULogger.getLogger("dip.publicapi");
}
