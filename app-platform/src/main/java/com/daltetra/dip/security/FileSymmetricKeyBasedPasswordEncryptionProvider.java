/*
 * Password encryption provider that reads its base64 AES key from a plain file on disk, with no
 * transaction. initCrypto parses the JSON key file if it is present, and generateKey writes a new
 * key file.
 */
package com.daltetra.dip.security;

import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;

import java.io.File;
import java.io.IOException;

import org.apache.commons.codec.binary.Base64;

/**
 * Encrypts password using an AES key read from a given key file. The file contains a base64 encoded key.
 */
public class FileSymmetricKeyBasedPasswordEncryptionProvider extends FileSymmetricKeyBasedPasswordEncryptionProviderBase {
    final File keyFile;
    
    public FileSymmetricKeyBasedPasswordEncryptionProvider(File keyFile) {
        this.keyFile = keyFile;
    }
    
    /**
     * Writes pretty-printed JSON straight to the file and does not check for a transaction. The
     * base class's File overload does check for one.
     */
    public static void generateKey(File targetFile) throws Exception {
        JSON.prettyToFile(generateKey(), targetFile);
    }

    @Override
    protected SymetricCrypto initCrypto(String providerParams) throws IOException {
        logger.debug("Init crypto service");
        // A missing or non-regular key file leads to a crypto object with a null key rather than
        // an exception.
        if (keyFile.isFile()) {
            KeyFile kf = JSON.parseFile(keyFile, KeyFile.class);
            return new SymetricCrypto(Base64.decodeBase64(kf.key));
        } else {
            return new SymetricCrypto(null);
        }
    }

    private static DKULogger logger = DKULogger.getLogger("dku.security.encryption");
}
