/*
 * Pairs a message code, readable through ICodedException, with a message whose context prefix is
 * taken once, when the exception is built.
 */
package com.daltetra.dip.exceptions;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.utils.ErrorContext;

/**
 * Checked twin of CodedRuntimeException: the message is prefixed with the thread's error context.
 */
public class CodedException extends Exception implements ICodedException {

    private static final long serialVersionUID = 1L;

    public InfoMessage.MessageCode code;

    public CodedException(InfoMessage.MessageCode code, String message) {
        // The prefix and the message are joined with no separator added here.
        super(ErrorContext.format() + message);
        this.code = code;
    }

    public CodedException(InfoMessage.MessageCode code, String message, Throwable cause) {
        super(ErrorContext.format() + message, cause);
        this.code = code;
    }

    @Override
    public InfoMessage.MessageCode getCode() {
        return code;
    }
}
