package com.daltetra.dip.security;

import java.io.IOException;

/**
 * Encrypts stored passwords with a symmetric key that the subclass loads in initCrypto.
 * Values that are not in the encrypted form are taken as plain text.
 */
public abstract class SymetricKeyBasedPasswordEncryptionProvider implements PasswordEncryptionProvider {
    /**
     * This stays null until init runs, so the other methods throw NullPointerException if called
     * before init.
     */
    private SymetricCrypto crypto;

    protected abstract SymetricCrypto initCrypto(String providerParams) throws IOException;

    @Override
    public void init(String providerParams) throws Exception {
        crypto = initCrypto(providerParams);
    }

    @Override
    public String encrypt(String password) throws Exception {
        // Null stays null instead of being encrypted.
        return password == null ? null : crypto.encrypt(password);
    }

    @Override
    public String encryptIfNotEncrypted(String password) throws Exception {
        // A value that already carries the prefix is returned unchanged, so calling this again
        // never encrypts twice. Null gives null.
        return crypto.isEncrypted(password) ? password : encrypt(password);
    }

    @Override
    public String decryptIfEncrypted(String password) throws Exception {
        // Plain text and null pass through unchanged.
        return crypto.isEncrypted(password) ? crypto.decrypt(password) : password;
    }
}
