/*
 * Tests password login through the running program's authentication service against local users,
 * an in-memory LDAP directory, the machine's PAM and a sample custom authenticator. Setup saves
 * users.json, writes a licence file that enables LDAP, and starts an UnboundID directory with
 * three people and two posix groups on a free loopback port. Each test rewrites
 * config/login-settings.json through writeSettings, which points LDAP at that directory and maps
 * scientists to DATA_SCIENTIST before applying the test's own edit. Teardown stops the directory,
 * removes the licence and settings files, and writes the saved users back in a transaction.
 */
package com.daltetra.dip.security.auth;

import static org.junit.jupiter.api.Assertions.*;

import com.daltetra.dip.dao.DkuUser;
import com.daltetra.dip.dao.StoredDkuUser;
import com.daltetra.dip.security.ldap.LdapSettings;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.TestBackend;
import com.daltetra.dip.server.services.DkuUsersService;
import com.daltetra.dip.server.services.FileBasedUsersService;
import com.daltetra.dip.server.services.LdapTestService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.util.PasswordUtils;
import com.daltetra.dip.utils.JSON;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.function.Consumer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Password logins through the running program's UserAuthenticationService: local users, an
 * in-memory LDAP directory, the machine's libpam and the sample custom authenticator, with the
 * settings in DIP_HOME/config/login-settings.json. The instance gets a licence that allows LDAP
 * for the time of the class; users.json is put back afterwards.
 */
public class PasswordLoginTest {
    static final String BASE = "dc=example,dc=com";
    static InMemoryDirectoryServer ds;
    static UserAuthenticationService auth;
    static DkuUsersService users;
    static TransactionService ts;
    static Path config;
    /**
     * Users as read before any test; the tests add users, and stop writes this object back.
     */
    static FileBasedUsersService.UsersFile usersBefore;

    @BeforeAll
    static void start() throws Exception {
        TestBackend.get();
        config = TestBackend.dipHome.resolve("config");
        auth = SpringUtils.getBean(UserAuthenticationService.class);
        users = SpringUtils.getBean(DkuUsersService.class);
        ts = SpringUtils.getBean(TransactionService.class);
        try (RWTransaction t = ts.beginWriteAsDSS()) {
            usersBefore = t.readObjectDefault(new RelFile("users.json"), FileBasedUsersService.UsersFile.class);
        }
        Files.writeString(config.resolve("license.json"), "{\"content\": {\"instanceId\": \"login-test\", \"properties\": {\"features.security.ldap\": \"true\"}}}");

        InMemoryDirectoryServerConfig cfg = new InMemoryDirectoryServerConfig(BASE);
        cfg.setSchema(null); // the default schema has no posixAccount
        cfg.addAdditionalBindCredentials("cn=admin," + BASE, "admin-pw");
        // Port 0 lets the system pick a free port; writeSettings reads the actual port through
        // getListenPort.
        cfg.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
        ds = new InMemoryDirectoryServer(cfg);
        ds.add("dn: " + BASE, "objectClass: domain", "dc: example");
        ds.add("dn: ou=people," + BASE, "objectClass: organizationalUnit", "ou: people");
        ds.add("dn: ou=groups," + BASE, "objectClass: organizationalUnit", "ou: groups");
        addPerson("jdoe", "John Doe");
        addPerson("bob", "Bob Analyst");
        addPerson("ann", "Ann Example");
        // Two people belong to scientists and one to analysts, which the group tests rely on: only
        // scientists is mapped to a profile and used as an authorized group.
        ds.add("dn: cn=scientists,ou=groups," + BASE, "objectClass: posixGroup", "cn: scientists", "gidNumber: 500", "memberUid: jdoe", "memberUid: ann");
        ds.add("dn: cn=analysts,ou=groups," + BASE, "objectClass: posixGroup", "cn: analysts", "gidNumber: 501", "memberUid: bob");
        ds.startListening();
    }

    static void addPerson(String uid, String cn) throws Exception {
        // Each person's password is the uid followed by -pw, and the mail is derived from the uid;
        // the posix attributes are filled in although the server checks no schema.
        ds.add("dn: uid=" + uid + ",ou=people," + BASE, "objectClass: inetOrgPerson", "objectClass: posixAccount", "uid: " + uid, "cn: " + cn,
                "sn: " + uid, "mail: " + uid + "@example.com", "uidNumber: 1000", "gidNumber: 500", "homeDirectory: /home/" + uid, "userPassword: " + uid + "-pw");
    }

