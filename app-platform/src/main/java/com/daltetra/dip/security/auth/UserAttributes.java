/*
 * Holds a user's profile as fetched for provisioning. The identity constructor copies login,
 * display name, email, source groups and secrets from a UserIdentity, while dkuGroupNames starts
 * empty. Equality and hashing cover login, name, email and both group sets but not secrets, and
 * toString leaves out login and secrets.
 */
package com.daltetra.dip.security.auth;

import com.daltetra.j2ts.annotations.UIModel;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

@UIModel
public class UserAttributes  {

    public UserAttributes() {
    }

    /**
     * The set and map are assigned by reference, not copied, so later changes through either
     * object show in both.
     */
    public UserAttributes(UserIdentity userIdentity) {
        this.login = userIdentity.login;
        this.displayName = userIdentity.displayName;
        this.email = userIdentity.email;
        this.sourceGroupNames = userIdentity.groupNames;
        this.secrets = userIdentity.secrets;
    }

    public String login;

    public String displayName;

    public String email;

    public Set<String> sourceGroupNames = new HashSet<>();

    /**
     * Neither constructor fills this set, so it stays empty until code sets it.
     */
    public Set<String> dkuGroupNames = new HashSet<>();

    public Map<String, String> secrets = new HashMap<>();

    @Override
    public String toString() {
        return "UserAttributes{" +
                "displayName='" + displayName + '\'' +
                ", email='" + email + '\'' +
                ", sourceGroups=" + sourceGroupNames +
                ", dkuGroups=" + dkuGroupNames +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        UserAttributes that = (UserAttributes) o;
        return Objects.equals(login, that.login) && Objects.equals(displayName, that.displayName) && Objects.equals(email, that.email) && sourceGroupNames.equals(that.sourceGroupNames) && dkuGroupNames.equals(that.dkuGroupNames);
    }

    @Override
    public int hashCode() {
        return Objects.hash(login, displayName, email, sourceGroupNames, dkuGroupNames);
    }
}
