/*
 * A runtime exception that carries a message code, prefixing its message with the text from
 * ErrorContext.format(). SerializedError walks cause chains for ICodedException and reads
 * getCode() to set its code, title and fixability.
 */
package com.daltetra.dip;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.exceptions.ICodedException;
import com.daltetra.dip.utils.ErrorContext;

public class CodedRuntimeException extends RuntimeException implements ICodedException {

    private static final long serialVersionUID = 1L;

    public Object payload;
    public InfoMessage.MessageCode code;

    public CodedRuntimeException(InfoMessage.MessageCode code, String message) {
        super(ErrorContext.format() + message);
        this.code = code;
    }

    public CodedRuntimeException(InfoMessage.MessageCode code, String message, Throwable cause) {
        // The cause is kept, so SerializedError's chain walk also reaches codes on deeper
        // exceptions and lets the deepest one win.
        super(ErrorContext.format() + message, cause);
        this.code = code;
    }

    @Override
    public InfoMessage.MessageCode getCode() {
        return code;
    }

}
