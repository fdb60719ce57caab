package com.daltetra.dip.utils;

public class StringUtils {
    /** null for a null, empty or whitespace-only string, else the string itself */
    public static String nullIfBlank(String s) {
        // A string with any non-whitespace character is returned as it is, untrimmed.
        return s == null || s.isBlank() ? null : s;
    }
}
