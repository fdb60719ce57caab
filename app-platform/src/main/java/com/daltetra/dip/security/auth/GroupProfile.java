package com.daltetra.dip.security.auth;

/**
 * Mapping rule of a user source: members of group get the user profile profile.
 */
public class GroupProfile {
    /**
     * The public fields and the getters expose the same values, and neither is checked for null.
     */
    public String group;
    public String profile;

    public String getGroup() {
        return group;
    }

    public String getProfile() {
        return profile;
    }
}
