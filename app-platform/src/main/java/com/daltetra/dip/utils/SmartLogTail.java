package com.daltetra.dip.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * The last lines of a process or operation log, attached to errors and futures. Serialized with Gson.
 */
public class SmartLogTail {
    /** Number of lines kept by appendLine; older lines are dropped. */
    static final int MAX_LINES = 200;

    /**
     * Public and reassignable; deserialization or callers may leave it null, hence the check in
     * appendLine.
     */
    public List<String> lines = new ArrayList<>();

    public SmartLogTail() {
    }

    /** Appends a line, dropping the oldest ones so that at most MAX_LINES remain. */
    public void appendLine(String line) {
        if (lines == null) {
            lines = new ArrayList<>();
        }
        lines.add(line);
        int excess = lines.size() - MAX_LINES;
        if (excess > 0) {
            // For example, 201 lines give an excess of 1 and drop the first line. Lines added
            // directly to the list are only trimmed on the next append.
            lines.subList(0, excess).clear();
        }
    }
}
