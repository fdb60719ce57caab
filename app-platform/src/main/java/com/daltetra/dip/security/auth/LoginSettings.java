package com.daltetra.dip.security.auth;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.security.SSOSettings;
import com.daltetra.dip.security.azure.AzureADSettings;
import com.daltetra.dip.security.ldap.LdapSettings;
import com.daltetra.dip.security.pam.PAMSettings;
import com.daltetra.dip.utils.JSON;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * config/login-settings.json in the data folder: one member per settings class, defaults when the
 * file or a member is missing.
 */
public class LoginSettings {
    public AuthSyncSettings authSyncSettings = new AuthSyncSettings();
    public LdapSettings ldapSettings = new LdapSettings();
    public PAMSettings pamSettings = new PAMSettings();
    public CustomAuthSettings customAuthSettings = new CustomAuthSettings();
    public SSOSettings ssoSettings = new SSOSettings();
    public AzureADSettings azureADSettings = new AzureADSettings();

    /** Reads the file again on each call, so a change to it is seen without a restart */
    public static LoginSettings read() {
        // The file is looked up in the data folder on every call.
        File f = DKUApp.getFile("config", "login-settings.json");
        try {
            // A file that holds JSON null parses to null and falls back to defaults, just like a
            // missing file.
            LoginSettings settings = f.exists() ? JSON.parseFile(f, LoginSettings.class) : null;
            return settings != null ? settings : new LoginSettings();
        } catch (IOException e) {
            // A read or parse error throws rather than falling back, so a broken file makes every
            // caller fail.
            throw new UncheckedIOException("Failed to read login settings " + f, e);
        }
    }
}
