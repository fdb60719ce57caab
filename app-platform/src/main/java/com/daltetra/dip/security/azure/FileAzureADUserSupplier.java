package com.daltetra.dip.security.azure;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.utils.JSON;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.springframework.stereotype.Service;

/**
 * The Azure AD user supplier of the program. Its settings are the "azureADSettings" member of
 * config/login-settings.json in the data folder (defaults when the file or member is missing),
 * read at creation and again on onRefreshSettings. No global proxy setting exists, so Azure is
 * reached without a proxy.
 */
@Service
public class FileAzureADUserSupplier extends AzureADUserSupplier {
    private static class LoginSettingsFile {
        AzureADSettings azureADSettings;
    }

    public FileAzureADUserSupplier(PasswordEncryptionService passwordEncryptionService) {
        super(passwordEncryptionService);
        azureADSettings = readSettings();
    }

    private static AzureADSettings readSettings() {
        File f = DKUApp.getFile("config", "login-settings.json");
        try {
            AzureADSettings settings = f.exists() ? JSON.parseFile(f, LoginSettingsFile.class).azureADSettings : null;
            return settings != null ? settings : new AzureADSettings();
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to read login settings " + f, e);
        }
    }

    @Override
    public void onRefreshSettings() {
        azureADSettings = readSettings();
        super.onRefreshSettings();
    }

    @Override
    protected ProxySettings getProxySetting() {
        return new ProxySettings();
    }
}
