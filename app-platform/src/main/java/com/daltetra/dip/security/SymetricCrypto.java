/*
 * Encrypts and decrypts strings with AES-GCM under one key fixed at construction. encrypt draws a
 * fresh 12-byte IV, and decrypt reads it back from the front of the decoded value. Both get their
 * Cipher from cipher, which throws when no key was given.
 */
package com.daltetra.dip.security;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES (GCM) encryption of short secrets with a raw key. Encrypted values are "e:AES:" followed by
 * the base64 of the IV and the ciphertext. Without a key, nothing can be encrypted or decrypted.
 */
public class SymetricCrypto {
    static final String PREFIX = "e:AES:";
    private static final int IV_LENGTH = 12;
    private static final SecureRandom random = new SecureRandom();

    private final SecretKeySpec key;

    public SymetricCrypto(byte[] key) {
        this.key = key == null ? null : new SecretKeySpec(key, "AES");
    }

    public boolean isEncrypted(String value) {
        return value != null && value.startsWith(PREFIX);
    }

    public String encrypt(String plain) throws GeneralSecurityException {
        byte[] iv = new byte[IV_LENGTH];
        random.nextBytes(iv);
        byte[] cipherText = cipher(Cipher.ENCRYPT_MODE, iv).doFinal(plain.getBytes(StandardCharsets.UTF_8));
        // Worked size: "abc" gives 3 bytes of ciphertext plus the 16-byte tag, 31 bytes with the
        // IV, 44 base64 characters, and 50 with the prefix. The random IV makes two encryptions of
        // the same text differ.
        return PREFIX + Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + cipherText.length).put(iv).put(cipherText).array());
    }

    public String decrypt(String encrypted) throws GeneralSecurityException {
        // The prefix is skipped without being checked. Decoded data shorter than 12 bytes makes
        // arraycopy throw IndexOutOfBoundsException, and a wrong key or altered bytes fail tag
        // verification with AEADBadTagException.
        byte[] data = Base64.getDecoder().decode(encrypted.substring(PREFIX.length()));
        byte[] iv = new byte[IV_LENGTH];
        System.arraycopy(data, 0, iv, 0, IV_LENGTH);
        byte[] plain = cipher(Cipher.DECRYPT_MODE, iv).doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
        return new String(plain, StandardCharsets.UTF_8);
    }

    private Cipher cipher(int mode, byte[] iv) throws GeneralSecurityException {
        if (key == null) {
            throw new GeneralSecurityException("No encryption key configured (missing key file)");
        }
        // Each call builds its own Cipher, so no Cipher instance is shared between calls or
        // threads.
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, key, new GCMParameterSpec(128, iv));
        return cipher;
    }
}
