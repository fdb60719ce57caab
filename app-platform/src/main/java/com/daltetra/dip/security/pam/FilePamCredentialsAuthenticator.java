package com.daltetra.dip.security.pam;

import com.daltetra.dip.security.auth.LoginSettings;
import com.daltetra.dip.security.auth.UserCredentialsAuthenticatorSettings;
import com.daltetra.dip.security.auth.UserSupplierSettings;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The PAM authenticator and supplier of the program. Its settings are the "pamSettings" member of
 * config/login-settings.json, read again each time they are asked for (the authentication service
 * asks before each use), so a change to the file applies without a restart.
 */
@Service
public class FilePamCredentialsAuthenticator extends PamCredentialsAuthenticator {
    @Autowired
    public FilePamCredentialsAuthenticator(PAMService pamService) {
        super(pamService);
        // Set after super() so the field holds settings before the first getter call.
        pamSettings = LoginSettings.read().pamSettings;
    }

    @Override
    public UserCredentialsAuthenticatorSettings getAuthenticatorSettings() {
        // Both getters re-read the file into the one pamSettings field, so the last read wins for
        // every user of it.
        pamSettings = LoginSettings.read().pamSettings;
        return pamSettings;
    }

    @Override
    public UserSupplierSettings getUserSupplierSettings() {
        pamSettings = LoginSettings.read().pamSettings;
        return pamSettings;
    }
}
