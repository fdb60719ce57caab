/*
 * Shared base for the file-backed AES password providers. It creates random keys of a configurable
 * length and wraps them as base64 in a small JSON-serialisable KeyFile. It saves them either
 * through the transaction layer to a relative path or directly to a File. Subclasses supply
 * initCrypto to read the key back.
 */
package com.daltetra.dip.security;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;

import java.io.File;

import org.apache.commons.codec.binary.Base64;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class FileSymmetricKeyBasedPasswordEncryptionProviderBase extends SymetricKeyBasedPasswordEncryptionProvider {
    @Autowired
    private TransactionService transactionService;
    
    public static RelFile DEFAULT_CONFIG_KEY_FILE = new RelFile("configkey.json");
    private final RelFile usedConfigKeyFile;
    
    public FileSymmetricKeyBasedPasswordEncryptionProviderBase() {
        this.usedConfigKeyFile = DEFAULT_CONFIG_KEY_FILE;
    }
    
    public FileSymmetricKeyBasedPasswordEncryptionProviderBase(TransactionService transactionService, RelFile configKeyFile) {
        this.usedConfigKeyFile = configKeyFile;
        this.transactionService = transactionService;
    }

    /**
     * The key length comes from dku.security.passwordsEncryption.aesKeyLength and defaults to 128
     * bits, giving 128/8 = 16 random bytes, which encode to 24 base64 characters. A setting of 256
     * gives 32 bytes. Integer division drops any remainder, so a setting of 130 still gives 16
     * bytes.
     */
    static KeyFile generateKey() {
        int aesKeyLengthBits = DKUApp.getParams().getIntParam("dku.security.passwordsEncryption.aesKeyLength", 128);
        final byte[] key = SecretKeyGenerator.getRandomBytes(aesKeyLengthBits / 8);
        KeyFile kf = new KeyFile();
        kf.key = Base64.encodeBase64String(key);
        return kf;
    }

    public static void generateKey(RelFile targetFile) throws Exception {
        TransactionContext.assertAttachedRWTransaction();
        TransactionContext.retrieveWrite().writeObject(targetFile, generateKey());
    }

    /**
     * This overload also requires an attached read-write transaction, even though it writes with
     * JSON.prettyToFile and not through the transaction.
     */
    public static void generateKey(File targetFile) throws Exception {
        TransactionContext.assertAttachedRWTransaction();
        JSON.prettyToFile(generateKey(), targetFile);
    }
    
    
    /**
     * Uses the RelFile overload, so it needs an attached read-write transaction.
     */
    public static void generateDefaultKey() throws Exception {
        generateKey(DEFAULT_CONFIG_KEY_FILE);
    }
    
    /**
     * Serialised as JSON with one field, key, which holds the base64 of the raw AES key bytes.
     */
    static class KeyFile {
        String key;
    }

    private static DKULogger logger = DKULogger.getLogger("dku.security.encryption");
}
