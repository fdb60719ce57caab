/*
 * Mutable holder for one LDAP user entry; its DN drives group-membership matching.
 */
package com.daltetra.dip.security.ldap;

import java.util.Set;

import org.apache.directory.api.ldap.model.name.Dn;

public class LdapUser {
    public String username;
    public Dn dn;
    public Set<String> groups;

    public String displayName;
    public String email;
}
