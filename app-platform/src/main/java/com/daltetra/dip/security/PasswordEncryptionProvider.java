package com.daltetra.dip.security;

/**
 * Implementations are built by reflection and need a public no-arg constructor. init runs before
 * any other call.
 */
public interface PasswordEncryptionProvider {
    /**
     * Init method.
     * @param providerParams provider specific parameters
     */
    void init(String providerParams) throws Exception;
    
    /**
     * @param password plain text password
     * @return encrypted password
     */
    String encrypt(String password) throws Exception;
    
    /**
     * @param password plain text or encrypted password. If encrypted, must be encrypted with encrypt.
     * @return encrypted password
     */
    String encryptIfNotEncrypted(String password) throws Exception;


    /**
     * @param password the password to decrypt or return as is if not encoded for this provider.
     * @return the decrypted password
     */
    String decryptIfEncrypted(String password) throws Exception;
}
