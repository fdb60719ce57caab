/*
 * Supplies SSO users with no directory behind them: it cannot sync, list users or list groups, and
 * both fetch methods always throw. getUserAttributes accepts only identities of source type
 * LOCAL_NO_AUTH, the type SAMLHelper assigns to SSO logins, and wraps them in UserAttributes. The
 * supplier settings and the default profile both come from the ssoSettings field.
 */
package com.daltetra.dip.security.sso;

import com.daltetra.dip.security.SSOSettings;
import com.daltetra.dip.security.auth.ServerAuthenticationFailure;
import com.daltetra.dip.security.auth.UserAttributes;
import com.daltetra.dip.security.auth.UserIdentity;
import com.daltetra.dip.security.auth.UserQueryFilter;
import com.daltetra.dip.security.auth.UserSourceType;
import com.daltetra.dip.security.auth.UserSupplier;
import com.daltetra.dip.security.auth.UserSupplierSettings;

import java.util.Set;

public class SSOUserSupplier implements UserSupplier {
    protected SSOSettings ssoSettings;

    @Override
    public boolean canSyncOnDemand() { return false; }

    @Override
    public boolean canFetchUsers() {
        return false;
    }

    @Override
    public boolean canFetchGroups() { return false; }

    @Override
    public UserSupplierSettings getUserSupplierSettings() {
        return ssoSettings;
    }

    @Override
    public UserAttributes getUserAttributes(UserIdentity userIdentity) throws ServerAuthenticationFailure {
        // An identity from any other source type is refused with an authentication failure instead
        // of being wrapped.
        if (userIdentity.sourceType != UserSourceType.LOCAL_NO_AUTH) {
            throw new ServerAuthenticationFailure("Unable to read a user of a different source type than SSO: " + userIdentity.sourceType);
        }
        return new UserAttributes(userIdentity);
    }
    
    @Override
    public Set<UserAttributes> fetchUsers(UserQueryFilter filter) throws ServerAuthenticationFailure {
        throw new ServerAuthenticationFailure("SSO supplier cannot fetch users");
    }
    
    @Override
    public Set<String> fetchGroups() throws ServerAuthenticationFailure {
        throw new ServerAuthenticationFailure("SSO supplier cannot fetch groups");
    }

    @Override
    public String getDefaultProfile() {
        // Read from the same settings object that getUserSupplierSettings returns.
        return ssoSettings.defaultUserProfile;
    }
}
