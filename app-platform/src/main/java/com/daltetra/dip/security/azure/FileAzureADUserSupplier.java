package com.daltetra.dip.security.azure;

import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.auth.LoginSettings;

import org.springframework.stereotype.Service;

/**
 * The Azure AD user supplier of the program. Its settings are the "azureADSettings" member of
 * config/login-settings.json in the data folder (defaults when the file or member is missing),
 * read at creation and again on onRefreshSettings. No global proxy setting exists, so Azure is
 * reached without a proxy.
 */
@Service
public class FileAzureADUserSupplier extends AzureADUserSupplier {
    public FileAzureADUserSupplier(PasswordEncryptionService passwordEncryptionService) {
        super(passwordEncryptionService);
        // Assigned after super() returns, so the parent constructor runs before these settings are
        // set.
        azureADSettings = LoginSettings.read().azureADSettings;
    }

    @Override
    public void onRefreshSettings() {
        // Re-read before super.onRefreshSettings(), so the parent's refresh works on the new file
        // contents.
        azureADSettings = LoginSettings.read().azureADSettings;
        super.onRefreshSettings();
    }

    @Override
    protected ProxySettings getProxySetting() {
        return new ProxySettings();
    }
}
