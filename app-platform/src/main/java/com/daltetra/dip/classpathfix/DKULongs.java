package com.daltetra.dip.classpathfix;

/** Long parsing without depending on a particular Guava version */
public final class DKULongs {
    private DKULongs() {
    }

    /** The decimal value of s, or null when s is null or not a valid long */
    public static Long tryParse(String s) {
        // The empty-string check returns null directly, without throwing and catching an
        // exception.
        if (s == null || s.isEmpty()) return null;
        try {
            // A leading sign is accepted. Values outside the long range also return null.
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
