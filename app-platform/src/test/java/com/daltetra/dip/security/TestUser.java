/*
 * Gives tests an AuthCtx for a non-admin UI user with a fixed login and group set. Every
 * user-naming accessor returns the login, and both code-permission checks pass.
 */
package com.daltetra.dip.security;

import java.util.Set;

/** A UI user of the given groups, not admin, for tests: the first commit has no concrete AuthCtx */
public class TestUser extends AuthCtx {
    private final String login;

    public TestUser(String login, String... groups) {
        super(AuthSource.USER_FROM_UI);
        this.login = login;
        realUserLogin = login;
        // Set.of throws on a duplicate or null group name.
        userGroups = Set.of(groups);
    }

    /**
     * Used by deepCopy so that a copy is still a TestUser and keeps the login.
     */
    private TestUser(TestUser u) {
        super(u);
        this.login = u.login;
    }

    @Override public AuthCtx deepCopy() { return new TestUser(this); }
    @Override public String getIdentifier() { return login; }
    @Override public AuthCtx refresh() { return this; }
    @Override public String getAssociatedDSSUser() { return login; }
    @Override public String getAssociatedDSSUserMand() { return login; }
    @Override public String getAssociatedDSSUserMandNoExc() { return login; }
    @Override public String getDSSUserForImpersonation() { return login; }
    @Override public void failIfNoSafeCode(String clazz) {}
    @Override public void failIfNoUnsafeCode(String clazz) {}
    @Override public boolean isSafeCodeAllowed() { return true; }
    @Override public boolean isUnsafeCodeAllowed() { return true; }
    @Override public boolean isAdmin() { return false; }
}
