/*
 * Chooses which part of a user's DN is compared with group member lists. UID and CN use the RDN
 * value only when the RDN type equals that name, ignoring case, and return null otherwise. DN uses
 * the full DN string for both forms.
 */
package com.daltetra.dip.security.ldap;

import com.daltetra.j2ts.annotations.UIModel;

@UIModel
public enum LdapGroupMembershipUserAttribute {
    UID {
        @Override
        public String getValue(LdapUser ldapUser) {
            return ldapUser.dn.getRdn().getNormType().equalsIgnoreCase("uid") ? ldapUser.dn.getRdn().getValue() : null;
        }

        @Override
        public String getKeyAndValue(LdapUser ldapUser) {
            // When the RDN type differs, this concatenation yields the text 'uid=null' rather than
            // null; CN behaves the same way with 'cn=null'.
            return "uid=" + getValue(ldapUser);
        }
    }, CN {
        @Override
        public String getValue(LdapUser ldapUser) {
            return ldapUser.dn.getRdn().getNormType().equalsIgnoreCase("cn") ? ldapUser.dn.getRdn().getValue() : null;
        }

        @Override
        public String getKeyAndValue(LdapUser ldapUser) {
            return "cn=" + getValue(ldapUser);
        }
    }, DN {
        @Override
        public String getValue(LdapUser ldapUser) {
            return ldapUser.dn.toString();
        }

        @Override
        public String getKeyAndValue(LdapUser ldapUser) {
            return ldapUser.dn.toString();
        }
    };

    public abstract String getValue(LdapUser ldapUser);

    public abstract String getKeyAndValue(LdapUser ldapUser);
}
