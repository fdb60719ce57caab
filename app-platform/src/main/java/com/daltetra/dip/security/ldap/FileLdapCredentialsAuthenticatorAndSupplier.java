package com.daltetra.dip.security.ldap;

import com.daltetra.dip.security.auth.LoginSettings;
import com.daltetra.dip.security.auth.UserCredentialsAuthenticatorSettings;
import com.daltetra.dip.security.auth.UserSupplierSettings;
import com.daltetra.dip.server.services.licensing.DkuLicenseEnforcementService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The LDAP authenticator and supplier of the program. Its settings are the "ldapSettings" member
 * of config/login-settings.json, read again each time they are asked for (the authentication
 * service asks before each use), so a change to the file applies without a restart.
 */
@Service
public class FileLdapCredentialsAuthenticatorAndSupplier extends LdapCredentialsAuthenticatorAndSupplier {
    @Autowired
    public FileLdapCredentialsAuthenticatorAndSupplier(LDAPConnectionFactory ldapConnectionFactory, DkuLicenseEnforcementService licenseEnforcementService) {
        super(ldapConnectionFactory, licenseEnforcementService);
        // Set after super() so the field holds settings even before the first getter call.
        ldapSettings = LoginSettings.read().ldapSettings;
    }

    @Override
    public UserCredentialsAuthenticatorSettings getAuthenticatorSettings() {
        // Both getters re-read the file into the same field, so the authenticator and supplier
        // views each come from a fresh read of one member.
        ldapSettings = LoginSettings.read().ldapSettings;
        return ldapSettings;
    }

    @Override
    public UserSupplierSettings getUserSupplierSettings() {
        // Same re-read as getAuthenticatorSettings.
        ldapSettings = LoginSettings.read().ldapSettings;
        return ldapSettings;
    }
}
