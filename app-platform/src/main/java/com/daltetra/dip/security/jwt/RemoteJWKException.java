/*
 * A key-source exception that also carries an InfoMessage code, so callers handling
 * ICodedException can read it through getCode while JOSE key lookup still sees a
 * KeySourceException.
 */
package com.daltetra.dip.security.jwt;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.exceptions.ICodedException;
import com.daltetra.dss.shadelib.com.nimbusds.jose.KeySourceException;

public class RemoteJWKException extends KeySourceException implements ICodedException {

    private final InfoMessage.MessageCode code;

    public RemoteJWKException(InfoMessage.MessageCode code, String message) {
        super(message);
        this.code = code;
    }

    public RemoteJWKException(InfoMessage.MessageCode code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    @Override
    public InfoMessage.MessageCode getCode() {
        return code;
    }
}
