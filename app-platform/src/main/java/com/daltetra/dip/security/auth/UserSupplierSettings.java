/*
 * Settings for a user supplier: the enabled flag, provisioning and sync switches at login time or
 * on demand, the default profile, order, source type, profile mappings, authorized groups and user
 * remapping rules.
 */
package com.daltetra.dip.security.auth;

import java.util.List;
import java.util.Set;

public interface UserSupplierSettings {

    boolean isEnabled();

    boolean isUsersAutoProvisioningAtLoginTimeEnabled();

    boolean isUsersAutoSyncAtLoginTimeEnabled();

    boolean isOnDemandUsersSyncEnabled();

    String getDefaultUserProfile();

    Integer getOrder();

    UserSourceType getUserSourceType();

    List<GroupProfile> getProfileMappings();

    Set<String> getAuthorizedGroups();

    List<UserRemappingRule> getUserRemappingRules();

    boolean isOnDemandUsersProvisioningEnabled();
}
