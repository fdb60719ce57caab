/*
 * Base class for Spring controllers with shared request and response helpers. It parses JSON
 * request bodies into typed objects and reports any failure as MalformedRequestException. It
 * writes JSON, HTML, files and streams to the servlet response, and sends errors as serialized
 * APIError JSON. Most writers first set a DKU-Call-BackendTime header from a start time in the
 * log4j MDC, then set the content type before the body is obtained. A charset in the content type
 * only affects a writer obtained afterwards, and headers set after the response is committed are
 * lost.
 */
package com.daltetra.common.server;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.exceptions.NotAuthenticatedException;
import com.daltetra.dip.reports.IReflectedEventsService;
import com.daltetra.dip.security.MimeTypesSecurity;
import com.daltetra.dip.security.auth.NotLoggedInException;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.StreamUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.daltetra.dss.shadelib.reactor.core.publisher.Flux;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.log4j.MDC;
import org.springframework.core.io.InputStreamResource;
import org.springframework.core.io.Resource;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.AntPathMatcher;
import org.springframework.web.bind.MissingServletRequestParameterException;
import org.springframework.web.servlet.HandlerMapping;

public abstract class DKUControllerBase {

    /**
     * Unchecked, so the body-parsing helpers can throw it without declaring it.
     */
    public static class MalformedRequestException extends RuntimeException {
    	private static final long serialVersionUID = 1L;
    	
    	public MalformedRequestException(String msg) {
    		super(msg);
    	}
    	
    	public MalformedRequestException(String msg, Throwable cause) {
    		super(msg, cause);
    	}
    }
	
	private static String buildMalformedRequestExceptionMessage(String name) {
    	return String.format("Could not parse a %s from request body", name);
    }

    /**
     * Throws on the first null or empty value. The exception names a generic parameter, not the
     * one that was missing.
     */
    public void checkNotEmpty(String... checked) throws MissingServletRequestParameterException {
		for (String p : checked) {
			if (p == null || p.length() == 0) {
				// Horrible code but it's just for the case our code fails miserably
				throw new MissingServletRequestParameterException("a param", "String");
			}
		}
	}

	public static String extractPathFromRequest(HttpServletRequest req) {
		String fullPath = req.getServletPath();
		String bestMatchPattern = (String) req.getAttribute(HandlerMapping.BEST_MATCHING_PATTERN_ATTRIBUTE);
		AntPathMatcher apm = new AntPathMatcher();
		return apm.extractPathWithinPattern(bestMatchPattern, fullPath);
	}

    /**
	 * Extract request body to a class. Throws MalformedRequestException with nice
	 * message if body is empty or cannot be parsed
	 */
    protected <T> T getRequestBodyAs(HttpServletRequest  req, Class<T> clazz) throws IOException{
        // A null parse result becomes the same MalformedRequestException that a parse failure
        // produces, so callers get either a non-null value or an exception.
        T t =  getRequestBodyAsOrNull(req, clazz);

		if (t == null) {
			throw new MalformedRequestException(buildMalformedRequestExceptionMessage(clazz.getSimpleName()));
		}
        return t;
    }

    /**
     * Extract request body to a class specified by type token. Useful when method return type includes a
     * generic and we cannot simply pass a .class. Throws MalformedRequestException with nice
     * message if body is empty or cannot be parsed.
     * <p>
     * For example, to parse a list of String from request body, call
     *
     * <pre>
     * getRequestBodyAs(req, new TypeToken&lt;List&lt;String&gt;&gt;(){});
     * </pre>
     *
     */
    protected <T> T getRequestBodyAs(HttpServletRequest  req, TypeToken<T> clazz) {
        T t =  getRequestBodyAsOrNull(req, clazz);

		if (t == null) {
			throw new MalformedRequestException(buildMalformedRequestExceptionMessage(clazz.getType().getTypeName()));
		}
        return t;
    }

    protected <T> T getRequestBodyAsOrNull(HttpServletRequest req, Class<T> clazz) throws IOException {
    	// Any exception during parsing, including I/O errors while reading the stream, is wrapped
    	// with its cause. Only a parse that yields null is returned as null.
    	try {
    		return JSON.parse(req.getInputStream(), clazz);
    	}catch(Exception e){
    		throw new MalformedRequestException(buildMalformedRequestExceptionMessage(clazz.getSimpleName()), e);
    	}
    }

    protected <T> T getRequestBodyAsOrNull(HttpServletRequest req, TypeToken<T> clazz) {
        try {
            return JSON.parse(req.getInputStream(), clazz);
        } catch(Exception e) {
            throw new MalformedRequestException(buildMalformedRequestExceptionMessage(clazz.getType().getTypeName()), e);
        }
    }

