/*
 * Signals a rejected token as a BadJWTException subtype that carries a message code, so JOSE
 * processors can throw it from claim verifiers while callers read the code through
 * ICodedException.
 */
package com.daltetra.dip.security.jwt;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.exceptions.ICodedException;
import com.daltetra.dss.shadelib.com.nimbusds.jwt.proc.BadJWTException;

public class BadTokenException extends BadJWTException implements ICodedException {

    private final InfoMessage.MessageCode code;

    public BadTokenException(InfoMessage.MessageCode code, String msg) {
        super(msg);
        this.code = code;
    }

    public BadTokenException(InfoMessage.MessageCode code, String msg, Throwable cause) {
        super(msg, cause);
        this.code = code;
    }

    @Override
    public InfoMessage.MessageCode getCode() {
        return code;
    }
}
