package com.daltetra.common.server;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.util.jcleanstack.StackUnicizer;
import com.daltetra.j2ts.annotations.UIModel;

import java.io.IOException;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Error returned when performing API calls.
 */
@UIModel
public class APIError extends SerializedError {

	/**
	 * Null when the error did not come from an HTTP response; callers test for null before
	 * comparing.
	 */
	public @Nullable Integer httpStatusCode;

	// Only used in the case of intercom to externally managed APIs (e.g. HTTP 429)
	public @Nullable Map<String, String> headers;

	public APIError() {
	}

	/**
	 * detailedMessage is set to the same text so SerializedErrorException, which prefers it, gets
	 * the message.
	 */
	public APIError(String type, String message) {
		super();
		this.errorType = type;
		this.message = message;
		this.detailedMessage = message;
	}

	public APIError(String type, String message, int httpStatusCode) {
		this(type, message);
		this.httpStatusCode = httpStatusCode;
	}

	/**
	 * Converts a throwable into a serializable error.
	 * 
	 * @param t
	 *            The throwable to serialize.
	 * @param storeStack
	 *            Whether to store the stack trace.
	 * @param storeForeignStack
	 *            Whether to store the foreign stack trace.
	 * @param storeLogTail
	 *            Whether to store the log tail.
	 */
	public APIError(Throwable t, boolean storeStack, boolean storeForeignStack, boolean storeLogTail) {
		super(t, storeStack, storeForeignStack, storeLogTail);
		// Keeps the HTTP status of a wrapped remote APIError so it survives reserialization; other
		// throwables leave it null.
		if (t instanceof APIErrorException && ((APIErrorException) t).error instanceof APIError) {
			this.httpStatusCode = ((APIError) ((APIErrorException) t).error).httpStatusCode;
		}
	}

	public APIError(Throwable t, boolean storeStack) {
		this(t, storeStack, true, true);
	}

	public APIError(Throwable t) {
		this(t, true, true, true);
	}

	public void unicizeStack() {
		StackUnicizer.unicizeStackTrace(this.stackTrace);
	}

	@Override
	public APIError withCode(InfoMessage.MessageCode code) {
		this.code = code.getCode();
		this.title = code.getCodeTitle();
		this.fixability = code.getFixability();
		return this;
	}

	public static class SerializedErrorException extends IOException {
		private static final long serialVersionUID = 1L;
		public SerializedError error;

		public SerializedErrorException(SerializedError error) {
			// Exception message falls back to message when detailedMessage is null.
			super(error.detailedMessage != null ? error.detailedMessage : error.message);
			this.error = error;
		}
	}

	public static class APIErrorException extends SerializedErrorException {
		private static final long serialVersionUID = 1L;

		public APIErrorException(APIError error) {
			super(error);
		}
	}

}
