/*
 * Password encryption service that passes each call to a pluggable PasswordEncryptionProvider. It
 * wraps the provider's checked exceptions in IllegalArgumentException. The provider is chosen by
 * class name from the application parameters, or passed in through withExplicitProvider. The
 * SecretString overloads return null for a null input and otherwise unwrap the secret, call the
 * String version and wrap the result again.
 */
package com.daltetra.dip.security;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.SecretString;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class RegularPasswordEncryptionService implements PasswordEncryptionService {

    private PasswordEncryptionProvider provider;
    
    /**
     * Builds its provider from configuration straight away, so construction fails if the
     * configured provider cannot be loaded or initialised.
     */
    private RegularPasswordEncryptionService() throws Exception {
        reinit();
    }

    /**
     * An explicit provider is not autowired and is initialised with null settings.
     */
    private RegularPasswordEncryptionService(PasswordEncryptionProvider provider) throws Exception {
        this.provider = provider;
        this.provider.init(null);
    }

    public static RegularPasswordEncryptionService withExplicitProvider(PasswordEncryptionProvider provider) throws Exception {
        return new RegularPasswordEncryptionService(provider);
    }
    
    /**
     * By default it loads ConfigFileSymmetricKeyBasedPasswordEncryptionProvider. The class must
     * have a no-argument constructor for newInstance to work. Autowiring comes before init, so
     * injected fields such as the transaction service are already set when the provider
     * initialises. Calling this again replaces the provider with a newly built one.
     */
    public void reinit() throws Exception {
        String providerClazz = DKUApp.getParams().getParam("dku.passwordEncryption.provider.class", "com.daltetra.dip.security.ConfigFileSymmetricKeyBasedPasswordEncryptionProvider");
        String providerConfig = DKUApp.getParams().getParam("dku.passwordEncryption.provider.settings");
        provider = (PasswordEncryptionProvider) Class.forName(providerClazz).newInstance();
        SpringUtils.getInstance().autowire(provider);
        provider.init(providerConfig);
    }
    
    @Override
    public String encrypt(String password) {
        try {
            return provider.encrypt(password);
        } catch (Exception e) {
            // Provider failures reach callers as unchecked exceptions, so callers do not have to
            // declare them.
            throw new IllegalArgumentException("Failed to encrypt password", e);
        }
    }

    @Override
    public String encryptIfNotEncryptedOrEmpty(String password) {
        // Null and empty passwords both become null and never reach the provider, so saving an
        // untouched empty field stores null.
        if (StringUtils.isEmpty(password)) {
            return null;
        } else {
            try {
                return provider.encryptIfNotEncrypted(password);
            } catch (Exception e) {
                throw new IllegalArgumentException("Failed to encrypt password", e);
            }
        }
    }
    @Override
    public String decryptIfEncrypted(String password) {
        try {
            return provider.decryptIfEncrypted(password);
        } catch (Exception e) {
            throw new IllegalArgumentException("Failed to decrypt password", e);
        }
    }

    @Override
    public SecretString encrypt(SecretString secretString) {
        if (secretString == null) {
            return null;
        }
        // Whatever encrypt returns is passed to buildOrNull before it goes back to the caller.
        return SecretString.buildOrNull(encrypt(secretString.secret));
    }

    @Override
    public SecretString encryptIfNotEncryptedOrEmpty(SecretString secretString) {
        if (secretString == null) {
            return null;
        }
        // An empty secret gives a null string here, which is then passed to buildOrNull.
        return SecretString.buildOrNull(encryptIfNotEncryptedOrEmpty(secretString.secret));
    }

    @Override
    public SecretString decryptIfEncrypted(SecretString secretString) {
        if (secretString == null) {
            return null;
        }
        return SecretString.buildOrNull(decryptIfEncrypted(secretString.secret));
    }
}
