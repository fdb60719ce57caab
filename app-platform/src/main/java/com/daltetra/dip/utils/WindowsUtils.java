package com.daltetra.dip.utils;

import java.util.Locale;
import java.util.Set;

/**
 * Windows file naming rules.
 */
public class WindowsUtils {
    private static final String FORBIDDEN_CHARS = "<>:\"/\\|?*";
    private static final Set<String> RESERVED_NAMES = Set.of("CON", "PRN", "AUX", "NUL",
            "COM1", "COM2", "COM3", "COM4", "COM5", "COM6", "COM7", "COM8", "COM9",
            "LPT1", "LPT2", "LPT3", "LPT4", "LPT5", "LPT6", "LPT7", "LPT8", "LPT9");

    private WindowsUtils() {
    }

    /**
     * Whether a single file or directory name is allowed on Windows: not empty, no reserved character or
     * control character, no trailing space or dot (except "." and ".."), and not a reserved device name
     * such as CON or com1.txt.
     */
    public static boolean isFilenameValid(String filename) {
        if (filename == null || filename.isEmpty()) {
            return false;
        }
        // Checked before the trailing-dot rule, which would otherwise reject both names.
        if (filename.equals(".") || filename.equals("..")) {
            return true;
        }
        for (int i = 0; i < filename.length(); i++) {
            char c = filename.charAt(i);
            // Codes below 32 are the control characters 0 to 31.
            if (c < 32 || FORBIDDEN_CHARS.indexOf(c) >= 0) {
                return false;
            }
        }
        char last = filename.charAt(filename.length() - 1);
        if (last == ' ' || last == '.') {
            return false;
        }
        int dot = filename.indexOf('.');
        // Only the part before the first dot counts, trimmed and upper-cased. "com1.txt" gives
        // COM1 and "con .log" gives CON, so both are rejected.
        String base = (dot >= 0 ? filename.substring(0, dot) : filename).trim().toUpperCase(Locale.ROOT);
        return !RESERVED_NAMES.contains(base);
    }
}
