/*
 * Unchecked exception for invalid Web API input that carries an InfoMessage message code. Both
 * constructors prefix the message with ErrorContext.format() and keep the code, which getCode
 * returns.
 */
package com.daltetra.dip.exceptions;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.utils.ErrorContext;

/**
 * Marks an IllegalArgumentException occurring from Web API input.
 */
public class APIIllegalArgumentException extends RuntimeException implements ICodedException {
    private static final long serialVersionUID = 1L;
    /**
     * Set once at construction; there is no way to change it afterwards.
     */
    private final InfoMessage.MessageCode code;

    public APIIllegalArgumentException(InfoMessage.MessageCode code, String message) {
        super(ErrorContext.format() + message);
        this.code = code;
    }

    public APIIllegalArgumentException(InfoMessage.MessageCode code, String message, Throwable cause) {
        super(ErrorContext.format() + message, cause);
        this.code = code;
    }

    @Override
    public InfoMessage.MessageCode getCode() {
        return this.code;
    }
}
