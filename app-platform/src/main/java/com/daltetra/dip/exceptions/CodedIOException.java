package com.daltetra.dip.exceptions;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.utils.ErrorContext;

import java.io.IOException;

/**
 * IOException carrying a message code; the message is prefixed with the thread's error context.
 */
public class CodedIOException extends IOException implements ICodedException {

    private static final long serialVersionUID = 1L;

    public InfoMessage.MessageCode code;

    public CodedIOException(InfoMessage.MessageCode code, String message, Throwable cause) {
        // The context prefix comes from the thread that builds the exception, at the time it is
        // built.
        super(ErrorContext.format() + message, cause);
        this.code = code;
    }

    @Override
    public InfoMessage.MessageCode getCode() {
        return code;
    }
}
