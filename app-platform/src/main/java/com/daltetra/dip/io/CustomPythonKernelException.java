/*
 * An IOException that carries the log tail of a failed Python kernel next to its message and
 * cause, and exposes it through ExceptionWithLogTail.
 */
package com.daltetra.dip.io;

import com.daltetra.dip.exceptions.ExceptionWithLogTail;
import com.daltetra.dip.utils.SmartLogTail;

import java.io.IOException;

public class CustomPythonKernelException extends IOException implements ExceptionWithLogTail {
    private static final long serialVersionUID = 1L;
    public SmartLogTail logTail;

    public CustomPythonKernelException(String message, Exception e, SmartLogTail logTail) {
        super(message, e);
        this.logTail = logTail;
    }

    @Override
    public SmartLogTail getLogTail() {
        return logTail;
    }
}
