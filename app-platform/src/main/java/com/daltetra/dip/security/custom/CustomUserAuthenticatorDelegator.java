/*
 * Resolves the configured custom authenticator on first use, caches it, and forwards each login to
 * it, turning lookup and runtime failures into ServerAuthenticationFailure. The instance comes
 * from an existing Spring bean of the configured class, or else from the class's no-arg
 * constructor, in which case it is registered as a Spring singleton. customAuthSettings must be
 * set before authenticate or getCustomUserAuthenticator is called, since both read the class name
 * from it.
 */
package com.daltetra.dip.security.custom;

import com.daltetra.dip.security.auth.CustomAuthSettings;
import com.daltetra.dip.security.auth.ServerAuthenticationFailure;
import com.daltetra.dip.security.auth.UserAuthenticationException;
import com.daltetra.dip.security.auth.UserCredentialsAuthenticator;
import com.daltetra.dip.security.auth.UserCredentialsAuthenticatorSettings;
import com.daltetra.dip.security.auth.UserIdentity;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.StringUtils;
import com.daltetra.dss.shadelib.com.google.common.annotations.VisibleForTesting;

/**
 * This class delegates all calls to the CustomUserAuthenticator class, taken from a Spring bean if one exists
 * or else instantiated from its class name.
 */
public class CustomUserAuthenticatorDelegator implements UserCredentialsAuthenticator {
    
    private static final DKULogger logger = DKULogger.getLogger("dku.auth");
    
    /**
     * Source of the class name to load; it is also returned as this authenticator's settings. It
     * is not assigned in this class.
     */
    protected CustomAuthSettings customAuthSettings;
    /**
     * Cached delegate, reused across calls until the configured class name stops matching its
     * runtime class name.
     */
    private CustomUserAuthenticator customUserAuthenticator;

    @Override
    public UserCredentialsAuthenticatorSettings getAuthenticatorSettings() {
        return customAuthSettings;
    }

    @Override
    public UserIdentity authenticate(String login, String password) throws ServerAuthenticationFailure, UserAuthenticationException {
        try {
            // The lookup runs on every call, so a missing or unloadable class surfaces here as a
            // ServerAuthenticationFailure and goes through the first catch below.
            return getCustomUserAuthenticator().authenticate(login, password);
        } catch (UserAuthenticationException | ServerAuthenticationFailure e) {
            // Wrong credentials and technical failures are logged with the login and rethrown
            // unchanged, so callers can still tell them apart.
            logger.info("Custom authenticator could not authenticate login '" + login + "'", e);
            throw e;
        } catch (Exception e) {
            // Any other exception, runtime ones included, is wrapped with the configured class
            // name, so callers only see the two declared types.
            throw new ServerAuthenticationFailure("An expected error happened in the custom authenticator '" + customAuthSettings.customUserAuthenticatorClassName + "'", e);
        }
    }
    
    @VisibleForTesting
    public CustomUserAuthenticator getCustomUserAuthenticator() throws ServerAuthenticationFailure {
        // A class name for which nullIfBlank yields null counts as undefined and leads to the
        // failure branch below.
        boolean classNameDefined = StringUtils.nullIfBlank(customAuthSettings.customUserAuthenticatorClassName) != null;
        if (classNameDefined) {
            // Reload when nothing is cached or the setting has changed. For example, if the
            // setting moves from class A to class B, the cached A instance no longer matches and B
            // is loaded; if it stays at A, the cached instance is returned without consulting
            // Spring.
            if (customUserAuthenticator == null || 
                    !customAuthSettings.customUserAuthenticatorClassName.equals(customUserAuthenticator.getClass().getName())) {
                try {
                    @SuppressWarnings("unchecked")
                    Class<CustomUserAuthenticator> customUserAuthenticatorClass = (Class<CustomUserAuthenticator>) 
                            CustomUserAuthenticator.class.getClassLoader().loadClass(customAuthSettings.customUserAuthenticatorClassName);
                    // An existing Spring bean of this class takes precedence, so a bean configured
                    // elsewhere is reused rather than duplicated.
                    if (SpringUtils.getInstance().hasBeanNames(customUserAuthenticatorClass)) {
                        logger.info("Found a spring bean matching the class: " + customAuthSettings.customUserAuthenticatorClassName);
                        customUserAuthenticator = SpringUtils.getBean(customUserAuthenticatorClass);
                    } else {
                        logger.info("Loading CustomUserAuthenticator class: " + customAuthSettings.customUserAuthenticatorClassName);
                        // Requires an accessible no-arg constructor. The new instance is then
                        // registered so later Spring lookups of this class return the same object.
                        customUserAuthenticator = customUserAuthenticatorClass.newInstance();
                        SpringUtils.getInstance().registerSingletonBeanIfNotPresent(customUserAuthenticator.getClass(), customUserAuthenticator);
                        logger.info("CustomUserAuthenticator found in classpath: " + customUserAuthenticator.getClass().getName());
                    }
                } catch (ClassCastException e) {
                    // Every catch below logs, then rethrows as ServerAuthenticationFailure with
                    // the original cause attached.
                    logger.errorV("Class '%s' doesn't implement interface '%s'.", customAuthSettings.customUserAuthenticatorClassName, CustomUserAuthenticator.class.getName());
                    throw new ServerAuthenticationFailure("Class '" + customAuthSettings.customUserAuthenticatorClassName + "' doesn't implement interface '" + CustomUserAuthenticator.class.getName() + "'.", e);
                } catch (ClassNotFoundException e) {
                    logger.errorV("No CustomUserAuthenticator '%s' found in classpath.", customAuthSettings.customUserAuthenticatorClassName);
                    throw new ServerAuthenticationFailure("No CustomUserAuthenticator '" + customAuthSettings.customUserAuthenticatorClassName + "' found in classpath.", e);
                } catch (InstantiationException | IllegalAccessException e) {
                    logger.errorV(e, "Could not load CustomUserAuthenticator '%s' found in classpath.", customAuthSettings.customUserAuthenticatorClassName);
                    throw new ServerAuthenticationFailure("No CustomUserAuthenticator '" + customAuthSettings.customUserAuthenticatorClassName + "' found in classpath.", e);
                }
            }
            return customUserAuthenticator;
        } else {
            logger.info("No CustomUserAuthenticator defined");
            // With no class configured, every call fails, and nothing is cached.
            throw new ServerAuthenticationFailure("The CustomUserAuthenticator class '" + customAuthSettings.customUserAuthenticatorClassName + "' could not be loaded.");
        }
    }
}
