/*
 * Tests LicenseEnforcementService with a real LicenseStatusService and users served from an
 * in-memory list through a dynamic proxy. Each test gets a fresh data folder, adds users by login
 * and profile, optionally writes a licence holding only a properties object, then calls check
 * methods that either return or throw LicenseLimitException. Without a licence the community
 * limits apply. With those limits, users whose profile is missing fall back to DESIGNER, which has
 * three seats, as the first row of LicenseLimitsTest's table also shows.
 */
package com.daltetra.dip.server.services.licensing;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.dao.StoredDkuUser;
import com.daltetra.dip.license.LicenseStatusService;
import com.daltetra.dip.server.services.DkuUsersService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer.LicenseLimitException;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The program's enforcement service, with the licence read from the data folder */
public class LicenseEnforcementServiceTest {
    /**
     * JUnit creates a new folder for each test, so every test starts without license.json.
     */
    @TempDir File dataDir;
    /**
     * The proxy reads this list on every call, so users added after setUp are seen by the service.
     */
    final List<StoredDkuUser> users = new ArrayList<>();
    LicenseEnforcementService service;

    @BeforeEach
    void setUp() throws Exception {
        Files.createDirectories(dataDir.toPath().resolve("config"));
        Files.writeString(dataDir.toPath().resolve("config/dip.properties"), "");
        // Points the program's base folder at the temporary folder, so config/license.json is
        // looked up there.
        DKUApp.setBaseFolder(dataDir.getPath(), dataDir.getPath());
        // Only the two lookups the enforcement service makes
        DkuUsersService usersService = (DkuUsersService) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { DkuUsersService.class },
                (proxy, method, args) -> switch (method.getName()) {
                    case "listUsers" -> users;
                    // Login matching uses equals, so it is case sensitive; an unknown login gives
                    // null.
                    case "getUserWithCaseSensitiveRule" -> users.stream().filter(u -> u.login.equals(args[0])).findFirst().orElse(null);
                    // Any other method throws, so an unexpected call on the users service fails
                    // the test.
                    default -> throw new UnsupportedOperationException(method.getName());
                });
        service = new LicenseEnforcementService(new LicenseStatusService(), usersService);
    }

    /**
     * The user is returned so a test can change it further, as
     * disabledUsersAndNoneProfileHoldNoSeat does with enabled.
     */
    StoredDkuUser addUser(String login, String profile) {
        StoredDkuUser u = new StoredDkuUser();
        u.login = login;
        u.userProfile = profile;
        users.add(u);
        return u;
    }

    void writeLicence(String propertiesJson) throws Exception {
        // Wraps the given properties as content.properties, so {"maxDesigners": "5"} becomes
        // {"content": {"properties": {"maxDesigners": "5"}}}.
        Files.writeString(dataDir.toPath().resolve("config/license.json"), "{\"content\": {\"properties\": " + propertiesJson + "}}");
    }

    @Test
    void withoutLicenceTheCommunityLimitsRefuseTheFourthDesignerAndLdap() throws Exception {
        for (int i = 1; i <= 3; i++) {
            addUser("u" + i, i == 3 ? null : "DESIGNER");
        }
        // u1 and u2 are designers and u3, with no profile, falls back to DESIGNER, so 3 of the 3
        // community seats are used and the checks pass.
        service.checkUsersOverQuota("u3");
        service.checkPermissionChangeIsValid();

        addUser("u4", "DESIGNER");
        // Adding u4 makes 4 designer seats against 3, so both the quota check and the permission
        // check refuse.
        LicenseLimitException e = assertThrows(LicenseLimitException.class, () -> service.checkUsersOverQuota("u4"));
        assertTrue(e.getMessage().contains("profile DESIGNER"), e.getMessage());
        assertThrows(LicenseLimitException.class, () -> service.checkPermissionChangeIsValid());
        assertThrows(LicenseLimitException.class, () -> service.checkLdapAllowed());
    }

    @Test
    void disabledUsersAndNoneProfileHoldNoSeat() throws Exception {
        for (int i = 1; i <= 3; i++) {
            addUser("u" + i, "DESIGNER");
        }
        addUser("gone", "DESIGNER").enabled = false;
        addUser("nobody", "NONE");
        // Only u1 to u3 take designer seats: the disabled user and the NONE profile are not
        // counted, so 3 of 3 passes.
        service.checkUsersOverQuota("u3");
        service.checkUsersOverQuota("nobody");
    }

    @Test
    void aLicenceFileRaisesTheLimitsAndAllowsLdapFromItsOffer() throws Exception {
        // The limit is given as the string "5"; five designers then fit, and LDAP is allowed
        // through the offer.
        writeLicence("{\"standardOffer\": \"enterprise-fy2023-1\", \"maxDesigners\": \"5\"}");
        for (int i = 1; i <= 5; i++) {
            addUser("u" + i, "DESIGNER");
        }
        assertDoesNotThrow(() -> service.checkUsersOverQuota("u5"));
        assertDoesNotThrow(() -> service.checkLdapAllowed());
    }

    @Test
    void aLicenceThatGivesNoProfilesLetsNobodyIn() throws Exception {
        // Limits version 99 yields no licensed profiles and no fallback, as the last row of
        // LicenseLimitsTest's table shows, so every user check is refused.
        writeLicence("{\"licenseLimitsVersion\": \"99\"}");
        addUser("u1", "DESIGNER");
        assertThrows(LicenseLimitException.class, () -> service.checkUsersOverQuota("u1"));
        // A login missing from the user list is refused as well.
        assertThrows(LicenseLimitException.class, () -> service.checkUsersOverQuota("stranger"));
        assertThrows(LicenseLimitException.class, () -> service.checkPermissionChangeIsValid());
    }
}
