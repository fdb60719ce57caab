/*
 * Authenticates logins through PAMService and acts as a user supplier that can only describe users
 * it has already authenticated. authenticate passes the login and password to the PAM service
 * named in pamSettings and builds a PAM-typed UserIdentity from the name PAM returns.
 * getUserAttributes then turns such an identity into attributes carrying only the configured
 * default group. Listing users or groups is not supported and throws. The constructor does not set
 * pamSettings, and every settings-dependent method dereferences it, so it must be assigned before
 * use.
 */
package com.daltetra.dip.security.pam;

import com.daltetra.dip.security.auth.ServerAuthenticationFailure;
import com.daltetra.dip.security.auth.UserAttributes;
import com.daltetra.dip.security.auth.UserAuthenticationException;
import com.daltetra.dip.security.auth.UserCredentialsAuthenticator;
import com.daltetra.dip.security.auth.UserCredentialsAuthenticatorSettings;
import com.daltetra.dip.security.auth.UserIdentity;
import com.daltetra.dip.security.auth.UserQueryFilter;
import com.daltetra.dip.security.auth.UserSourceType;
import com.daltetra.dip.security.auth.UserSupplier;
import com.daltetra.dip.security.auth.UserSupplierSettings;

import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.jvnet.libpam.PAMException;
import org.springframework.beans.factory.annotation.Autowired;

public class PamCredentialsAuthenticator implements UserCredentialsAuthenticator, UserSupplier
    {

    private final PAMService pamService;
    /**
     * Assigned outside the constructor; the same object is returned as both the authenticator
     * settings and the user-supplier settings.
     */
    protected PAMSettings pamSettings;

    @Autowired
    public PamCredentialsAuthenticator(PAMService pamService) {
        this.pamService = pamService;
    }


    @Override
    public boolean canSyncOnDemand() {
        return false;
    }

    @Override
    public boolean canFetchUsers() {
        return false;
    }


    @Override
    public boolean canFetchGroups() {
        return false;
    }

    @Override
    public String getDefaultProfile() {
        return pamSettings.defaultUserProfile;
    }

    @Override
    public UserCredentialsAuthenticatorSettings getAuthenticatorSettings() {
        return pamSettings;
    }

    @Override
    public UserSupplierSettings getUserSupplierSettings() {
        return pamSettings;
    }


    @Override
    public UserIdentity authenticate(String login, String password) throws ServerAuthenticationFailure, UserAuthenticationException {
        try {
            // The login is replaced by the user name PAM reports, so the identity carries PAM's
            // form of the name rather than the one typed.
            login = pamService.authenticate(pamSettings.serviceName, login, password);
        } catch (PAMException e) {
            // Any PAM rejection or error surfaces as a user-level authentication failure, with the
            // original exception as its cause.
            throw new UserAuthenticationException("PAM authentication failed", e);
        }
        return new UserIdentity(UserSourceType.PAM, login);
    }

    /**
     * PAM provides no user attributes, so only the configured default group (if any) is set.
     */
    @Override
    public UserAttributes getUserAttributes(UserIdentity userIdentity) throws ServerAuthenticationFailure {
        if (userIdentity.sourceType != UserSourceType.PAM) {
            throw new ServerAuthenticationFailure("Unable to read a user of a different source type than PAM: "
                    + userIdentity.sourceType);
        }
        UserAttributes userAttributes = new UserAttributes();
        // A null or empty default group adds nothing, leaving the group list as UserAttributes
        // creates it.
        if (StringUtils.isNotEmpty(pamSettings.defaultGroup))
            userAttributes.dkuGroupNames.add(pamSettings.defaultGroup);
        return userAttributes;
    }

    @Override
    public Set<UserAttributes> fetchUsers(UserQueryFilter filter) throws ServerAuthenticationFailure {
        throw new ServerAuthenticationFailure("PAM cannot fetch users");
    }

    @Override
    public Set<String> fetchGroups() throws ServerAuthenticationFailure {
        throw new ServerAuthenticationFailure("PAM cannot fetch groups");
    }

}
