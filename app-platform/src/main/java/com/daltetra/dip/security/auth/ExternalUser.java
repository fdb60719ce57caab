/*
 * Describes a user as seen in an external source: its attributes, a Status value and a profile
 * name. Equality compares all three, while the hash uses status and attributes only.
 */
package com.daltetra.dip.security.auth;

import com.daltetra.j2ts.annotations.UIModel;

import java.util.Objects;

@UIModel
public class ExternalUser {
    public enum Status {
        NOT_PROVISIONED, UNSYNCED, SYNCED, SOURCE_CONFLICT
    }

    public Status status;
    public UserAttributes userAttributes;
    public String profile;

    /**
     * Leaves every field null; getLogin and equals need userAttributes set first or they throw
     * NullPointerException.
     */
    public ExternalUser() { }

    public ExternalUser(UserAttributes userAttributes, Status status, String profile) {
        this.userAttributes = userAttributes;
        this.status = status;
        this.profile = profile;
    }

    /**
     * The login lives in the attributes, so this throws when userAttributes is null.
     */
    public String getLogin() {
        return userAttributes.login;
    }

    @Override
    public String toString() {
        return "ExternalUser{" +
                "status=" + status +
                ", userAttributes=" + userAttributes +
                ", profile='" + profile + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ExternalUser that = (ExternalUser) o;
        // userAttributes must be non-null here; profile may be null. hashCode leaves out profile, which
        // stays consistent with equals.
        return status == that.status &&
                userAttributes.equals(that.userAttributes) &&
                Objects.equals(profile, that.profile);
    }

    @Override
    public int hashCode() {
        return Objects.hash(status, userAttributes);
    }
}
