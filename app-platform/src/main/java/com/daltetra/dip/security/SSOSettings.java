/*
 * Holds the single sign-on configuration for one of three protocols and exposes it through the
 * UserSupplierSettings contract. The enabled flag, login-time switches, default profile, group
 * mappings, authorized groups and remapping rules are read through the overrides at the end. The
 * per-protocol fields and the nested SAMLSPParams and OpenIDParams are plain data. The two nested
 * helpers turn stored secrets into usable values through a PasswordEncryptionService the caller
 * passes in.
 */
package com.daltetra.dip.security;

import com.daltetra.dip.security.auth.GroupProfile;
import com.daltetra.dip.security.auth.UserRemappingRule;
import com.daltetra.dip.security.auth.UserSourceType;
import com.daltetra.dip.security.auth.UserSupplierSettings;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

/**
 * Single sign-on settings (SAML, OpenID Connect or SPNEGO). SSO users are supplied from the
 * identity the protocol gives, as LOCAL_NO_AUTH users.
 */
@UIModel
public class SSOSettings implements UserSupplierSettings {

    public enum SSOProtocol {SAML, OPENID, SPNEGO}

    public enum SpnegoMode {PREAUTH_KEYTAB, CUSTOM_LOGIN_CONF}

    public enum TokenEndpointAuthMethod {CLIENT_SECRET_BASIC, CLIENT_SECRET_POST}

    public boolean enabled = false;
    public SSOProtocol protocol = SSOProtocol.SAML;
    @UINullable
    public Integer order;
    /**
     * Both default to true and are reported as they are by the two login-time overrides; the
     * on-demand counterparts below are fixed to false whatever is set here.
     */
    public boolean autoProvisionUsersAtLoginTime = true;
    public boolean autoSyncUsersAtLoginTime = true;
    public String defaultUserProfile;
    public List<GroupProfile> groupProfiles = new ArrayList<>();
    public List<String> authorizedGroups = new ArrayList<>();
    public List<UserRemappingRule> remappingRules = new ArrayList<>();

    public String samlIDPMetadata;
    public String samlLoginAttribute;
    public SAMLSPParams samlSPParams = new SAMLSPParams();

    public OpenIDParams openIDParams = new OpenIDParams();

    public SpnegoMode spnegoMode = SpnegoMode.PREAUTH_KEYTAB;
    public boolean spnegoStripRealm = false;
    public String spnegoKrb5File;
    public String spnegoLoginConfFile;
    public String spnegoPreauthLogin;
    public String spnegoPreauthPassword;
    public String spnegoPreauthKeytab;
    public String spnegoPreauthPrincipal;

    public static class SAMLSPParams {
        public String entityId;
        public String acsURL;
        public boolean signRequests = false;
        public String keystoreFile;
        public String keystorePassword;
        public String keyAlias;
        /** SHA1 or SHA256 */
        public String hashingAlgorithm = "SHA256";
        public boolean enableRelayState = false;
        public String displayNameAttribute;
        public String emailAttribute;
        public boolean enableGroups = false;
        public String groupsAttribute;

        public Optional<String> decryptKeystorePassword(PasswordEncryptionService passwordEncryptionService) {
            // An unset password gives an empty Optional without calling the service. If
            // decryptIfEncrypted returns null, Optional.map also yields an empty Optional rather
            // than one holding null.
            return Optional.ofNullable(keystorePassword).map(passwordEncryptionService::decryptIfEncrypted);
        }
    }

    public static class OpenIDParams {
        public String clientId;
        public String clientSecret;
        public String scope = "openid";
        public String issuer;
        public String authorizationEndpoint;
        public String tokenEndpoint;
        public String jwksUri;
        public String prompt;
        public boolean usePKCE = false;
        public TokenEndpointAuthMethod tokenEndpointAuthMethod = TokenEndpointAuthMethod.CLIENT_SECRET_BASIC;
        public boolean useGlobalProxy = false;
        public String claimKeyIdentifier = "sub";
        public String claimKeyEmail = "email";
        public String claimKeyDisplayName = "name";
        public String claimKeyGroups = "groups";
        public boolean enableGroups = false;
        public boolean lowercaseIdentifier = false;

        public String getClientSecretDecrypted(PasswordEncryptionService passwordEncryptionService) {
            // Unlike decryptKeystorePassword there is no null guard, so an unset clientSecret is
            // passed to the service as null.
            return passwordEncryptionService.decryptIfEncrypted(clientSecret);
        }
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public boolean isUsersAutoProvisioningAtLoginTimeEnabled() {
        return autoProvisionUsersAtLoginTime;
    }

    @Override
    public boolean isUsersAutoSyncAtLoginTimeEnabled() {
        return autoSyncUsersAtLoginTime;
    }

    /**
     * The SSO supplier can neither list nor sync users on demand.
     */
    @Override
    public boolean isOnDemandUsersSyncEnabled() {
        return false;
    }

    @Override
    public boolean isOnDemandUsersProvisioningEnabled() {
        return false;
    }

    @Override
    public String getDefaultUserProfile() {
        return defaultUserProfile;
    }

    @Override
    public Integer getOrder() {
        // An explicit order of 5 is returned as 5; a null order gives the default order of
        // LOCAL_NO_AUTH.
        return order != null ? order : getUserSourceType().getDefaultOrder();
    }

    @Override
    public UserSourceType getUserSourceType() {
        // Fixed whatever the protocol, so every SSO user is reported with the same source type.
        return UserSourceType.LOCAL_NO_AUTH;
    }

    @Override
    public List<GroupProfile> getProfileMappings() {
        // Returns the live list, so changes made through it alter these settings.
        return groupProfiles;
    }

    @Override
    public Set<String> getAuthorizedGroups() {
        // Builds a new set on each call: entries are trimmed, blank ones dropped and duplicates
        // merged, so [" admins ", "", "admins", "data"] becomes {"admins", "data"}.
        return authorizedGroups.stream().map(String::trim).filter(StringUtils::isNotBlank).collect(Collectors.toSet());
    }

    @Override
    public List<UserRemappingRule> getUserRemappingRules() {
        return remappingRules;
    }
}
