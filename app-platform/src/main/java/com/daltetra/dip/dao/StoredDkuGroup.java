package com.daltetra.dip.dao;

import com.daltetra.dip.security.auth.UserSourceType;

import java.util.HashSet;
import java.util.Set;

/**
 * A group as kept in the users file by FileBasedUsersService. externalGroupNames are the source
 * groups (LDAP, SSO, ...) mapped to this group.
 */
public class StoredDkuGroup implements DkuGroup {
    public String name;
    public String description;
    public UserSourceType userSourceType = UserSourceType.LOCAL;
    /**
     * The getter returns this live set, so changes made through it alter the stored group itself.
     */
    public Set<String> externalGroupNames = new HashSet<>();

    @Override public Set<String> getExternalGroupNames() { return externalGroupNames; }
    @Override public UserSourceType getUserSourceType() { return userSourceType; }
    @Override public String getName() { return name; }
    @Override public String getDescription() { return description; }
}
