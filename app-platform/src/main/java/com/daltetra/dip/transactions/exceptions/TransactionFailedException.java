package com.daltetra.dip.transactions.exceptions;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.exceptions.ICodedException;

import java.io.IOException;

/**
 * This class is used as a marker to inform callers that the transaction failed, but
 * according to the way we implemented it, the file system is still consistent and can be reused
 * (which is different than {@link TransactionBadlyFailedError})
 */
public class TransactionFailedException extends IOException implements ICodedException {
    private static final long serialVersionUID = -574649889408919022L;
    
    /**
     * Stays null unless withCode is called; getCode then returns null.
     */
    private InfoMessage.MessageCode code;
    
    public TransactionFailedException() {
        
    }
    
    public TransactionFailedException(String msg) {
        super(msg);
    }
    
    public TransactionFailedException(String msg, Throwable cause) {
        super(msg, cause);
    }
    
    @Override
    public InfoMessage.MessageCode getCode() {
        return code;
    }
    
    /**
     * Returns this so the code can be set in the same expression that creates or throws the
     * exception.
     */
    public TransactionFailedException withCode(InfoMessage.MessageCode code) {
        this.code = code;
        return this;
    }
}
