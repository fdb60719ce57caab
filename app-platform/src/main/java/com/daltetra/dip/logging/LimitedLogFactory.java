package com.daltetra.dip.logging;

import java.util.Properties;

/**
 * Clipping of overlong log messages written through DKULogger. The limit comes from
 * dku.logging.maxMessageLength in config/dip.properties; 0 or absent means no clipping.
 */
public class LimitedLogFactory {
    private static volatile int maxMessageLength = 0;

    public static void configure(Properties dipProperties) {
        // A non-numeric value throws NumberFormatException out of configure, and the previous
        // limit stays in force.
        maxMessageLength = Integer.parseInt(dipProperties.getProperty("dku.logging.maxMessageLength", "0").trim());
    }

    public static Object clip(Object message) {
        int max = maxMessageLength;
        if (max <= 0 || !(message instanceof String) || ((String) message).length() <= max) return message;
        String s = (String) message;
        // E.g. with max 10, a 25-char message keeps its first 10 chars and gets " [... 15 chars
        // clipped]" appended.
        return s.substring(0, max) + " [... " + (s.length() - max) + " chars clipped]";
    }
}
