package com.daltetra.dip.utils;

/** A string holding a secret (password, key...), handled as a unit for encryption */
public class SecretString {
    /**
     * Public field: the masking in toString does not cover direct reads or serialization of it.
     */
    public String secret;

    public SecretString() {
    }

    public SecretString(String secret) {
        this.secret = secret;
    }

    /** null for a null input, else a SecretString holding it */
    public static SecretString buildOrNull(String secret) {
        return secret == null ? null : new SecretString(secret);
    }

    /** Never prints the secret */
    @Override
    public String toString() {
        // Only whether the secret is null shows, never its content or length.
        return "SecretString{" + (secret == null ? "null" : "***") + "}";
    }
}