    @AfterAll
    static void stop() throws Exception {
        // true also closes any client connections still open.
        ds.shutDown(true);
        Files.deleteIfExists(config.resolve("license.json"));
        Files.deleteIfExists(config.resolve("login-settings.json"));
        try (RWTransaction t = ts.beginWriteAsDSS()) {
            t.writeObject(new RelFile("users.json"), usersBefore);
            t.commit("Put back the users of before the login tests");
        }
    }

    /** The LDAP settings pointed at the test directory, changed by edit, written with the other members' defaults */
    static LdapSettings writeSettings(Consumer<LoginSettings> edit) throws Exception {
        // A fresh LoginSettings, so members the test does not set keep their defaults and nothing
        // carries over from the previous test's file.
        LoginSettings s = new LoginSettings();
        s.ldapSettings.enabled = true;
        // The URL carries the base DN as its path and uses the port the directory is actually
        // listening on.
        s.ldapSettings.url = "ldap://127.0.0.1:" + ds.getListenPort() + "/" + BASE;
        s.ldapSettings.bindDN = "cn=admin," + BASE;
        s.ldapSettings.bindPassword = "admin-pw";
        GroupProfile gp = new GroupProfile();
        gp.group = "scientists";
        gp.profile = "DATA_SCIENTIST";
        s.ldapSettings.groupProfiles.add(gp);
        // The edit runs after the values above, so a test can override any of them, for example
        // the bind password or whether LDAP is enabled.
        edit.accept(s);
        JSON.prettyToFile(s, config.resolve("login-settings.json").toFile());
        return s.ldapSettings;
    }

    static void addLocalUser(String login, String password) throws Exception {
        try (RWTransaction t = ts.beginWriteAsDSS()) {
            // Created as a LOCAL user with the READER profile and no groups; the cast relies on
            // createForeignUser returning a StoredDkuUser.
            StoredDkuUser u = (StoredDkuUser) users.createForeignUser(UserSourceType.LOCAL, login, "Local " + login, null, Set.of(), "READER", null);
            // The password is stored encrypted, and updateUser saves it inside the same
            // transaction that commit then ends.
            u.password = PasswordUtils.encryptPassword(password);
            users.updateUser(u);
            t.commit("Add local user " + login);
        }
    }

    @Test
    void localUserLogsInWhileWrongPasswordAndDisabledUserAreRefused() throws Exception {
        writeSettings(s -> {});
        addLocalUser("alice", "alice-pw");
        DkuUser alice = auth.authenticateWithPassword("alice", "alice-pw");
        assertEquals(UserSourceType.LOCAL, alice.getUserSourceType());
        assertEquals("Local alice", alice.getDisplayName());
        // A wrong password fails with UserAuthenticationException; a disabled user with the right
        // password fails with the more specific UserDisabledException below.
        assertThrows(UserAuthenticationException.class, () -> auth.authenticateWithPassword("alice", "bad"));

        try (RWTransaction t = ts.beginWriteAsDSS()) {
            users.disableDkuUser("alice");
            t.commit("Disable alice");
        }
        assertThrows(UserAuthenticationService.UserDisabledException.class, () -> auth.authenticateWithPassword("alice", "alice-pw"));
    }

    @Test
    void unknownLoginIsTriedInOrderAndProvisionedBySourceThatAccepts() throws Exception {
        // LDAP (order 10) comes before the sample custom authenticator (200), which accepts anyone
        writeSettings(s -> {
            s.customAuthSettings.enabled = true;
            s.customAuthSettings.customUserAuthenticatorClassName = "com.daltetra.dip.security.custom.SampleCustomUserAuthenticatorAndSupplier";
            s.customAuthSettings.customUserSupplierClassName = "com.daltetra.dip.security.custom.SampleCustomUserAuthenticatorAndSupplier";
        });
        // LDAP accepts this unknown login, so it is provisioned as an LDAP user with the profile
        // of its scientists membership and the name and mail from its entry.
        DkuUser jdoe = auth.authenticateWithPassword("jdoe", "jdoe-pw");
        assertEquals(UserSourceType.LDAP, jdoe.getUserSourceType());
        assertEquals("DATA_SCIENTIST", jdoe.getUserProfile());
        assertEquals("John Doe", jdoe.getDisplayName());
        assertEquals("jdoe@example.com", jdoe.getEmail());
        // The user is now stored, and that is what restricts its later logins to LDAP.
        assertEquals(UserSourceType.LDAP, users.getUserWithCaseSensitiveRule("jdoe").getUserSourceType());

        // Unknown to LDAP: the next authenticator takes it; no group maps, so the licence fallback
        DkuUser stranger = auth.authenticateWithPassword("stranger", "anything");
        assertEquals(UserSourceType.CUSTOM, stranger.getUserSourceType());
        assertEquals("READER", stranger.getUserProfile());

        // A known LDAP user is only tried against LDAP
        assertThrows(UserAuthenticationException.class, () -> auth.authenticateWithPassword("jdoe", "wrong"));
    }

