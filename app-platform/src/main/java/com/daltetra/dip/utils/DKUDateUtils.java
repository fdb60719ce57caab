package com.daltetra.dip.utils;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

/**
 * ISO-8601 formatting of timestamps in the local time zone.
 */
public class DKUDateUtils {
    /**
     * XXX prints the offset with a colon, and "Z" for a zero offset.
     */
    private static final DateTimeFormatter ISO_LOCAL = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
    /** No colon, so usable in file names on every platform; sorts chronologically. */
    private static final DateTimeFormatter FILE_FRIENDLY_LOCAL = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH-mm-ss-SSS");

    private DKUDateUtils() {
    }

    /** For example "2024-05-01T12:34:56.789+02:00". */
    public static String isoFormatLocal(long epochMillis) {
        return ISO_LOCAL.format(Instant.ofEpochMilli(epochMillis).atZone(ZoneId.systemDefault()));
    }

    public static String isoFormatLocalNow() {
        return isoFormatLocal(System.currentTimeMillis());
    }

    /** For example "2024-05-01T12-34-56-789". */
    public static String isoFormatFileFriendlyLocalNow() {
        // The zone is read on each call, so a change of the default zone applies at once. No
        // offset is printed.
        return FILE_FRIENDLY_LOCAL.format(Instant.now().atZone(ZoneId.systemDefault()));
    }
}
