package com.daltetra.dip.security.custom;

import com.daltetra.dip.security.auth.ServerAuthenticationFailure;
import com.daltetra.dip.security.auth.UserAttributes;
import com.daltetra.dip.security.auth.UserIdentity;
import com.daltetra.dip.security.auth.UserNotFoundException;
import com.daltetra.dip.security.auth.UserQueryFilter;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Example on how to create a CustomUserSupplier.
 * Modify 'return user;' for custom finding logic and 'return users;' for custom sync logic.
 * The class is used through a Spring bean of this class if one exists, otherwise it is instantiated from its class name.
 */
public class SampleCustomUserSupplier implements CustomUserSupplier {
    
    @Override
    public UserAttributes getUserAttributes(UserIdentity userIdentity) throws ServerAuthenticationFailure, UserNotFoundException {
        // userIdentity is not consulted, so every user receives the same placeholder values and
        // UserNotFoundException is never thrown.
        UserAttributes user = new UserAttributes();
        
        // You can specify values either from an external system or from your own logic.
        user.email = "Get the email from your external user";
        user.displayName = "Get the display from your external user";
        return user;
    }

    @Override
    public Set<UserAttributes> fetchUsers(UserQueryFilter filter) throws ServerAuthenticationFailure {
        // Collections.emptySet() is immutable, so results must go into a new set rather than be
        // added here. filter must be non-null since its getters are called; login and group name
        // may each be null.
        Set<UserAttributes> users = Collections.emptySet();
        
        // You can specify values either from an external system or from your own logic.
        if (filter.getLogin() != null || filter.getGroupName() != null) {
        }
        return users;
    }

    @Override
    public Set<String> fetchGroups() throws ServerAuthenticationFailure {
        // A new mutable set, unlike in fetchUsers, so group names can be added to it directly.
        Set<String> groups = new HashSet<>();
        return groups;
    }

    /**
     * All three capabilities report true even though fetchUsers and fetchGroups return empty sets.
     */
    @Override
    public boolean canSyncOnDemand() {
        return true;
    }

    @Override
    public boolean canFetchUsers() {
        return true;
    }

    @Override
    public boolean canFetchGroups() {
        return true;
    }

}