    @Test
    void userOutsideAuthorizedGroupsIsRefusedAndNotProvisioned() throws Exception {
        // Only scientists may log in, so the analysts member must be refused with the
        // group-specific exception.
        writeSettings(s -> s.ldapSettings.authorizedGroups.add("scientists"));
        assertThrows(UserNotInAuthorizedGroupsException.class, () -> auth.authenticateWithPassword("bob", "bob-pw"));
        // A null lookup shows that the refused login did not provision the user.
        assertNull(users.getUserWithCaseSensitiveRule("bob"));
    }

    @Test
    void syncAtLoginUpdatesChangedDisplayName() throws Exception {
        // With sync at login on, the display name is changed in the directory between two logins,
        // and the second login must store the new name.
        writeSettings(s -> s.ldapSettings.autoSyncUsersAtLoginTime = true);
        assertEquals("Ann Example", auth.authenticateWithPassword("ann", "ann-pw").getDisplayName());
        ds.modify("uid=ann,ou=people," + BASE, new Modification(ModificationType.REPLACE, "cn", "Ann Smith"));
        auth.authenticateWithPassword("ann", "ann-pw");
        // Checked on the stored user, not on the value the second login returns.
        assertEquals("Ann Smith", users.getUserWithCaseSensitiveRule("ann").getDisplayName());
    }

    @Test
    void ldapTestServiceReportsBadBind() throws Exception {
        LdapTestService tester = SpringUtils.getBean(LdapTestService.class);
        // The tester gets the LDAP settings returned by writeSettings; connectionError is logged
        // only on failure, because the message is passed as a supplier.
        LdapTestService.LdapTestSettingsResult ok = tester.testSettings(writeSettings(s -> {}));
        assertTrue(ok.connectionOK, () -> JSON.log(ok.connectionError));

        LdapTestService.LdapTestSettingsResult bad = tester.testSettings(writeSettings(s -> s.ldapSettings.bindPassword = "wrong"));
        assertFalse(bad.connectionOK);
        assertTrue(bad.connectionError.message.contains("LDAP authentication failed"), bad.connectionError.message);
    }

    @Test
    void pamAcceptsTheSystemPasswordAndRefusesAWrongOne() throws Exception {
        // Skipped unless the process can write /etc/pam.d, which usually means running as root,
        // since the test adds a PAM service file and a system user.
        Assumptions.assumeTrue(new File("/etc/pam.d").canWrite(), "needs root to add a PAM service and a system user");
        Path service = Path.of("/etc/pam.d/dip-login-test");
        String login = "diplogintest";
        // Removes a user left over from an earlier run; the exit code is ignored because the user
        // is usually absent.
        run(null, "userdel", login);
        try {
            // The service authenticates and checks accounts with pam_unix; nodelay drops the pause
            // after a failed attempt.
            Files.writeString(service, "auth required pam_unix.so nodelay\naccount required pam_unix.so\n");
            // A system user with no home directory and no login shell; chpasswd then sets its
            // password from login:password on standard input.
            assertEquals(0, run(null, "useradd", "-M", "-s", "/usr/sbin/nologin", login));
            assertEquals(0, run(login + ":Pam-pw-1\n", "chpasswd"));
            writeSettings(s -> {
                // With LDAP off, and neither the custom authenticator nor a local user for this
                // login, only PAM can decide the login.
                s.ldapSettings.enabled = false;
                s.pamSettings.enabled = true;
                s.pamSettings.serviceName = "dip-login-test";
            });
            assertThrows(UserAuthenticationException.class, () -> auth.authenticateWithPassword(login, "wrong"));
            DkuUser user = auth.authenticateWithPassword(login, "Pam-pw-1");
            assertEquals(UserSourceType.PAM, user.getUserSourceType());
        } finally {
            Files.deleteIfExists(service);
            run(null, "userdel", login);
        }
    }

    static int run(String input, String... cmd) throws Exception {
        // Error output is merged into standard output so that one read drains both.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        if (input != null) {
            p.getOutputStream().write(input.getBytes());
        }
        // Standard input is closed even when there is no input, so a command that reads it sees
        // end of input instead of waiting.
        p.getOutputStream().close();
        // Output is read to the end before waitFor, so a full pipe buffer cannot block the child.
        p.getInputStream().readAllBytes();
        return p.waitFor();
    }
}
