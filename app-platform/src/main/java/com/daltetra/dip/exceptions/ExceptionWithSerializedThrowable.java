package com.daltetra.dip.exceptions;

import com.daltetra.dip.warnings.WarningsContext;

/**
 * An exception that can describe itself (or the foreign error it wraps) as a serializable throwable.
 */
public interface ExceptionWithSerializedThrowable {
    /** May be null when there is nothing to describe */
    WarningsContext.SerializedThrowable getSerializedThrowable();
}
