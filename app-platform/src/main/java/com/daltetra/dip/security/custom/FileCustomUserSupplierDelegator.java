package com.daltetra.dip.security.custom;

import com.daltetra.dip.security.auth.LoginSettings;
import com.daltetra.dip.security.auth.UserSupplierSettings;

import org.springframework.stereotype.Service;

/**
 * The custom user supplier of the program. Its settings are the "customAuthSettings" member of
 * config/login-settings.json, read again each time they are asked for (the authentication service
 * asks before each use), so a change to the file applies without a restart.
 */
@Service
public class FileCustomUserSupplierDelegator extends CustomUserSupplierDelegator {
    public FileCustomUserSupplierDelegator() {
        // Same member that FileCustomUserAuthenticatorDelegator reads, so both custom services
        // follow one settings block.
        customAuthSettings = LoginSettings.read().customAuthSettings;
    }

    @Override
    public UserSupplierSettings getUserSupplierSettings() {
        // Each call re-reads the file and replaces the field before returning it.
        customAuthSettings = LoginSettings.read().customAuthSettings;
        return customAuthSettings;
    }
}
