/*
 * Plain mutable record of one stored user that implements DkuUser directly over its public fields,
 * so interface callers and direct field access see the same state. Group membership and secrets
 * are the only members with logic, and each getter hands out the live field rather than a copy.
 */
package com.daltetra.dip.dao;

import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.auth.UserSourceType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A user as kept in the users file by FileBasedUsersService.
 */
public class StoredDkuUser implements DkuUser {
    public String login;
    public String displayName;
    public String email;
    public String userProfile;
    public UserSourceType userSourceType = UserSourceType.LOCAL;
    public List<String> groups = new ArrayList<>();
    public boolean enabled = true;
    public boolean welcomeEmailSent;
    /** Hash made by PasswordUtils.encryptPassword; only local users have one */
    public String password;
    /** Values encrypted with the PasswordEncryptionService */
    public Map<String, String> secrets = new HashMap<>();

    @Override public String getLogin() { return login; }
    @Override public String getDisplayName() { return displayName; }
    @Override public void setDisplayName(String displayName) { this.displayName = displayName; }
    @Override public String getEmail() { return email; }
    @Override public void setEmail(String email) { this.email = email; }
    @Override public String getUserProfile() { return userProfile; }
    @Override public void setUserProfile(String userProfile) { this.userProfile = userProfile; }
    @Override public UserSourceType getUserSourceType() { return userSourceType; }
    /**
     * Returns the live list, so adding through it skips the duplicate check of addGroupMembership.
     */
    @Override public List<String> getGroups() { return groups; }
    @Override public boolean isEnabled() { return enabled; }
    @Override public void setEnabled(boolean value) { this.enabled = value; }
    @Override public boolean isWelcomeEmailSent() { return welcomeEmailSent; }
    @Override public Map<String, String> getSecrets() { return secrets; }

    @Override
    public void addGroupMembership(String groupName) {
        // Keeps the list free of duplicates: adding "admins" twice leaves one entry, and a single
        // remove then clears it.
        if (!groups.contains(groupName)) {
            groups.add(groupName);
        }
    }

    @Override
    public void removeGroupMembership(String groupName) {
        // Removes the first matching entry, if any; an absent name is a no-op.
        groups.remove(groupName);
    }

    @Override
    public void upsertSecrets(PasswordEncryptionService pes, Map<String, String> secretsToUpdate) {
        // Each given value is encrypted before it is stored and overwrites any secret under the
        // same key; keys absent from secretsToUpdate are left as they are.
        secretsToUpdate.forEach((k, v) -> secrets.put(k, pes.encrypt(v)));
    }

    @Override
    public String toString() {
        // Leaves out email, password and secrets, showing only login, source and profile.
        return "StoredDkuUser[login=" + login + ", source=" + userSourceType + ", profile=" + userProfile + "]";
    }
}
