package com.daltetra.dip.exceptions;

import java.util.List;

/**
 * An exception that carries the stack trace of code running in another language or process
 * (e.g. a Python kernel).
 */
public interface ExceptionWithForeignStackTrace {
    /** Never null; empty when there is no foreign trace */
    List<StackTraceElt> getForeignStackTrace();
}
