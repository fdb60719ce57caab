/*
 * Tests the session store's lookups by access token and by identity token, its save to
 * run/user-sessions.json and reload in a new instance, expiry by its maintenance thread, and
 * eviction under one session per user. The no-argument DAO writes the file on close, and a second
 * instance reads it back. The Config subclass keeps sessions in memory and records every expiry
 * callback in a map that the tests poll. dipHome is filled once from TestBackend before any test
 * runs.
 */
package com.daltetra.dip.dao;

import static org.junit.jupiter.api.Assertions.*;

import com.daltetra.dip.dao.FileBasedSessionsDAO2.DefaultSessionManagerConfig;
import com.daltetra.dip.dao.FileBasedSessionsDAO2.ExpirationType;
import com.daltetra.dip.server.TestBackend;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class FileBasedSessionsDAO2Test {
    /**
     * Root of the backend's home, under which the persisted sessions file is resolved.
     */
    static Path dipHome;

    @BeforeAll
    public static void start() throws Exception {
        TestBackend.get();
        // Read only after TestBackend.get() has run, because the test relies on that call to fill
        // the static field.
        dipHome = TestBackend.dipHome;
    }

    /**
     * Builds a UserSession with explicit grant and refresh times. A null identityToken leaves the
     * field at its default, which the single-session test relies on.
     */
    private static UserSession session(String accessToken, String identityToken, long granted, long refreshed) {
        UserSession s = new UserSession();
        s.accessToken = accessToken;
        if (identityToken != null) s.identityToken = identityToken;
        s.granted = granted;
        s.refreshed = refreshed;
        return s;
    }

    /** Settings as a login page would give them; the sessions stay in memory unless persisted */
    private static class Config extends DefaultSessionManagerConfig {
        /**
         * Concurrent because the maintenance thread writes it through onSessionExpired while the
         * test thread polls its size.
         */
        final Map<String, ExpirationType> expired = new ConcurrentHashMap<>();
        long idle, total;
        boolean single;

        @Override public void onSessionExpired(String user, ExpirationType type) { expired.put(user, type); }
        @Override public long getSessionsMaxIdleTimeMinutes() { return idle; }
        @Override public long getSessionsMaxTotalTimeMinutes() { return total; }
        @Override public boolean getForceSingleSessionPerUser() { return single; }
        /**
         * Returning false keeps these DAOs from writing the file that the first test reads.
         */
        @Override public boolean getPersistOnDisk() { return false; }
        @Override public long getFlushPeriodSeconds() { return 1; }
    }

    @Test
    public void sessionsAreFoundAndRestoredFromTheirFileAfterARestart() throws Exception {
        long now = System.currentTimeMillis();
        FileBasedSessionsDAO2 dao = new FileBasedSessionsDAO2();
        // Alice is granted 1000 ms in the past, so the exact value can be checked after the
        // reload.
        dao.addSession("alice", session("a1", "ia1", now - 1000, now - 1000));
        dao.addSession("bob", session("b1", "ib1", now, now));
        assertEquals("alice", dao.getUserLoginWithSession("a1").user);
        assertEquals("bob", dao.getUserLoginWithIdentity("ib1").user);
        // "ia1" is an identity token, not an access token, so a lookup by session misses it: the
        // two indexes are separate.
        assertNull(dao.getUserLoginWithSession("ia1"));
        // Bob is removed before close, so the saved file holds only alice, and the reload must not
        // bring bob back.
        dao.removeSession("b1");
        // close writes the file that the next line reads.
        dao.close();

        assertTrue(Files.readString(dipHome.resolve("run/user-sessions.json")).contains("\"a1\""));
        // A second instance starts empty and loads its sessions from the file.
        FileBasedSessionsDAO2 restarted = new FileBasedSessionsDAO2();
        try {
            UserSession alice = restarted.getUserLoginWithIdentity("ia1");
            assertEquals("alice", alice.user);
            assertEquals("a1", alice.accessToken);
            assertEquals(now - 1000, alice.granted);
            assertNull(restarted.getUserLoginWithSession("b1"));
            assertNull(restarted.getUserLoginWithIdentity("ib1"));
        } finally {
            restarted.close();
        }
    }

    @Test
    public void maintenanceThreadExpiresSessionsPastTheirGrantOrIdleLimit() throws Exception {
        Config config = new Config();
        config.total = 60;
        config.idle = 30;
        long now = System.currentTimeMillis();
        FileBasedSessionsDAO2 dao = new FileBasedSessionsDAO2(config);
        try {
            // Granted 61 minutes ago against a 60-minute total, so it is GRANT_EXPIRED even though
            // it was refreshed just now.
            dao.addSession("old", session("o1", "io1", now - 61 * 60_000, now));
            // Refreshed 31 minutes ago against a 30-minute idle limit, so it is REFRESH_EXPIRED
            // even though its grant (40 min) is within the total.
            dao.addSession("idle", session("i1", "ii1", now - 40 * 60_000, now - 31 * 60_000));
            // Granted 50 minutes ago (under 60) and refreshed 20 minutes ago (under 30), so it
            // must survive.
            dao.addSession("fresh", session("f1", "if1", now - 50 * 60_000, now - 20 * 60_000));
            // Bounds the poll to 5 seconds; on a timeout the asserts below show which part failed.
            long deadline = System.currentTimeMillis() + 5000;
            // The expiry is reported before the session is removed, so wait for both
            while ((config.expired.size() < 2 || dao.getUserLoginWithSession("o1") != null
                    || dao.getUserLoginWithIdentity("ii1") != null) && System.currentTimeMillis() < deadline) {
                Thread.sleep(50);
            }
            // Map equality also proves that the fresh session was never reported.
            assertEquals(Map.of("old", ExpirationType.GRANT_EXPIRED, "idle", ExpirationType.REFRESH_EXPIRED), config.expired);
            assertNull(dao.getUserLoginWithSession("o1"));
            assertNull(dao.getUserLoginWithIdentity("ii1"));
            assertEquals("fresh", dao.getUserLoginWithSession("f1").user);
        } finally {
            dao.close();
        }
    }

    @Test
    public void singleSessionPerUserEvictsOnlyThatUsersEarlierSession() throws Exception {
        Config config = new Config();
        config.single = true;
        long now = System.currentTimeMillis();
        FileBasedSessionsDAO2 dao = new FileBasedSessionsDAO2(config);
        try {
            // No identity tokens: the sessions share the default "" one
            dao.addSession("alice", session("a1", null, now, now));
            dao.addSession("bob", session("b1", null, now, now));
            // The second alice session evicts a1, yet b1 survives although its identity token
            // matches theirs, so eviction follows the user.
            dao.addSession("alice", session("a2", null, now, now));
            assertNull(dao.getUserLoginWithSession("a1"));
            assertEquals("alice", dao.getUserLoginWithSession("a2").user);
            assertEquals("bob", dao.getUserLoginWithSession("b1").user);
        } finally {
            dao.close();
        }
    }
}
