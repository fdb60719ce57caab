package com.daltetra.dip.security.custom;

import com.daltetra.dip.security.auth.ServerAuthenticationFailure;
import com.daltetra.dip.security.auth.UserAttributes;
import com.daltetra.dip.security.auth.UserIdentity;
import com.daltetra.dip.security.auth.UserNotFoundException;
import com.daltetra.dip.security.auth.UserQueryFilter;

import java.util.Set;

/**
 * Source of user attributes, user lists and groups for custom authentication, used through
 * CustomUserSupplierDelegator. When the delegator cannot load the supplier, the three can* flags
 * are reported as false instead of throwing. Loading needs a Spring bean of the class or an
 * accessible no-argument constructor.
 */
public interface CustomUserSupplier {
    /**
     * Get the UserAttributes of user belonging to this user source settings.
     * 
     * @throws ServerAuthenticationFailure in case of technical errors contacting the authentication server.
     * @throws UserNotFoundException in case the given login was not found on the server.
     */
    UserAttributes getUserAttributes(UserIdentity userIdentity) throws ServerAuthenticationFailure, UserNotFoundException;
    
    /**
     * Fetch the users matching the given filter from the user supplier source.
     * @throws ServerAuthenticationFailure in case of technical errors contacting the authentication server.
     */
    Set<UserAttributes> fetchUsers(UserQueryFilter filter) throws ServerAuthenticationFailure;

    /**
     * Get the list of groups from the user supplier source.
     * @throws ServerAuthenticationFailure in case of technical errors contacting the authentication server.
     */
    Set<String> fetchGroups() throws ServerAuthenticationFailure;

    /**
     * @return true if this user source allows to sync itself on users sign-in  or when requested by user.
     */
    boolean canSyncOnDemand();
    
    /**
     * @return true if this user source allows to fetch its users to show them in the admin section.
     */
    boolean canFetchUsers();

    /**
     * @return true if this user source allows to fetch its groups to show them in the admin section.
     */
    boolean canFetchGroups();
}
