package com.daltetra.dip.security.sso;

import com.daltetra.dip.security.auth.LoginSettings;
import com.daltetra.dip.security.auth.UserSupplierSettings;

import org.springframework.stereotype.Service;

/**
 * The SSO user supplier of the program. Its settings are the "ssoSettings" member of
 * config/login-settings.json, read again each time they are asked for (the authentication service
 * asks before each use), so a change to the file applies without a restart.
 */
@Service
public class FileSSOUserSupplier extends SSOUserSupplier {
    public FileSSOUserSupplier() {
        // Set at construction so the field holds settings before the first getter call.
        ssoSettings = LoginSettings.read().ssoSettings;
    }

    @Override
    public UserSupplierSettings getUserSupplierSettings() {
        // Each call re-reads the file and replaces the field.
        ssoSettings = LoginSettings.read().ssoSettings;
        return ssoSettings;
    }
}
