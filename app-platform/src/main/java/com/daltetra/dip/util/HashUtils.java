package com.daltetra.dip.util;

import org.apache.commons.codec.digest.DigestUtils;

public class HashUtils {

    public static final String ALGORITHM_PREFIX = "sha256:";

    /**
     * Hash the given sensible value using sha256 and a salt. The generated String is defined as:
     * [ALGORITHM_PREFIX][SALT]:[HASHED_VALUE]
     * @param unhashedValue the value to hash
     * @return the hashed and salted value
     */
    public static String sha256WithSalt(final String unhashedValue) {
        if (unhashedValue == null) {
            throw new IllegalArgumentException("Cannot hash null value");
        }
        // Prepend a random salt of 8 chars to the hashed value
        final String salt = SecretKeyGenerator.generate(8);
        // Add the salt to the value
        final String valuePlusSalt = addSalt(unhashedValue, salt);
        // The hex digest is 64 characters, after "sha256:", the 8-char salt and ":".
        return ALGORITHM_PREFIX + salt + ":" + DigestUtils.sha256Hex(valuePlusSalt);
    }

    /**
     * Verify if this hashed value matches the given value.
     * @param unhashedValue the value to compare the hash with
     * @param hashedValue the value to compare
     * @return true if the combination of the hashedValue with the value is matching
     */
    public static boolean verifySha256(final String unhashedValue, final String hashedValue) {
        if (unhashedValue == null || hashedValue == null) {
            return false;
        }
        if (!hashedValue.startsWith(ALGORITHM_PREFIX)) {
            return false;
        }
        // The prefix splits off as "sha256", so parts[1] is the salt and parts[2] the hex hash.
        final String[] parts = hashedValue.split(":");
        // Ensure the format is valid
        if (parts.length == 3) {
            String salt = parts[1];
            String hashToCompare = parts[2];
            return hashToCompare.equals(DigestUtils.sha256Hex(addSalt(unhashedValue, salt)));
        } else {
            // Prefixed values with the wrong number of parts throw, while null or unprefixed input
            // returns false.
            throw new IllegalArgumentException("Can't compare hashes, invalid hashed format");
        }
    }

    private static String addSalt(final String value, final String salt) {
        // Both hashing and verifying append the salt after the value, so changing the order breaks
        // every stored hash.
        return value + salt;
    }

}