    /**
     * reset clears the status, the headers and any buffered body, so the headers are saved first
     * and re-added afterwards. On a response that is already committed, the servlet API makes
     * reset throw IllegalStateException.
     */
    protected static void resetResponseButKeepHeaders(HttpServletResponse resp) {
        Map<String, List<String>> headers = new HashMap<>();

        for (String headerKey : resp.getHeaderNames()) {
            // All values of a repeated header are grouped under one key and re-added one by one
            // with addHeader, so none overwrites another.
            headers.computeIfAbsent(headerKey, key -> new ArrayList<>()).addAll(resp.getHeaders(headerKey));
        }

        resp.reset();

        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
            String headerKey = entry.getKey();
            for (String headerValue : entry.getValue()) {
                resp.addHeader(headerKey, headerValue);
            }
        }
    }

    /**
     * Write an already json-ified string
     */
    public static void writeJSONString(HttpServletResponse resp, String json) throws IOException {
    	// The header and content type are set before getWriter, so the UTF-8 charset applies to
    	// the writer.
    	setBackendTimeHeader(resp);
    	setJsonContentType(resp);

    	resp.getWriter().write(json);
    }

	private static void setBackendTimeHeader(HttpServletResponse resp) {
		// Reads the start time recorded in the MDC for this thread; if none is recorded, no header
		// is set. For example, a start of 1000 ms and a current time of 1250 ms gives "250".
		Long startTime = (Long) MDC.get("_apiCallStartTime");
		if (startTime != null) {
			resp.setHeader("DKU-Call-BackendTime", Long.toString(System.currentTimeMillis() - startTime));
		}
	}

	private static void setJsonContentType(HttpServletResponse resp) {
		resp.setContentType("application/json; charset=UTF-8");
	}

	public static void writeHTML(HttpServletResponse resp, String html) throws IOException {
		setBackendTimeHeader(resp);
    	resp.setContentType("text/html; charset=UTF-8");
    	resp.getWriter().write(html);
	}

	public static void writeJSON(HttpServletResponse  resp, Object o) throws IOException {
		setBackendTimeHeader(resp);
    	setJsonContentType(resp);
		try {
			// A serialization IllegalArgumentException is first published as an event through the
			// Spring-registered service, then rethrown to the caller.
			JSON.json(o, resp.getWriter());
		} catch (IllegalArgumentException e) {
			IReflectedEventsService.ReflectedEvent event = new IReflectedEventsService.ReflectedEvent(e.getMessage(), e);
			SpringUtils.getBean(IReflectedEventsService.class).publish(event);
			throw e;
		}
	}

	public static void writeJSONPretty(HttpServletResponse resp, Object o) throws IOException {
		String json = JSON.pretty(o);
		writeJSONString(resp, json);
	}

	public static void writeJSONNoNaN(HttpServletResponse  resp, Object o) throws IOException {
		setBackendTimeHeader(resp);
    	setJsonContentType(resp);
		JSON.jsonNoNaN(o, resp.getWriter());
	}

	public static void writeJSONWithNoNaNAndNull(HttpServletResponse  resp, Object o) throws IOException {
		setBackendTimeHeader(resp);
		setJsonContentType(resp);
		JSON.jsonWithNoNaNAndNull(o, resp.getWriter());
	}

	public static void writeEmptyJSONObj(HttpServletResponse  resp) throws IOException {
		writeJSONString(resp, "{}");
	}

	/**
	 * Writes through the raw output stream rather than getWriter and sets no content type itself;
	 * the error senders set "application/json" before calling it. The writer is only flushed, not
	 * closed, so the response stream stays open.
	 */
	protected static void writeJsonToOutputStream(HttpServletResponse  resp, Object o) throws IOException {
		setBackendTimeHeader(resp);
		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(resp.getOutputStream()));
		writer.write(new Gson().toJson(o));
		writer.flush();
	}

	/**
	 * Write file to response so that it is downloaded by client browser
	 */
	protected void writeFileForDownload(HttpServletResponse  resp, File f, String contentType, String filename) throws IOException{
		writeFile(resp, f, contentType, filename);
	}

	protected void writeFile(HttpServletResponse  resp, File f, String contentType) throws IOException{
		writeFile(resp, f, contentType, null);
	}

	private void writeFile(HttpServletResponse  resp, File f, String contentType, String filename) throws IOException{
		if (!f.exists()){
			// The log line holds the absolute path, while the exception message does not.
			logger.error("File does not exist: "+f.getAbsolutePath());
			throw ErrorContext.iae("File does not exist");
		}

		// A null or blank content type falls back to text/plain. An attachment disposition is
		// added only when a filename is given.
		resp.setContentType(StringUtils.isNotBlank(contentType) ? contentType : "text/plain");

		if (StringUtils.isNotBlank(filename)) {
			resp.setHeader("Content-Disposition", "attachment; filename=\"" + filename + "\"");
		}
		setBackendTimeHeader(resp);
		resp.setStatus(200);
		// Only the file stream is closed by the try block; the response stream is flushed and left
		// open.
		try (FileInputStream is = new FileInputStream(f)) {
			OutputStream os = resp.getOutputStream();
			BufferedOutputStream bos = new BufferedOutputStream (os);
			IOUtils.copy(is, bos);
			bos.flush();
		}
	}

    protected void writeStream(HttpServletResponse  resp, InputStream is, String mimetype, String filename) throws IOException {
        resp.setContentType(mimetype);
        // Only mime types that MimeTypesSecurity accepts are shown inline; all others are sent as
        // attachments. Here the try block closes the buffered stream and with it the response
        // stream, but the input stream is left to the caller.
        String contentDisposition = MimeTypesSecurity.isSafeForInlineContentDisposition(mimetype) ? "inline" : "attachment";
        resp.setHeader("Content-Disposition", contentDisposition+"; filename=\"" + filename + "\"");
        resp.setStatus(200);
        try (BufferedOutputStream bos = new BufferedOutputStream(resp.getOutputStream()))  {
            IOUtils.copy(is, bos);
            bos.flush();
        }

    }

	protected ResponseEntity<Resource> buildStreamedResponseEntity(File file, MediaType mimetype) throws IOException{
		// The file stream is opened here and handed over as the body. The length and last-modified
		// values are read from the file at this moment.
		InputStreamResource resource = new InputStreamResource(new FileInputStream(file));
		return ResponseEntity.ok()
            .contentLength(file.length())
            .contentType(mimetype)
            .header("X-Last-Modified", Long.toString(file.lastModified()))
		    .header("Content-Disposition",  "attachment; filename=\"" + file.getName()+ "\"")
		    .body(resource);
	}

	/**
	 * The headers are set before getOutputStream; StreamUtils then writes the flux elements to the
	 * stream as a JSON array.
	 */
	public static <T> void streamJSONArray(HttpServletResponse  resp, Flux<T> flux) throws IOException {
		setBackendTimeHeader(resp);
    	setJsonContentType(resp);
		OutputStream os = resp.getOutputStream();
		StreamUtils.streamJSONArray(os, flux);
	}

	/**
	 * The stack, foreign stack and log tail are included unless the DKUApp settings hide them.
	 * unicizeStack processes the stored stack before the status is set and the body is written.
	 */
	public static void sendErrorFromThrowableWithStack(Throwable e, int httpCode, HttpServletResponse  resp) throws IOException {
		APIError apiErr = new APIError(e, !DKUApp.hideErrorStacks(), !DKUApp.hideErrorStacks(), !DKUApp.hideLogTails());
		apiErr.unicizeStack();
		resp.setStatus(httpCode);
		resp.setContentType("application/json");
		writeJsonToOutputStream( resp, apiErr);
	}

	/**
	 * Unlike the variant with a stack, the error's own stack trace is never stored, while the
	 * foreign stack and log tail still follow the DKUApp settings.
	 */
	public static void sendErrorFromThrowableNoStack(Throwable e, int httpCode, HttpServletResponse  resp) throws IOException {
		APIError apiErr = new APIError(e, false, !DKUApp.hideErrorStacks(), !DKUApp.hideLogTails());
		resp.setStatus(httpCode);
		resp.setContentType("application/json");
		writeJsonToOutputStream( resp, apiErr);
	}

	/**
	 * Builds the error only from the given type and message, with no stack.
	 */
	public static void sendErrorExplicit(int httpCode, String errorType, String message, HttpServletResponse  resp) throws IOException {
		APIError apiErr = new APIError(errorType, message);
		resp.setStatus(httpCode);
		resp.setContentType("application/json");
		writeJsonToOutputStream( resp, apiErr);
	}

	/**
	 * Sends status 404 with error type "NotFoundException".
	 */
	public static void send404(String message, HttpServletResponse  resp) throws IOException {
		APIError apiErr = new APIError("NotFoundException", message);
		resp.setStatus(404);
		resp.setContentType("application/json");
		writeJsonToOutputStream( resp, apiErr);
	}

	/**
	 * Returns false for authentication failures, for messages about unrecognized tickets and for a
	 * cause saying the project does not exist, and true otherwise. The message check is skipped
	 * when the message is null.
	 */
	public static boolean exceptionStackIsWorthPrintingInLogs(Throwable t){
		if (t instanceof NotAuthenticatedException) return false;
		if (t instanceof NotLoggedInException) return false;
		String msg= t.getMessage();
		if(msg != null) {
			if(msg.contains("Ticket not given or unrecognized")) return false;
		}
		if(ExceptionUtils.hasCauseWithMessage(t, "Project does not exist")) return false;
		return true;
	}

	/**
	 * In this class, only writeFile logs through this logger.
	 */
	private static Logger logger = Logger.getLogger("dku.server.common");

}
