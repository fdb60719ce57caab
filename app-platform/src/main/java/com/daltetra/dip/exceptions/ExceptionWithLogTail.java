package com.daltetra.dip.exceptions;

import com.daltetra.dip.utils.SmartLogTail;

/**
 * An exception that carries the tail of a subprocess log.
 */
public interface ExceptionWithLogTail {
    /** May be null when no log was captured */
    SmartLogTail getLogTail();
}
