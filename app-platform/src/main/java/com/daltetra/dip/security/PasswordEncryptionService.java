package com.daltetra.dip.security;

import com.daltetra.dip.utils.SecretString;

/**
 * The SecretString overloads mirror the String ones and keep a null input as null.
 */
public interface PasswordEncryptionService {
    /* use once for loaded encrypted-at-rest passwords */
    String encrypt(String password);
    SecretString encrypt(SecretString password);
    /* prefer this method when emitting back to the frontend, in case the user changed other parts before hitting the save button but not touched the password */
    String encryptIfNotEncryptedOrEmpty(String password);
    SecretString encryptIfNotEncryptedOrEmpty(SecretString password);
    /* only use this in the backend, never in the frontend ! */
    String decryptIfEncrypted(String password);
    SecretString decryptIfEncrypted(SecretString password);
}
