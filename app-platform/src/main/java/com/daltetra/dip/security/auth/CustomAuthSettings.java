/*
 * Settings for a custom user source that serve both as user-supplier settings and as
 * credentials-authenticator settings. Each capability flag takes effect only when its matching
 * class name is filled in: authentication needs the authenticator class, while provisioning and
 * sync need the supplier class. Order falls back to the CUSTOM source type's default when unset.
 */
package com.daltetra.dip.security.auth;

import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

@UIModel
public class CustomAuthSettings implements UserSupplierSettings, UserCredentialsAuthenticatorSettings {
    public boolean enabled = false;
    public String customUserAuthenticatorClassName;
    public String customUserSupplierClassName;

    // Use Integer instead of int so that it is nullable
    @UINullable
    public Integer order;

    public boolean autoProvisionUsersAtLoginTime;
    public boolean autoSyncUsersAtLoginTime;
    public boolean allowOnDemandUsersSync;
    public String defaultUserProfile;
    public boolean authenticationEnabled;
    public List<GroupProfile> groupProfiles;
    public List<String> authorizedGroups;
    public boolean allowOnDemandUsersProvisioning;

    {
        // These defaults run before any constructor body. Every feature flag starts on except
        // enabled, and both lists start empty rather than null.
        this.autoProvisionUsersAtLoginTime = true;
        this.autoSyncUsersAtLoginTime = true;
        this.allowOnDemandUsersSync = true;
        this.authenticationEnabled = true;

        this.groupProfiles = new ArrayList<>();
        this.authorizedGroups = new ArrayList<>();
        this.allowOnDemandUsersProvisioning = true;
    }

    @Override
    public boolean isAuthenticationEnabled() {
        // isNotBlank rejects null, empty and whitespace-only names, so authenticationEnabled set
        // to true with no authenticator class still reports false.
        return this.authenticationEnabled && StringUtils.isNotBlank(customUserAuthenticatorClassName);
    }

    @Override
    public boolean isEnabled() {
        return this.enabled;
    }

    @Override
    public boolean isUsersAutoProvisioningAtLoginTimeEnabled() {
        // This and the other supplier-dependent checks all require customUserSupplierClassName, so
        // with it blank no provisioning or sync is reported as enabled.
        return this.autoProvisionUsersAtLoginTime && StringUtils.isNotBlank(customUserSupplierClassName);
    }

    @Override
    public boolean isUsersAutoSyncAtLoginTimeEnabled() {
        return this.autoSyncUsersAtLoginTime && StringUtils.isNotBlank(customUserSupplierClassName);
    }

    @Override
    public boolean isOnDemandUsersSyncEnabled() {
        return this.allowOnDemandUsersSync && StringUtils.isNotBlank(customUserSupplierClassName);
    }

    @Override
    public String getDefaultUserProfile() {
        return defaultUserProfile;
    }

    @Override
    public Integer getOrder() {
        // An explicit order wins, including 0; only null falls back to UserSourceType.CUSTOM's
        // default order.
        return order != null ? order : getUserSourceType().getDefaultOrder();
    }

    @Override
    public UserSourceType getUserSourceType() {
        return UserSourceType.CUSTOM;
    }

    @Override
    public Set<String> getAuthorizedGroups() {
        // Builds a new set on each call, for example [" admins ", "", "  ", "admins"] becomes
        // {"admins"}.
        return authorizedGroups.stream().map(String::trim).filter(StringUtils::isNotBlank).collect(Collectors.toSet());
    }

    @Override
    public List<UserRemappingRule> getUserRemappingRules() {
        return Collections.emptyList();
    }

    @Override
    public boolean isOnDemandUsersProvisioningEnabled() {
        return allowOnDemandUsersProvisioning && StringUtils.isNotBlank(customUserSupplierClassName);
    }

    @Override
    public List<GroupProfile> getProfileMappings() {
        // Returns the live list, so changes made by the caller change these settings.
        return groupProfiles;
    }
}
