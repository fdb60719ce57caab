package com.daltetra.dip.security.auth;

import java.util.Set;

/**
 * Source of user and group data for provisioning and sync, as opposed to authentication.
 */
public interface UserSupplier  {

    public UserSupplierSettings getUserSupplierSettings();


    /**
     * fetch information from supplier to auto-provision a user in DSS
     * @return auto-provisioned user's information
     */
    public UserAttributes getUserAttributes(UserIdentity userIdentity) throws ServerAuthenticationFailure, UserNotFoundException;

    /**
     * @param filter allow to filter fetched users
     * @return set of users matching filter criteria
     */
    public Set<UserAttributes> fetchUsers(UserQueryFilter filter) throws ServerAuthenticationFailure;

    /**
     * @return Set of all groups existing in the user Supplier source
     */
    public Set<String> fetchGroups() throws ServerAuthenticationFailure;

    /**
     * @return the default UserProfile that should be given to user at auto-provisioning,
     * if there is no more specific mapping.
     */
    public String getDefaultProfile();

    /**
     * @return boolean to report auto-sync on demand availability.
     */
    public boolean canSyncOnDemand();

    /**
     *  Can this user supplier returns a set of groups ?
     */
    public boolean canFetchGroups();

    /**
     * Can this user supplier returns a set of user attributes ?
     */
    public boolean canFetchUsers();



}
