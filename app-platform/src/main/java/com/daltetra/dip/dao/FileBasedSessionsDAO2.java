/*
 * Keeps user sessions in memory, indexed by access token, identity token and user login, and
 * mirrors them to a JSON file under the base folder. Lookups refresh a session's last-use time,
 * and every add or remove raises a dirty flag. A background thread started by the constructor
 * periodically expires sessions by grant age or idle time, and rewrites the file when a flag is
 * set. Index changes run under the instance monitor, which is also what the maintenance thread
 * waits on, so close() wakes it with notifyAll before a final expiry pass and flush. Policy comes
 * from a SessionManagerConfig that is read again on each use.
 */
package com.daltetra.dip.dao;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.MetricSet;
import com.codahale.metrics.Timer;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.transactions.fs.NativeFS;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.common.annotations.VisibleForTesting;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class FileBasedSessionsDAO2 implements SessionsDAO, Closeable {
    private final static RelFile SESSION_FILE_PATH = RelFile.fromPath("run/user-sessions.json");
    private static final String EXPIRING_USER_SESSION_FOR = "Expiring user session for ";

    /**
     * Primary index: its values are what gets flushed to disk and scanned for expiry, and its size
     * is the "count" gauge.
     */
    private final ConcurrentHashMap<String, UserSession> accessTokenToSession = new ConcurrentHashMap<>();
    /**
     * Several sessions may carry the same identity token (it defaults to ""), and a later put
     * replaces the earlier mapping.
     */
    private final ConcurrentHashMap<String, UserSession> identityTokenToSession = new ConcurrentHashMap<>();
    /**
     * Per-user token sets let removeExistingSessionsForUser find a user's sessions without
     * scanning every session; they are filled only for sessions with a non-null user.
     */
    private final ConcurrentHashMap<String, Set<String>> userToAccessTokens = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, Set<String>> userToIdentityTokens = new ConcurrentHashMap<>();
    private final MetricRegistry metricSet;

    private final Timer flushToDiskTimer;
    private final Thread maintenanceThread;
    /**
     * Lookups set this without taking a lock and the maintenance thread reads it, hence volatile.
     * It only triggers a flush when an idle timeout is configured, since refresh times matter only
     * then.
     */
    private volatile boolean flushNeededForRefresh = false;
    /**
     * Set by every add, remove or clear; any flush that runs clears both flags.
     */
    private volatile boolean flushNeededForChange = false;
    /**
     * Guarded by the instance monitor: close() writes it and the maintenance thread reads it
     * around its wait.
     */
    private boolean stopped = false;

    private final NativeFS dataDirFs;

    private final SessionManagerConfig sessionManagerConfig;

    public FileBasedSessionsDAO2() throws IOException {
        this(SessionManagerConfig.DEFAULT);
    }

    public FileBasedSessionsDAO2(SessionManagerConfig sessionManagerConfig) throws IOException {
        this.sessionManagerConfig = sessionManagerConfig;
        // Built with atomic writes enabled, so each flush of run/user-sessions.json goes through
        // that mode.
        this.dataDirFs = NativeFS.from(DKUApp.getBaseFolderF())
                .atomicWrite(true)
                .build();

        metricSet = new MetricRegistry();
        // The supplier builds a gauge that reports the live number of sessions keyed by access
        // token.
        metricSet.gauge("count", () -> accessTokenToSession::size);
        flushToDiskTimer = metricSet.timer("flushToDisk");

        maintenanceThread = new Thread(this::runBackgroundPeriodicMaintenance, "session-mgmt-maintenance");

        // Loading runs before the thread starts, so no maintenance pass sees the maps while they
        // are being filled.
        loadFromDisk();
        maintenanceThread.start();
    }

    @Override
    public void addSession(String userLogin, UserSession session) throws IOException {
        // The login argument overwrites the session's own user, so the per-user indexes are keyed
        // by it; the null check that follows only logs.
        session.user = userLogin;
        if (session.user == null || session.identityToken == null || session.accessToken == null) {
            logger.error("Cannot persist a session with null user, identityToken or accessToken");
        }
        // Read on each call, so a config whose value changes takes effect for the next added
        // session.
        boolean forceSingleSessionPerUser = sessionManagerConfig.getForceSingleSessionPerUser();
        addSession(forceSingleSessionPerUser, session);
    }

    @Override
    public MetricSet getMetrics() {
        return metricSet;
    }

    @Override
    public void removeExistingSessionsForUser(String userLogin) {
        if (userLogin == null) {
            return;
        }
        List<UserSession> sessionsToRemove = new ArrayList<>();

        // Both token indexes are scanned because a session could be reachable by only one of them;
        // a session found twice is removed twice, which is harmless. An identity token can be
        // shared (the default "" one), so only this user's sessions are taken from that index.
        for (var accessToken : userToAccessTokens.getOrDefault(userLogin, Set.of())) {
            var session = accessTokenToSession.get(accessToken);
            if (session != null) {
                sessionsToRemove.add(session);
            }
        }
        for (var identityToken : userToIdentityTokens.getOrDefault(userLogin, Set.of())) {
            var session = identityTokenToSession.get(identityToken);
            if (session != null && userLogin.equals(session.user)) {
                sessionsToRemove.add(session);
            }
        }

        // Each removeSession call takes the monitor by itself; only when called from addSession,
        // which already holds it, does the whole batch run under one lock.
        sessionsToRemove.forEach(this::removeSession);
    }

    @Override
    public void removeSession(String accessToken) throws IOException {
        UserSession session = accessTokenToSession.get(accessToken);
        if (session != null) {
            removeSession(session);
        }
    }

    @Override
    public UserSession getUserLoginWithSession(String accessToken) throws IOException {
        // Refreshing the time here is what keeps a session alive against the idle timeout in
        // cleanupExpired; the file is rewritten on the next pass only if that timeout is enabled.
        UserSession us = accessTokenToSession.get(accessToken);
        if (us != null) {
            us.refreshed = System.currentTimeMillis();
            flushNeededForRefresh = true;
        }
        return us;
    }

    @Override
    public UserSession getUserLoginWithIdentity(String identityToken) throws IOException {
        // Same refresh as getUserLoginWithSession, so lookups by identity token also reset the
        // idle clock.
        UserSession us = identityTokenToSession.get(identityToken);
        if (us != null) {
            us.refreshed = System.currentTimeMillis();
            flushNeededForRefresh = true;
        }
        return us;
    }

    private synchronized void removeSession(UserSession session) {
        accessTokenToSession.remove(session.accessToken);
        identityTokenToSession.remove(session.identityToken);
        if (session.user != null) {
            // getOrDefault with a fresh set makes removal a no-op for a user with no entry,
            // without creating one.
            userToAccessTokens.getOrDefault(session.user, new HashSet<>()).remove(session.accessToken);
            userToIdentityTokens.getOrDefault(session.user, new HashSet<>()).remove(session.identityToken);
        }
        flushNeededForChange = true;
    }

    private synchronized void addSession(boolean forceSingleSessionPerUser, UserSession session) {
        if (forceSingleSessionPerUser) {
            // Runs under this method's lock, which removeSession re-enters, so no other
            // synchronized change interleaves between dropping the old sessions and storing the
            // new one.
            removeExistingSessionsForUser(session.user);
        }

        accessTokenToSession.put(session.accessToken, session);
        identityTokenToSession.put(session.identityToken, session);
        if (session.user != null) {
            userToIdentityTokens.computeIfAbsent(session.user, k -> new HashSet<>()).add(session.identityToken);
            userToAccessTokens.computeIfAbsent(session.user, k -> new HashSet<>()).add(session.accessToken);
        }
        flushNeededForChange = true;
    }

    private synchronized void clearAll() {
        accessTokenToSession.clear();
        identityTokenToSession.clear();
        userToAccessTokens.clear();
        userToIdentityTokens.clear();
        // Marks the store dirty so the emptied or reloaded state is written on the next flush.
        flushNeededForChange = true;
    }

    @VisibleForTesting
    void flushToDiskIfNeeded(boolean force) throws IOException {
        // Config values are read outside the lock; with persistence off nothing is written and the
        // flags stay as they are.
        boolean persistOnDisk = sessionManagerConfig.getPersistOnDisk();
        boolean isIdleTimeoutEnabled = sessionManagerConfig.getSessionsMaxIdleTimeMinutes() > 0;
        Timer.Context tctx;
        SessionsFile sessionFileData;

        synchronized (this) {
            if (!persistOnDisk) {
                return;
            }
            // Example: with the idle timeout at 0, a pass after only lookups finds
            // flushNeededForRefresh true but skips the write; after any add or remove it writes.
            if (force || (isIdleTimeoutEnabled && flushNeededForRefresh) || flushNeededForChange) {
                flushNeededForRefresh = false;
                flushNeededForChange = false;
                tctx = flushToDiskTimer.time();

                sessionFileData = new SessionsFile();
                sessionFileData.tokens = new ArrayList<>(accessTokenToSession.size());
                // Each session is copied while the lock is held, so the JSON written after the
                // lock is released is not affected by concurrent refreshes or removals of the live
                // objects.
                for (var s : accessTokenToSession.values()) {
                    sessionFileData.tokens.add(s.copy());
                }
            } else {
                return;
            }
        }

        logger.debug("Flushing " + sessionFileData.tokens.size() + " sessions to disk");
        // Serialization and the file write happen outside the monitor, so lookups and session
        // changes are not held up by disk I/O.
        try (OutputStream os = dataDirFs.writeStream(SESSION_FILE_PATH)) {
            JSON.json(sessionFileData, os);
        }

        tctx.close();
    }

    private void loadFromDisk() throws IOException {
        // Starts from empty maps even when persistence is off, which leaves a store with no
        // sessions.
        clearAll();

        if (!sessionManagerConfig.getPersistOnDisk()) {
            return;
        }
        SessionsFile sessionFileData;
        try {
            sessionFileData = dataDirFs.readObjectDefault(SESSION_FILE_PATH, SessionsFile.class);
        } catch (Exception e) {
            logger.error("Failed to load sessions from disk", e);
            sessionFileData = new SessionsFile();
        }

        if (sessionFileData.tokens != null) {
            for (UserSession session : sessionFileData.tokens) {
                // Reloaded sessions go through the public addSession, so the single-session rule
                // applies: with it on, each user keeps only the session listed last in the file.
                // Re-adding also sets flushNeededForChange, so the first pass rewrites the file.
                addSession(session.user, session);
            }
        }
    }

    /**
     * Single clock source for cleanupExpired; a subclass can override it to control when sessions
     * count as expired.
     */
    protected long getNow() {
        return System.currentTimeMillis();
    }

    @VisibleForTesting
    void cleanupExpired() throws IOException {
        long now = getNow();

        long sessionsMaxTotalTimeMinutes = sessionManagerConfig.getSessionsMaxTotalTimeMinutes();
        long sessionsMaxIdleTimeMinutes = sessionManagerConfig.getSessionsMaxIdleTimeMinutes();
        List<UserSession> expiredSessions = new ArrayList<>();
        for (var s : accessTokenToSession.values()) {
            // Limits are in minutes and timestamps in milliseconds. Example: granted 0 and a
            // 60-minute limit give a deadline of 3,600,000, so at now 3,600,001 the session
            // expires. A limit of 0 or less turns the check off.
            if (sessionsMaxTotalTimeMinutes > 0 && (s.granted + sessionsMaxTotalTimeMinutes * 60 * 1000) < now) {
                sessionManagerConfig.onSessionExpired(s.user, ExpirationType.GRANT_EXPIRED);
                logger.info(EXPIRING_USER_SESSION_FOR + s.user + " (" + ExpirationType.GRANT_EXPIRED + ")");
                expiredSessions.add(s);
                // Skips the idle check, so a session is reported and listed once even when both
                // limits have passed.
                continue;
            }
            // Idle age is measured from refreshed, which the lookup methods update.
            if (sessionsMaxIdleTimeMinutes > 0 && (s.refreshed + sessionsMaxIdleTimeMinutes * 60 * 1000) < now) {
                sessionManagerConfig.onSessionExpired(s.user, ExpirationType.REFRESH_EXPIRED);
                logger.info(EXPIRING_USER_SESSION_FOR + s.user + " (" + ExpirationType.REFRESH_EXPIRED + ")");
                expiredSessions.add(s);
            }
        }

        // Removal happens after the scan, each through the synchronized removeSession, which sets
        // flushNeededForChange so the expiry reaches disk.
        expiredSessions.forEach(this::removeSession);
    }

    private void runBackgroundPeriodicMaintenance() {
        logger.info("Background maintenance thread started");
        try {
            while (true) {
                // Stays at the 1 s floor if the setting itself cannot be read.
                long flushPeriodSeconds = 1;
                try {
                    // Periods below one second, including 0 or negative values, are raised to one
                    // second.
                    flushPeriodSeconds = Math.max(sessionManagerConfig.getFlushPeriodSeconds(), 1);
                    cleanupExpired();
                    flushToDiskIfNeeded(false);
                } catch (Exception e) { // never forget in background threads
                    logger.error("Failed to run periodic maintenance", e);
                }
                synchronized (this) {
                    if (stopped) {
                        break;
                    }
                    try {
                        // wait releases the monitor, so session changes and close() can proceed
                        // while the thread sleeps; notifyAll from close() ends the wait early.
                        wait(flushPeriodSeconds * 1000);
                    } catch (InterruptedException e) {
                        // An interrupt does not stop the thread: it logs, rechecks stopped and
                        // otherwise loops again.
                        logger.error("Interrupted while waiting for next maintenance pass", e);
                    }
                    // Rechecked after waking, so a close() that arrived during the wait ends the
                    // loop without another pass.
                    if (stopped) {
                        break;
                    }
                }
            }
        } finally {
            logger.info("Background maintenance thread stopped");
        }
    }

    @Override
    public void close() {
        logger.info("Shutting down session manager...");
        synchronized (this) {
            // Setting the flag and notifying under the same monitor the thread waits on means the
            // thread either sees stopped before waiting or is woken from its wait.
            stopped = true;
            notifyAll();
        }
        try {
            // Waits at most one second; if the thread is still alive this only logs and shutdown
            // continues.
            maintenanceThread.join(1000);
        } catch (InterruptedException e) {
            logger.error("Failed to stop background thread", e);
        }
        if (maintenanceThread.isAlive()) {
            logger.error("Background thread is still running");
        }

        try {
            // A last expiry pass and flush on the calling thread write out any changes not yet
            // saved; flushToDiskIfNeeded still writes only when a flag is set.
            cleanupExpired();
            flushToDiskIfNeeded(false);
        } catch (IOException e) {
            logger.error("Failed to flush sessions to disk during shutdown", e);
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.sessions.files2");

    /**
     * toString gives the lowercase wording that cleanupExpired puts into its log lines.
     */
    public enum ExpirationType {
        FORCED_BY_TOKEN {
            @Override
            public String toString() {
                return "forced by token";
            }
        },
        REFRESH_EXPIRED {
            @Override
            public String toString() {
                return "refresh expired";
            }
        },
        GRANT_EXPIRED {
            @Override
            public String toString() {
                return "grant expired";
            }
        },
        FORCE_SINGLE_SESSION {
            @Override
            public String toString() {
                return "force single session";
            }
        }
    }

    /**
     * On-disk shape of the sessions file: a single "tokens" list of sessions.
     */
    public static class SessionsFile {
        public List<UserSession> tokens;

        public SessionsFile() {
            // Starts non-null, yet loadFromDisk still checks for null after reading.
            tokens = new ArrayList<>();
        }
    }

    /**
     * Every value is fetched each time the DAO needs it, so an implementation can change policy
     * while running; a max time of 0 or less disables that limit.
     */
    public interface SessionManagerConfig {

        /**
         * Default configuration for the session manager
         */
        SessionManagerConfig DEFAULT = new DefaultSessionManagerConfig();

        /**
         * Called from cleanupExpired for each session it expires, while the scan is still running
         * and before the session is removed.
         */
        void onSessionExpired(String user, ExpirationType expirationType);

        long getSessionsMaxIdleTimeMinutes() throws IOException;

        long getSessionsMaxTotalTimeMinutes() throws IOException;

        boolean getForceSingleSessionPerUser() throws IOException;

        boolean getPersistOnDisk() throws IOException;

        long getFlushPeriodSeconds() throws IOException;
    }

    /**
     * No idle or total limit, one session per user not forced, persistence on, and a 60-second
     * maintenance period.
     */
    public static class DefaultSessionManagerConfig implements SessionManagerConfig {

        @Override
        public void onSessionExpired(String user, ExpirationType expirationType) {
            // default implementation does nothing
        }

        @Override
        public long getSessionsMaxIdleTimeMinutes() {
            return 0;
        }

        @Override
        public long getSessionsMaxTotalTimeMinutes() {
            return 0;
        }

        @Override
        public boolean getForceSingleSessionPerUser() {
            return false;
        }

        @Override
        public boolean getPersistOnDisk() {
            return true;
        }

        @Override
        public long getFlushPeriodSeconds() {
            return 60;
        }
    }
}
