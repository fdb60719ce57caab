/*
 * Password encryption provider whose AES key is stored as base64 JSON in a file read through the
 * transaction layer. initCrypto opens or reuses a read transaction, reads the key file if it
 * exists and builds the SymetricCrypto from the decoded bytes. The static generateKey methods
 * write a fresh key to a relative file and need a read-write transaction already attached.
 */
package com.daltetra.dip.security;

import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;

import java.io.IOException;

import org.apache.commons.codec.binary.Base64;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Encrypts password using an AES key read from a config file in the datadir. The file contains a base64 encoded key.
 */
public class ConfigFileSymmetricKeyBasedPasswordEncryptionProvider extends FileSymmetricKeyBasedPasswordEncryptionProviderBase {
    /**
     * Spring fills this when the no-argument constructor is used. The two-argument constructor
     * sets it directly instead.
     */
    @Autowired
    private TransactionService transactionService;
    
    /**
     * These fields have the same names as the base class fields, and this class's own copies hide
     * them. initCrypto below reads usedConfigKeyFile from this class.
     */
    public static RelFile DEFAULT_CONFIG_KEY_FILE = new RelFile("configkey.json");
    private final RelFile usedConfigKeyFile;
    
    public ConfigFileSymmetricKeyBasedPasswordEncryptionProvider() {
        this.usedConfigKeyFile = DEFAULT_CONFIG_KEY_FILE;
    }
    
    public ConfigFileSymmetricKeyBasedPasswordEncryptionProvider(TransactionService transactionService, RelFile configKeyFile) {
        this.usedConfigKeyFile = configKeyFile;
        this.transactionService = transactionService;
    }

    
    /**
     * Fails unless a read-write transaction is attached to the current context. It then writes the
     * base class's KeyFile, whose only field is key, as an object to targetFile.
     */
    public static void generateKey(RelFile targetFile) throws Exception {
        TransactionContext.assertAttachedRWTransaction();
        TransactionContext.retrieveWrite().writeObject(targetFile, generateKey());
    }
    
    
    public static void generateDefaultKey() throws Exception {
        generateKey(DEFAULT_CONFIG_KEY_FILE);
    }
    
    /**
     * Private copy used only for reading. It has the same single field, key, as the base KeyFile
     * that generateKey writes, so a file written by either class reads back the same way.
     */
    private static class KeyFile {
        private String key;
    }

    @Override
    protected SymetricCrypto initCrypto(String providerParams) throws IOException {
        // The transaction from retrieveOrBeginRead is closed by try-with-resources once the key
        // has been read or found missing.
        try(Transaction t = transactionService.retrieveOrBeginRead()) {

            logger.debug("Init crypto service");
            if(t.isFile(usedConfigKeyFile)) {
                KeyFile kf = t.readObjectUnsafe(usedConfigKeyFile, KeyFile.class);
                return new SymetricCrypto(Base64.decodeBase64(kf.key));
            } else {
                // A missing key file does not fail initialisation. The crypto object is built with
                // a null key instead.
                return new SymetricCrypto(null);
            }
        }
    }

    private static DKULogger logger = DKULogger.getLogger("dku.security.encryption");
}
