package com.daltetra.dip.exceptions;

import com.daltetra.dip.coremodel.InfoMessage;

/**
 * An exception that carries a message code (and optionally a JSON-serializable payload);
 * SerializedError copies both from the deepest one in a cause chain.
 */
public interface ICodedException {
    /** May be null when the exception has no code */
    InfoMessage.MessageCode getCode();

    /**
     * Has no payload by default; an implementation overrides this to attach one.
     */
    default Object getPayload() {
        return null;
    }
}
