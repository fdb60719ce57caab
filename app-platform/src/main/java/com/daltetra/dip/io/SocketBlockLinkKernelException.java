/*
 * Wraps a kernel error that arrived over a socket block link as an exception. Its message is the
 * error's message, and it exposes the error's serialized throwable and its foreign stack trace. A
 * log tail can be attached directly or read from a kernel. getLogTailWithStackTrace then appends
 * the foreign trace to a copy of that tail.
 */
package com.daltetra.dip.io;

import com.daltetra.dip.exceptions.ExceptionWithForeignStackTrace;
import com.daltetra.dip.exceptions.ExceptionWithSerializedThrowable;
import com.daltetra.dip.exceptions.StackTraceElt;
import com.daltetra.dip.kernels.IDSSKernelBase;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.SmartLogTail;
import com.daltetra.dip.warnings.WarningsContext;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class SocketBlockLinkKernelException extends SocketBlockLinkException implements ExceptionWithSerializedThrowable, ExceptionWithForeignStackTrace {

    private static final long serialVersionUID = 1L;

    public SocketBlockLinkInteraction.SocketBlockLinkKernelError error;
    public String title;
    private SmartLogTail logTail;

    public SocketBlockLinkKernelException(String title, SocketBlockLinkInteraction.SocketBlockLinkKernelError error) {
        // A null or blank error message becomes the empty string, so the exception message is
        // never null.
        super(StringUtils.defaultIfBlank(error.message, ""));
        this.title = title;
        this.error = error;
    }

    public WarningsContext.SerializedThrowable getSerializedThrowable() {
        return error == null ? null : error.getSerializedThrowable();
    }

    @Override
    public SmartLogTail getLogTail() {
        return logTail;
    }

    @Override
    public SocketBlockLinkKernelException withLogTail(SmartLogTail logTail) {
        this.logTail = logTail;
        return this;
    }

    @Override
    public SocketBlockLinkKernelException withLogTail(IDSSKernelBase kernel) {
        // Waits for shutdown with a bound of 500, then reads the log tail, so the tail is taken
        // after the wait ends.
        kernel.waitForShutdownNoException(500);
        this.logTail = kernel.getLogTail();
        return this;
    }

    @Override
    public List<StackTraceElt> getForeignStackTrace() {
        return error == null ? new ArrayList<StackTraceElt>() : error.getStackTraceElts();
    }

    public SmartLogTail getLogTailWithStackTrace() {
        List<StackTraceElt> foreignStackTrace = getForeignStackTrace();
        // Works on a JSON deep copy, so appending trace lines leaves the stored tail unchanged;
        // with no tail, it starts from an empty one.
        SmartLogTail fullLogTail = logTail == null ? new SmartLogTail() : JSON.deepCopy(logTail);
        if (!foreignStackTrace.isEmpty()) {
            // The blank separator line is added only when there is at least one trace element to
            // follow it.
            fullLogTail.lines.add("");
            for (StackTraceElt elt : foreignStackTrace) {
                fullLogTail.lines.add(elt.getForeignRepr());
            }
        }
        return fullLogTail;
    }
}
