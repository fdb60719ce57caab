/*
 * Generates strings of a given length from a 62-character set of letters and digits, using one
 * SHA1PRNG SecureRandom created when the class loads.
 */
package com.daltetra.dip.util;

import java.io.StringWriter;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public class SecureKeyGenerator {
    private static final String URL_FRIENDLY_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890";
    
    public static String generate(int charLength) {
        StringWriter writer = new StringWriter();
        for (int i=0; i<charLength; i++) {
            int charIdx = random.nextInt(URL_FRIENDLY_CHARS.length());
            writer.append(URL_FRIENDLY_CHARS.charAt(charIdx));
        }
        return writer.toString();
    }
    
    static SecureRandom random;
    
    static {
        try {
            random = SecureRandom.getInstance("SHA1PRNG");
        } catch (NoSuchAlgorithmException e) {
            // If SHA1PRNG is unavailable, class initialization fails, so no generator can exist
            // without it.
            throw new Error("Can't initialize password security", e);
        }
    }

}
