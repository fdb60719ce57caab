/*
 * Holds one LDAP source's configuration and reports it through the user-supplier and authenticator
 * settings interfaces, mostly as direct field reads. The LDAP authenticator reads its public
 * fields directly, and the connection factory passes the whole object to the connection
 * parameters. The defaults fit a POSIX-style directory: posixAccount users and posixGroup groups
 * linked by memberUid.
 */
package com.daltetra.dip.security.ldap;

import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.auth.GroupProfile;
import com.daltetra.dip.security.auth.UserCredentialsAuthenticatorSettings;
import com.daltetra.dip.security.auth.UserRemappingRule;
import com.daltetra.dip.security.auth.UserSourceType;
import com.daltetra.dip.security.auth.UserSupplierSettings;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

@UIModel
public class LdapSettings implements UserSupplierSettings, UserCredentialsAuthenticatorSettings {

    public String url;
    public boolean useTls;
    public boolean trustAllCertificates = false;
    public String bindDN;
    public String bindPassword;

    public String userFilter = "(&(objectClass=posixAccount)(uid={USERNAME}))";
    public String displayNameAttribute = "cn";
    public String emailAttribute = "mail";

    /**
     * Turning this off makes getAuthorizedGroups empty, and the authenticator then skips loading
     * groups and ignores group filters when it lists users.
     */
    public boolean enableGroups = true;
    public String groupFilter = "(&(objectClass=posixGroup)(memberUid={USERNAME}))";
    public String groupNameAttribute = "cn";

    /**
     * Kept raw; getAuthorizedGroups trims the entries and drops blanks and duplicates, e.g. ['
     * admins ', '', 'admins'] becomes {'admins'}.
     */
    public List<String> authorizedGroups = new ArrayList<>();

    public boolean enabled;
    /**
     * Null means the LDAP source type's default order, which getOrder resolves.
     */
    @UINullable public Integer order;

    // ldap users and groups import options
    public boolean autoImportUsers = true;
    /**
     * The autoImportUsers flag above is what isUsersAutoProvisioningAtLoginTimeEnabled reports,
     * while this flag backs isUsersAutoSyncAtLoginTimeEnabled.
     */
    public boolean autoSyncUsersAtLoginTime = false;
    public boolean allowOnDemandUsersSync = true;
    public String defaultUserProfile;
    public List<GroupProfile> groupProfiles = new ArrayList<>();

    // allow users to be authenticated with this authenticator
    public boolean authenticationEnabled = true;
    /**
     * Reported by isOnDemandUsersProvisioningEnabled. It is off by default, unlike on-demand sync.
     */
    public boolean allowOnDemandUsersProvisioning = false;

    /**
     * Filters for bulk listing, separate from the per-user filters above that contain the
     * {USERNAME} token.
     */
    public String allGroupsFilter = "(objectClass=posixGroup)";
    public String allUsersFilter = "(objectClass=posixAccount)";

    public String usernameAttribute = "uid"; // username attribute in user entries, typically 'uid'
    public String groupMembershipAttribute = "memberUid"; // attribute used in group
    public LdapGroupMembershipUserAttribute groupMembershipUserAttribute = LdapGroupMembershipUserAttribute.UID; // user attribute used in groups
    /**
     * getUserRemappingRules returns this same list instance.
     */
    public List<UserRemappingRule> remappingRules = new ArrayList<>();

    /**
     * Only bindPassword is transformed here, and decryptFields works on that same field.
     */
    public void encryptFields(PasswordEncryptionService cryptoService) {
        bindPassword = cryptoService.encryptIfNotEncryptedOrEmpty(bindPassword);
    }

    public void decryptFields(PasswordEncryptionService cryptoService) {
        bindPassword = cryptoService.decryptIfEncrypted(bindPassword);
    }

    @Override
    public UserSourceType getUserSourceType() {
        return UserSourceType.LDAP;
    }

    @Override
    public Set<String> getAuthorizedGroups() {
        return enableGroups ? authorizedGroups.stream().map(String::trim).filter(StringUtils::isNotBlank).collect(Collectors.toSet()) : Collections.emptySet();
    }

    @Override
    public List<UserRemappingRule> getUserRemappingRules() {
        return remappingRules;
    }

    @Override
    public boolean isOnDemandUsersProvisioningEnabled() {
        return allowOnDemandUsersProvisioning;
    }

    @Override
    public List<GroupProfile> getProfileMappings() {
        return groupProfiles;
    }

    @Override
    public boolean isEnabled() {
        return this.enabled;
    }

    @Override
    public boolean isUsersAutoProvisioningAtLoginTimeEnabled() {
        return autoImportUsers;
    }

    @Override
    public boolean isUsersAutoSyncAtLoginTimeEnabled() {
        return autoSyncUsersAtLoginTime;
    }

    @Override
    public boolean isOnDemandUsersSyncEnabled() {
        return allowOnDemandUsersSync;
    }

    @Override
    public String getDefaultUserProfile() {
        return defaultUserProfile;
    }

    @Override
    public Integer getOrder() {
        // e.g. an order of 5 returns 5, while a null order returns the LDAP source type's default
        // order.
        return order != null ? order : getUserSourceType().getDefaultOrder();
    }

    @Override
    public boolean isAuthenticationEnabled() {
        return authenticationEnabled;
    }
}
