/*
 * Forwards user lookup, listing and capability queries to a custom user supplier chosen by class
 * name in customAuthSettings, loading and caching it on first use. The supplier comes from an
 * existing Spring bean of that class, or is built from its no-arg constructor and then registered
 * as a Spring singleton. Each forwarded call first resolves the supplier, so a missing class fails
 * every data method. The three capability checks instead report false. customAuthSettings must be
 * set before any method except getUserSupplierSettings runs.
 */
package com.daltetra.dip.security.custom;

import com.daltetra.dip.security.auth.CustomAuthSettings;
import com.daltetra.dip.security.auth.ServerAuthenticationFailure;
import com.daltetra.dip.security.auth.UserAttributes;
import com.daltetra.dip.security.auth.UserIdentity;
import com.daltetra.dip.security.auth.UserNotFoundException;
import com.daltetra.dip.security.auth.UserQueryFilter;
import com.daltetra.dip.security.auth.UserSupplier;
import com.daltetra.dip.security.auth.UserSupplierSettings;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.StringUtils;

import java.util.Set;

/**
 * This class delegates all calls to the CustomUserSupplier class, taken from a Spring bean if one exists
 * or else instantiated from its class name.
 */
public class CustomUserSupplierDelegator implements UserSupplier {
    
    private static final DKULogger logger = DKULogger.getLogger("dku.auth");
    
    /**
     * Holds the supplier class name and the default profile; it is also returned as the supplier
     * settings. It is not assigned in this class.
     */
    protected CustomAuthSettings customAuthSettings;
    /**
     * Cached delegate, replaced when the configured class name no longer equals its runtime class
     * name.
     */
    private CustomUserSupplier customUserSupplier;

    @Override
    public UserSupplierSettings getUserSupplierSettings() {
        return customAuthSettings;
    }

    @Override
    public UserAttributes getUserAttributes(UserIdentity userIdentity) throws ServerAuthenticationFailure, UserNotFoundException {
        try {
            // Lookup failures arrive here as ServerAuthenticationFailure, get logged by the first
            // catch and are rethrown.
            return getCustomUserSupplier().getUserAttributes(userIdentity);
        } catch (UserNotFoundException | ServerAuthenticationFailure e) {
            // Not-found and technical failures are logged with the identity and rethrown
            // unchanged.
            logger.info("Custom user supplier could not get user attributes for identity '" + userIdentity + "'", e);
            throw e;
        } catch (Exception e) {
            // Any other exception, runtime ones included, is wrapped with the configured class
            // name.
            throw new ServerAuthenticationFailure("An expected error happened in the custom user supplier '" + customAuthSettings.customUserSupplierClassName + "'", e);
        }
    }

    @Override
    public Set<UserAttributes> fetchUsers(UserQueryFilter filter) throws ServerAuthenticationFailure {
        // Unlike getUserAttributes, this call neither logs nor wraps anything: exceptions from the
        // lookup or the supplier reach the caller as thrown.
        return getCustomUserSupplier().fetchUsers(filter);
    }

    @Override
    public Set<String> fetchGroups() throws ServerAuthenticationFailure {
        return getCustomUserSupplier().fetchGroups();
    }

    @Override
    public String getDefaultProfile() {
        // Read directly from settings, so it works even when no supplier class can be loaded.
        return customAuthSettings.defaultUserProfile;
    }
    
    @Override
    public boolean canSyncOnDemand() {
        try {
            // A supplier that cannot be resolved is reported as lacking this capability rather
            // than raising an error. The same holds for the two checks below.
            return getCustomUserSupplier().canSyncOnDemand();
        } catch (ServerAuthenticationFailure e) {
            return false;
        }
    }
    
    @Override
    public boolean canFetchUsers() {
        try {
            return getCustomUserSupplier().canFetchUsers();
        } catch (ServerAuthenticationFailure e) {
            return false;
        }
    }
    
    @Override
    public boolean canFetchGroups() {
        try {
            return getCustomUserSupplier().canFetchGroups();
        } catch (ServerAuthenticationFailure e) {
            return false;
        }
    }

    private CustomUserSupplier getCustomUserSupplier() throws ServerAuthenticationFailure {
        // A class name for which nullIfBlank yields null counts as undefined and leads to the
        // failure branch.
        boolean classNameDefined = StringUtils.nullIfBlank(customAuthSettings.customUserSupplierClassName) != null;
        if (classNameDefined) {
            // Reload when nothing is cached or the setting has changed. For example, a setting
            // switched from A to B makes the cached A mismatch and B gets loaded; an unchanged A
            // returns the cache without consulting Spring.
            if (customUserSupplier == null || 
                    !customAuthSettings.customUserSupplierClassName.equals(customUserSupplier.getClass().getName())) {
                try {
                    @SuppressWarnings("unchecked")
                    Class<CustomUserSupplier> customUserAuthenticatorClass = (Class<CustomUserSupplier>) 
                            CustomUserSupplier.class.getClassLoader().loadClass(customAuthSettings.customUserSupplierClassName);
                    // An existing Spring bean of this class is reused in preference to creating a
                    // new instance.
                    if (SpringUtils.getInstance().hasBeanNames(customUserAuthenticatorClass)) {
                        logger.info("Found a spring bean matching the class: " + customAuthSettings.customUserSupplierClassName);
                        customUserSupplier = SpringUtils.getBean(customUserAuthenticatorClass);
                    } else {
                        logger.info("Loading CustomUserSupplier class: " + customAuthSettings.customUserSupplierClassName);
                        // Needs an accessible no-arg constructor. The instance is then registered
                        // so Spring returns this same object later.
                        customUserSupplier = customUserAuthenticatorClass.newInstance();
                        SpringUtils.getInstance().registerSingletonBeanIfNotPresent(customUserSupplier.getClass(), customUserSupplier);
                        logger.info("CustomUserSupplier found in classpath: " + customUserSupplier.getClass().getName());
                    }
                } catch (ClassCastException e) {
                    // Each catch logs and rethrows as ServerAuthenticationFailure, keeping the
                    // cause.
                    logger.errorV("Class '%s' doesn't implement interface '%s'.", customAuthSettings.customUserSupplierClassName, CustomUserSupplier.class.getName());
                    throw new ServerAuthenticationFailure("Class '" + customAuthSettings.customUserSupplierClassName + "' doesn't implement interface '" + CustomUserSupplier.class.getName() + "'.", e);
                } catch (ClassNotFoundException e) {
                    logger.errorV("No CustomUserSupplier '%s' found in classpath.", customAuthSettings.customUserSupplierClassName);
                    throw new ServerAuthenticationFailure("No CustomUserSupplier '" + customAuthSettings.customUserSupplierClassName + "' found in classpath.", e);
                } catch (InstantiationException | IllegalAccessException e) {
                    logger.errorV(e, "Could not load CustomUserSupplier '%s' found in classpath.", customAuthSettings.customUserSupplierClassName);
                    throw new ServerAuthenticationFailure("No CustomUserSupplier '" + customAuthSettings.customUserSupplierClassName + "' found in classpath.", e);
                }
            }
            return customUserSupplier;
        } else {
            logger.info("No CustomUserSupplier defined");
            // With no class configured, every call fails and nothing is cached; the capability
            // checks turn this into false.
            throw new ServerAuthenticationFailure("The CustomUserSupplier class '" + customAuthSettings.customUserSupplierClassName + "' could not be loaded.");
        }
    }
}
