/*
 * Holds the Azure AD user-source configuration as public mutable fields and exposes it through the
 * UserSupplierSettings accessors. Most getters return a field directly. getOrder falls back to the
 * source type's default order, and getAuthorizedGroups normalizes the stored group list. The two
 * secret fields are encrypted in place by encryptFields and read back through the Decrypted
 * getters, which must be given the same encryption service.
 */
package com.daltetra.dip.security.azure;

import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.auth.GroupProfile;
import com.daltetra.dip.security.auth.UserRemappingRule;
import com.daltetra.dip.security.auth.UserSourceType;
import com.daltetra.dip.security.auth.UserSupplierSettings;
import com.daltetra.dip.utils.JSON;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

@UIModel
public class AzureADSettings implements UserSupplierSettings {

    public enum AzureADGroupsRetrievableBy {NOBODY, EVERYBODY}
    public enum LoginAttribute {
        EMAIL, USER_PRINCIPAL_NAME, DISPLAY_NAME
    }

    /**
     * Chooses which credential builder the supplier uses: a client secret, or a PFX certificate
     * file opened with its password.
     */
    public enum CredentialMethod {
        OAUTH2_SECRET, OAUTH2_CERT
    }

    public boolean useGlobalProxy = true;
    public CredentialMethod credentialMethod = CredentialMethod.OAUTH2_SECRET;
    public String credentialsClientId;
    public String credentialsClientSecret;
    public String credentialsTenantId;
    public String credentialsCertificatePath;
    public String credentialsCertificatePassword;
    /**
     * OData filter in which the supplier substitutes $login (and $email) before querying users.
     * With this default, a user is found when its mail equals the login that was entered.
     */
    public String userQueryFilter = "mail eq '$login'";
    public String groupQueryFilter = "";
    /**
     * Stop threshold for fetchGroups. It is compared with the number of names collected so far
     * after each result page.
     */
    public int groupsLimit = 5000;
    @JSON.FileTransient
    public boolean trustAllCerts = false;

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    public boolean enabled = false;
    @UINullable
    public Integer order;

    @Override
    public boolean isUsersAutoProvisioningAtLoginTimeEnabled() {
        return autoProvisionUsersAtLoginTime;
    }

    public boolean autoProvisionUsersAtLoginTime = true;
    public boolean autoSyncUsersAtLoginTime = true;
    public boolean allowOnDemandUsersSync = true;
    public String defaultUserProfile;
    public List<GroupProfile> groupProfiles = new ArrayList<>();
    public List<String> authorizedGroups = new ArrayList<>();
    public boolean allowOnDemandUsersProvisioning = false;
    /**
     * Picks which Graph user property becomes the login in toUserAttributes. USER_PRINCIPAL_NAME
     * is also the fallback branch there.
     */
    public LoginAttribute loginAttributeRef = LoginAttribute.USER_PRINCIPAL_NAME;
    public List<UserRemappingRule> remappingRules = new ArrayList<>();
    public AzureADGroupsRetrievableBy azureADGroupsRetrievableBy = AzureADGroupsRetrievableBy.NOBODY;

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
        // An explicit order wins. When order is null, for example because the UI left it empty,
        // the value comes from UserSourceType.AZURE_AD's default order.
        return order != null ? order : getUserSourceType().getDefaultOrder();
    }


    @Override
    public UserSourceType getUserSourceType() {
        return UserSourceType.AZURE_AD;
    }

    public String getCredentialsClientSecretDecrypted(PasswordEncryptionService passwordEncryptionService) {
        return passwordEncryptionService.decryptIfEncrypted(credentialsClientSecret);
    }

    public String getCredentialsCertificatePasswordDecrypted(PasswordEncryptionService passwordEncryptionService) {
        return passwordEncryptionService.decryptIfEncrypted(credentialsCertificatePassword);
    }

    /**
     * Replaces both stored secrets in place with whatever the service returns. The Decrypted
     * getters above are the reverse path, used when credentials are built.
     */
    public void encryptFields(PasswordEncryptionService passwordEncryptionService) {
        credentialsClientSecret = passwordEncryptionService.encryptIfNotEncryptedOrEmpty(credentialsClientSecret);
        credentialsCertificatePassword = passwordEncryptionService.encryptIfNotEncryptedOrEmpty(credentialsCertificatePassword);
    }

    @Override
    public List<GroupProfile> getProfileMappings() {
        return groupProfiles;
    }

    @Override
    public Set<String> getAuthorizedGroups() {
        // Entries are trimmed and blank ones dropped before deduplication, so [" admins ", "",
        // "admins"] yields {"admins"}.
        return authorizedGroups.stream().map(String::trim).filter(StringUtils::isNotBlank).collect(Collectors.toSet());
    }

    @Override
    public List<UserRemappingRule> getUserRemappingRules() {
        return remappingRules;
    }

    @Override
    public boolean isOnDemandUsersProvisioningEnabled() {
        return allowOnDemandUsersProvisioning;
    }

}
