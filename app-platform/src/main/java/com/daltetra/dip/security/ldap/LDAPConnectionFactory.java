/*
 * Builds a new LdapUtils connection on each call from the given LDAP settings and the injected
 * password encryption service. The authenticator's callers close each connection with
 * try-with-resources.
 */
package com.daltetra.dip.security.ldap;

import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.util.LdapUtils;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
/**
 * Responsible for providing connections to a configured LDAP server.
 */
public class LDAPConnectionFactory {
    @Autowired
    private PasswordEncryptionService passwordEncryptionService;


    public LdapUtils.Connection create(LdapSettings ldapSettings) throws IOException {
        return new LdapUtils.Connection(new LdapUtils.ConnectionParams(ldapSettings, passwordEncryptionService));
    }
}
