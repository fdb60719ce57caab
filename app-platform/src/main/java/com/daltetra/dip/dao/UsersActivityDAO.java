/*
 * Records, per user login, the last successful login, failed login and session activity in
 * run/user-last-activity.json under the base folder. Access goes through a NativeCache file system
 * whose metrics are registered in the global registry. Each update reads the whole map, changes
 * one entry and writes the whole map back inside a synchronized method, so updates from this
 * instance do not lose each other's changes. Update methods replace an unreadable file with a
 * fresh map and only log failures; getUserLastActivity lets read errors propagate.
 */
package com.daltetra.dip.dao;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.utils.NativeCache;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Service;

/**
 * This DAO is not tied to a project, it is tied to the DSS globally
 * The file is stored in `DATADIR/run/user-last-activity.json`
 */
@Service
public class UsersActivityDAO {

    private static final Logger logger = Logger.getLogger("dku.users.informative_last_activity.files");

    private static final RelFile dataFile = new RelFile(RelFile.global("run"), "user-last-activity.json");

    private final NativeCache.CachedReadWriteFS cache;

    public UsersActivityDAO() throws IOException {
        this.cache = NativeCache.build(DKUApp.getBaseFolderF());
        cache.registerMetrics("dku.users.informative_last_activity.files.cache", DSSMetrics.registry());
    }

    /**
     * The whole map is read and rewritten for a single timestamp; any failure, including one in
     * writeObject, is logged and the update is dropped.
     */
    public synchronized void updateUserLastSessionActivity(String userLogin) {
        try {
            UserLastActivityFile f = readSessionsFile(true);

            // getOrDefault does not insert, so the put below is what adds a user seen for the
            // first time.
            UserLastActivity userLastActivity = f.getOrDefault(userLogin, new UserLastActivity(userLogin));
            userLastActivity.lastSessionActivity = System.currentTimeMillis();
            f.put(userLogin, userLastActivity);

            cache.writeObject(dataFile, f);
        } catch (Exception e) {
            logger.error("Failed to read user-last-activity.json file", e);
        }
    }

    public synchronized void updateUserLastLogin(String userLogin, Boolean success) {
        try {
            UserLastActivityFile f = readSessionsFile(true);

            UserLastActivity userLastActivity = f.getOrDefault(userLogin, new UserLastActivity(userLogin));
            // A null success is unboxed here and throws NullPointerException, which the catch
            // logs, so nothing is written.
            if (success) {
                userLastActivity.lastSuccessfulLogin = System.currentTimeMillis();
            } else {
                userLastActivity.lastFailedLogin = System.currentTimeMillis();
            }
            f.put(userLogin, userLastActivity);

            cache.writeObject(dataFile, f);
        } catch (Exception e) {
            logger.error("Failed to read user-last-activity.json file", e);
        }
    }

    public UserLastActivity getUserLastActivity(String userLogin) throws IOException {
        // Passing false means a corrupt file surfaces as an exception instead of an empty record.
        UserLastActivityFile f = readSessionsFile(false);
        // An unknown login gets a blank record with all timestamps at 0, and that record is not
        // stored.
        return f.getOrDefault(userLogin, new UserLastActivity(userLogin));
    }

    public Map<String, UserLastActivity> getAllUsersActivity(boolean recreateOnError) throws IOException {
        // With recreateOnError false a corrupt file throws; with true it yields an empty map.
        return readSessionsFile(recreateOnError);
    }

    private UserLastActivityFile readSessionsFile(boolean recreateOnError) throws IOException {
        // A missing file falls through to an empty map without logging.
        if (cache.isFile(dataFile)) {
            try {
                UserLastActivityFile f = cache.readObjectUnsafe(dataFile, UserLastActivityFile.class);
                // A null result is logged and then replaced by an empty map, the same as a missing
                // file.
                if (f != null) {
                    return f;
                }
                logger.warn("Found empty or incorrect user-last-activity.json file, will recreate");
            } catch (Exception e) {
                if (!recreateOnError) {
                    // Without recreateOnError, the read error reaches the caller unchanged.
                    throw e;
                }
                logger.warn("Failed to read user-last-activity.json file, will recreate", e);
            }
        }
        return new UserLastActivityFile();
    }

    /**
     * A plain map from login to record, so the file holds one entry per login.
     */
    public static class UserLastActivityFile extends HashMap<String, UserLastActivity> {}
}
