/*
 * Produces random secrets from one shared SecureRandom: raw bytes, the 64-character hex SHA-256 of
 * 64 random bytes, or strings drawn from a 62-character set of letters and digits.
 */
package com.daltetra.dip.util;

import java.io.StringWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * Class allowing to generate random secrets.
 */
public class SecretKeyGenerator {
    private static final String URL_FRIENDLY_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890";
    
    public static byte[] getRandomBytes(int size) {
	byte rndBytes[] = new byte[size];
	random.nextBytes(rndBytes);
	return rndBytes;
    }

    public static String getRandomSHA256() {
	MessageDigest md;
	try {
	    md = MessageDigest.getInstance("SHA-256");
	} catch (NoSuchAlgorithmException e) {
	    throw new Error("The imposible happened", e);
	}
	md.update(getRandomBytes(64));

	byte[] byteData = md.digest();
	StringBuilder sb = new StringBuilder();
	for (int i = 0; i < byteData.length; i++)
	    sb.append(Integer.toString((byteData[i] & 0xff) + 0x100, 16).substring(1));
	return sb.toString();
    }
    
    public static String generateSmall() {
        return generate(7);
    }

    public static String generate() {
        return generate(64);
    }

    /**
     * Each character is drawn uniformly from the alphabet; a zero or negative length gives an
     * empty string.
     */
    public static String generate(int charLength) {
        StringWriter writer = new StringWriter();
        for (int i=0; i<charLength; i++) {
            int charIdx = random.nextInt(URL_FRIENDLY_CHARS.length());
            writer.append(URL_FRIENDLY_CHARS.charAt(charIdx));
        }
        return writer.toString();
    }
    
    static SecureRandom random = new SecureRandom();
    

}
