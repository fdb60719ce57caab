/*
 * Keeps a merged list of internal API keys: temporary keys held only in memory, plus keys read
 * from a global JSON file whose values are decrypted on load. The file's contents are cached, and
 * the file is re-read only when its last-modified time is later than the cached timestamp. Lookups
 * scan the list that list() rebuilds on each call, so every lookup checks the file again.
 * readAndDecrypt is called only from the synchronized list(), so the cache fields are only touched
 * under the service lock.
 */
package com.daltetra.dip.server.services;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.ifaces.TransactionRef;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.ExceptionUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class InternalAPIKeysService {
    @Autowired
    private PasswordEncryptionService passwordEncryptionService;

    public static class APIKey {
        public String key, associatedUser;
        public long createdOn;

        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            // Equality covers all three fields, so deleteTmpKey only removes a set entry whose
            // key, user and creation time all match.
            if (!(o instanceof APIKey apiKey))
                return false;
            return createdOn == apiKey.createdOn && Objects.equals(key, apiKey.key)
                    && Objects.equals(associatedUser, apiKey.associatedUser);
        }

        @Override
        public int hashCode() {
            return Objects.hash(key, associatedUser, createdOn);
        }
    }

    public static class APIKeysFile {
        List<APIKey> keys = new ArrayList<>();
    }

    /**
     * Temporary keys are never written to the data file; they last only as long as this service
     * instance.
     */
    private transient Collection<APIKey> tempInternalApiKeys = new HashSet<>();

    // purely global file (i.e. doesn't depend on *any* project state)
    private final RelFile dataFile = RelFile.global("internal-apikeys.json");

    /**
     * A value of 0 means nothing is cached, so any file with a positive last-modified time is
     * loaded on the next read.
     */
    private long apiKeyFileTimestamp = 0;
    private APIKeysFile apiKeysFile;

    private APIKeysFile readAndDecrypt() throws IOException {
        TransactionRef tr = TransactionContext.retrieveRead();
        if (tr.isFile(dataFile)) {
            long lastModified = tr.getLastModified(dataFile);
            // The reload happens only when the file is strictly newer. A file rewritten with the
            // same timestamp keeps the cached keys.
            if (apiKeyFileTimestamp < lastModified) {
                apiKeysFile = tr.readObjectUnsafe(dataFile, APIKeysFile.class);
                // The read may yield null. That case is replaced by an empty key file below.
                if (apiKeysFile != null) {
                    // Decryption happens in place on the cached objects once per reload, so later
                    // calls reuse the already-converted values.
                    apiKeysFile.keys.forEach(key -> key.key = passwordEncryptionService.decryptIfEncrypted(key.key));
                }
                // The timestamp advances even when the read gave null, so the same file version is
                // not re-read.
                apiKeyFileTimestamp = lastModified;
            }
            if (apiKeysFile == null) {
                apiKeysFile = new APIKeysFile();
            }
            return apiKeysFile;
        } else {
            // Resetting the timestamp means a file that is recreated later is loaded again, rather
            // than the stale cache being served.
            apiKeyFileTimestamp = 0;
            return new APIKeysFile();
        }
    }

    private APIKey getKey(String key) {
        for (APIKey apiKey : list()) {
            // Temporary keys come first in list(), so they win when the same key value also
            // appears in the file.
            if (apiKey.key.equals(key)) {
                return apiKey;
            }
        }
        return null;
    }

    public APIKey get(String key) {
        return getKey(key);
    }

    public synchronized APIKey createTmpKey(AuthCtx ctx) {
        APIKey internalKey = new APIKey();
        internalKey.createdOn = System.currentTimeMillis();
        internalKey.key = SecretKeyGenerator.generate(32);
        // The auth context's associated user is used when present. Otherwise the impersonation
        // user is used.
        internalKey.associatedUser = ctx.getAssociatedDSSUser() != null ? ctx.getAssociatedDSSUser()
                : ctx.getDSSUserForImpersonation();
        tempInternalApiKeys.add(internalKey);
        return internalKey;
    }

    public synchronized void deleteTmpKey(APIKey key) {
        tempInternalApiKeys.remove(key);
    }

    public synchronized List<APIKey> list() {
        List<APIKey> internalAPIKeyList = new ArrayList<>();
        internalAPIKeyList.addAll(tempInternalApiKeys);
        try {
            internalAPIKeyList.addAll(readAndDecrypt().keys);
        } catch (IOException e) {
            logger.error("Error while reading internal-apikeys.json file: " + ExceptionUtils.getMessageWithCauses(e));
        }
        return internalAPIKeyList;
    }

    static Logger logger = Logger.getLogger("dip.services.apikeys");
}
