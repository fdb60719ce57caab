/*
 * Pairs a group name with its member values; the constructor rejects a null or empty name but
 * accepts any member set.
 */
package com.daltetra.dip.security.ldap;

import java.util.Set;

import org.apache.commons.lang3.Validate;

public class LdapGroup {
    public final String name;
    public final Set<String> members;

    public LdapGroup(String name, Set<String> members) {
        Validate.notEmpty(name, "LDAP group cannot have an empty name");
        this.name = name;
        this.members = members;
    }
}
