/*
 * Password encryption service that returns every input unchanged, for both plain strings and
 * SecretString values, so nothing is encrypted or decrypted.
 */
package com.daltetra.dip.security;

import com.daltetra.dip.utils.SecretString;

public class NoopPasswordEncryptionService implements PasswordEncryptionService {
    @Override
    public String encrypt(String password) {
        return password;
    }

    /**
     * Unlike the regular service, an empty string is returned as it is and is not turned into
     * null.
     */
    @Override
    public String encryptIfNotEncryptedOrEmpty(String password) {
        return password;
    }

    @Override
    public String decryptIfEncrypted(String password) {
        return password;
    }

    @Override
    public SecretString encrypt(SecretString password) {
        return password;
    }

    @Override
    public SecretString encryptIfNotEncryptedOrEmpty(SecretString password) {
        return password;
    }

    @Override
    public SecretString decryptIfEncrypted(SecretString password) {
        return password;
    }
}
