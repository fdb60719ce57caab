package com.daltetra.dip.exceptions;

/**
 * One frame of a (Java or foreign) stack trace, serialized as JSON with the fields file, function
 * and line. A frame with no file holds a free text line (e.g. "CausedBy" markers or source lines
 * of a Python traceback).
 */
public class StackTraceElt {
    public String file;
    public String function;
    /**
     * The no-arg constructor leaves this at 0 when the line is not known.
     */
    public int line;

    public StackTraceElt() {}

    public StackTraceElt(String file, String function, int line) {
        this.file = file;
        this.function = function;
        this.line = line;
    }

    /**
     * One line of text for a foreign frame, shaped like a Python traceback line; a frame without
     * file gives its function text alone (which may be blank).
     */
    public String getForeignRepr() {
        String func = function == null ? "" : function;
        if (file == null) {
            return func;
        }
        return "  File \"" + file + "\", line " + line + ", in " + func;
    }
}
