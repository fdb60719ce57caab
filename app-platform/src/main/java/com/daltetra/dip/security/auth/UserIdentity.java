/*
 * The identity an authenticator or supplier reports for a user: source type, login, display name,
 * email, secrets and group names. The collections start empty, and toString omits secrets.
 */
package com.daltetra.dip.security.auth;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class UserIdentity {
    public UserSourceType sourceType;

    public String login;

    public String displayName;

    public String email;

    public Map<String, String> secrets = new HashMap<>();

    public Set<String> groupNames = new HashSet<>();

    /**
     * Sets only source type and login; the other strings stay null and the collections stay empty.
     */
    public UserIdentity(UserSourceType sourceType, String login) {
        this.sourceType = sourceType;
        this.login = login;
    }

    public UserIdentity() {
    }

    @Override
    public String toString() {
        return "UserIdentity{" +
                "sourceType=" + sourceType +
                ", login='" + login + '\'' +
                ", displayName='" + displayName + '\'' +
                ", email='" + email + '\'' +
                ", groupNames=" + groupNames +
                '}';
    }
}
