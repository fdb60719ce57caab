/*
 * Checks that the Spring-managed UsersActivityDAO saves last-login and session-activity times to
 * run/user-last-activity.json, where a new instance reads them back. It also checks that a corrupt
 * file is replaced by the next write. The shared bean comes from SpringUtils once TestBackend is
 * up.
 */
package com.daltetra.dip.dao;

import static org.junit.jupiter.api.Assertions.*;

import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.TestBackend;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class UsersActivityDAOTest {
    static Path dipHome;
    static UsersActivityDAO dao;

    @BeforeAll
    public static void start() throws Exception {
        TestBackend.get();
        dipHome = TestBackend.dipHome;
        dao = SpringUtils.getBean(UsersActivityDAO.class);
    }

    @Test
    public void activityRecordedByTheProgramsBeanIsReadBackAfterARestart() throws Exception {
        long before = System.currentTimeMillis();
        // The failed login, then the successful one, then session activity: this order makes the
        // timestamps non-decreasing, as the assert below requires.
        dao.updateUserLastLogin("alice", false);
        dao.updateUserLastLogin("alice", true);
        dao.updateUserLastSessionActivity("alice");
        dao.updateUserLastSessionActivity("bob");

        // A fresh instance holds no state of its own, so its answers come from the file the bean
        // wrote.
        UsersActivityDAO restarted = new UsersActivityDAO();
        UserLastActivity alice = restarted.getUserLastActivity("alice");
        assertEquals("alice", alice.login);
        assertTrue(alice.lastFailedLogin >= before && alice.lastSuccessfulLogin >= alice.lastFailedLogin
                && alice.lastSessionActivity >= alice.lastSuccessfulLogin);
        assertTrue(restarted.getAllUsersActivity(false).keySet().containsAll(Set.of("alice", "bob")));
        UserLastActivity unknown = restarted.getUserLastActivity("carol");
        // An unknown login yields an object, not null, whose two times add up to 0.
        assertEquals(0, unknown.lastSuccessfulLogin + unknown.lastSessionActivity);
    }

    @Test
    public void aCorruptFileFailsStrictReadsAndIsRecreatedByTheNextRecord() throws Exception {
        Files.createDirectories(dipHome.resolve("run"));
        Files.writeString(dipHome.resolve("run/user-last-activity.json"), "{not json");
        // getAllUsersActivity(false) fails on the unparsable file.
        assertThrows(Exception.class, () -> dao.getAllUsersActivity(false));
        dao.updateUserLastSessionActivity("dave");
        // The write replaces the corrupt file, so only dave remains and the users from the other
        // test are gone.
        assertEquals(Set.of("dave"), dao.getAllUsersActivity(false).keySet());
    }
}
