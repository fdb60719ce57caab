package com.daltetra.dip.security.custom;

import com.daltetra.dip.security.auth.LoginSettings;
import com.daltetra.dip.security.auth.UserCredentialsAuthenticatorSettings;

import org.springframework.stereotype.Service;

/**
 * The custom authenticator of the program. Its settings are the "customAuthSettings" member of
 * config/login-settings.json, read again each time they are asked for (the authentication service
 * asks before each use), so a change to the file applies without a restart.
 */
@Service
public class FileCustomUserAuthenticatorDelegator extends CustomUserAuthenticatorDelegator {
    public FileCustomUserAuthenticatorDelegator() {
        // Read at construction too, so the field holds settings before the first
        // getAuthenticatorSettings call.
        customAuthSettings = LoginSettings.read().customAuthSettings;
    }

    @Override
    public UserCredentialsAuthenticatorSettings getAuthenticatorSettings() {
        // The fresh read also replaces the field, so other users of customAuthSettings see it.
        customAuthSettings = LoginSettings.read().customAuthSettings;
        return customAuthSettings;
    }
}
