/*
 * Settings for PAM as a user source and credentials authenticator. A single enabled flag drives
 * both isEnabled and isAuthenticationEnabled. Group filtering, remapping rules and profile
 * mappings are fixed empty, and sync and on-demand features are fixed off. What can be configured
 * is the PAM service name, default group, default profile, ordering and whether unknown users are
 * provisioned at login.
 */
package com.daltetra.dip.security.pam;

import com.daltetra.dip.security.auth.GroupProfile;
import com.daltetra.dip.security.auth.UserCredentialsAuthenticatorSettings;
import com.daltetra.dip.security.auth.UserRemappingRule;
import com.daltetra.dip.security.auth.UserSourceType;
import com.daltetra.dip.security.auth.UserSupplierSettings;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;

import java.util.Collections;
import java.util.List;
import java.util.Set;

@UIModel
public class PAMSettings implements UserSupplierSettings, UserCredentialsAuthenticatorSettings {

    public String serviceName;
    public String defaultGroup;
    public boolean enabled;
    @Override
    public UserSourceType getUserSourceType() {
        return UserSourceType.PAM;
    }

    @Override
    public Set<String> getAuthorizedGroups() {
        return Collections.emptySet();
    }

    @Override
    public List<UserRemappingRule> getUserRemappingRules() {
        return Collections.emptyList();
    }

    @Override
    public boolean isOnDemandUsersProvisioningEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @UINullable
    public Integer order;

    /**
     * Defaults to true, so a user PAM accepts is provisioned at first login unless this is turned
     * off; it is read through isUsersAutoProvisioningAtLoginTimeEnabled.
     */
    public boolean autoImportUsers = true;

    @Override
    public boolean isUsersAutoProvisioningAtLoginTimeEnabled() {
        return autoImportUsers;
    }

    @Override
    public boolean isUsersAutoSyncAtLoginTimeEnabled() {
        return false;
    }

    @Override
    public boolean isOnDemandUsersSyncEnabled() {
        return false;
    }

    public String defaultUserProfile;

    @Override
    public String getDefaultUserProfile() {
        return defaultUserProfile;
    }

    @Override
    public Integer getOrder() {
        // An explicit order wins; when it is null, the PAM source type's default is used. For
        // example, order 3 gives 3, and no order gives UserSourceType.PAM.getDefaultOrder().
        return order != null ? order : getUserSourceType().getDefaultOrder();
    }

    @Override
    public boolean isAuthenticationEnabled() {
        return enabled;
    }

    @Override
    public List<GroupProfile> getProfileMappings() {
        return Collections.emptyList();
    }
}
