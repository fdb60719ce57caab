/*
 * Authenticates logins against LDAP and supplies user and group listings from it. Each operation
 * opens its own connection through the injected factory and closes it with try-with-resources.
 * Every method reads the ldapSettings field, which this class never assigns. Connection
 * IOExceptions become ServerAuthenticationFailure. A missing user becomes
 * UserAuthenticationException at login and UserNotFoundException on lookup. For bulk listings,
 * group membership is worked out in memory by matching a DN-derived value from each user against
 * every group's member set.
 */
package com.daltetra.dip.security.ldap;

import com.daltetra.dip.security.auth.ServerAuthenticationFailure;
import com.daltetra.dip.security.auth.UserAttributes;
import com.daltetra.dip.security.auth.UserAuthenticationException;
import com.daltetra.dip.security.auth.UserCredentialsAuthenticator;
import com.daltetra.dip.security.auth.UserCredentialsAuthenticatorSettings;
import com.daltetra.dip.security.auth.UserIdentity;
import com.daltetra.dip.security.auth.UserNotFoundException;
import com.daltetra.dip.security.auth.UserQueryFilter;
import com.daltetra.dip.security.auth.UserSourceType;
import com.daltetra.dip.security.auth.UserSupplier;
import com.daltetra.dip.security.auth.UserSupplierSettings;
import com.daltetra.dip.server.services.licensing.DkuLicenseEnforcementService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.util.LdapUtils;
import com.daltetra.dip.utils.DKULogger;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

public abstract class LdapCredentialsAuthenticatorAndSupplier implements UserCredentialsAuthenticator, UserSupplier {
    private static final DKULogger logger = DKULogger.getLogger("dku.auth.ldap");

    private LDAPConnectionFactory ldapConnectionFactory;
    private DkuLicenseEnforcementService licenseEnforcementService;

    /**
     * Never assigned in this class; every method below dereferences it, so it has to be non-null
     * before any of them runs.
     */
    protected LdapSettings ldapSettings;

    public LdapCredentialsAuthenticatorAndSupplier(LDAPConnectionFactory ldapConnectionFactory, DkuLicenseEnforcementService licenseEnforcementService) {
        this.ldapConnectionFactory = ldapConnectionFactory;
        this.licenseEnforcementService = licenseEnforcementService;
    }

    /**
     * These three capability flags are always true for an LDAP source, whatever the settings'
     * allowOnDemandUsersSync value is.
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

    @Override
    public String getDefaultProfile() {
        return ldapSettings.defaultUserProfile;
    }

    @Override
    public UserCredentialsAuthenticatorSettings getAuthenticatorSettings() {
        return ldapSettings;
    }

    @Override
    public UserSupplierSettings getUserSupplierSettings() {
        return ldapSettings;
    }

    @Override
    public UserIdentity authenticate(String login, String password) throws ServerAuthenticationFailure, UserAuthenticationException, LimitsStatusComputer.LicenseLimitException, UserNotFoundException {
        // Runs before any connection is opened, so a license refusal surfaces as
        // LicenseLimitException without contacting the server.
        licenseEnforcementService.checkLdapAllowed();

        LdapUser ldapUser;
        try(LdapUtils.Connection connection = ldapConnectionFactory.create(ldapSettings)) {
            // A null result covers both an unknown login and a wrong password, which is why a
            // single message reports both cases below.
            ldapUser = connection.lookupUser(login, password);
        } catch(IOException e) {
            throw new ServerAuthenticationFailure("Couldn't verify user ldap credentials", e);
        }

        if (ldapUser == null) {
            throw new UserAuthenticationException("Login '" + login + "' not found in LDAP (or bad password)");
        }

        return getUserIdentity(ldapUser);
    }

    @Override
    public UserAttributes getUserAttributes(UserIdentity userIdentity) throws UserNotFoundException, ServerAuthenticationFailure {
        // An identity already produced by an LDAP source carries its own attributes, so no server
        // round trip is made. Identities from other sources are looked up by login.
        if (userIdentity.sourceType == UserSourceType.LDAP) {
            return new UserAttributes(userIdentity);
        }
        return fetchUser(userIdentity.login);
    }

    private UserAttributes fetchUser(String login) throws UserNotFoundException, ServerAuthenticationFailure {
        try (LdapUtils.Connection connection = ldapConnectionFactory.create(ldapSettings)) {
            // Lookup without a password. A UserNotFoundException thrown here passes straight out,
            // because the catch handles only IOException.
            LdapUser ldapUser = connection.lookupUser(login);
            if (ldapUser == null) {
                throw new UserNotFoundException("Login '" + login + "' not found in LDAP");
            }

            UserAttributes userAttributes = new UserAttributes();
            userAttributes.displayName = ldapUser.displayName;
            userAttributes.email = ldapUser.email;
            userAttributes.sourceGroupNames = ldapUser.groups;
            userAttributes.login = login;

            return userAttributes;
        } catch (IOException e) {
            throw new ServerAuthenticationFailure("Could not get user attributes from LDAP", e);
        }
    }

    @Override
    public Set<UserAttributes> fetchUsers(UserQueryFilter filter) throws ServerAuthenticationFailure {
        // A non-blank login takes precedence over any group filter, and an unknown login yields an
        // empty set rather than an error.
        if (StringUtils.isNotBlank(filter.getLogin())) {
            try {
                return Collections.singleton(fetchUser(filter.getLogin()));
            }
            catch (UserNotFoundException e) {
                return Collections.emptySet();
            }
        }

        // filter on the group only when groups are enabled, otherwise fetch all users
        return fetchUsers(ldapSettings.enableGroups ? filter.getGroupName() : "");
    }

    private Set<UserAttributes> fetchUsers(final String groupName) throws ServerAuthenticationFailure {
        try (LdapUtils.Connection connection = ldapConnectionFactory.create(ldapSettings)) {
            Set<UserAttributes> users = new HashSet<>();

            // Users and groups are all loaded over one connection and matched in memory, so the
            // work grows with the number of users times the number of groups.
            Set<LdapUser> ldapUsers = connection.getAllUsers();
            // Stays empty when groups are disabled, so each user with a membership value then gets
            // an empty group set.
            Set<LdapGroup> ldapGroups = new HashSet<>();
            if (ldapSettings.enableGroups) {
                ldapGroups = connection.getAllGroups();
            }

            for (LdapUser ldapUser : ldapUsers) {
                UserAttributes userAttributes = new UserAttributes();
                userAttributes.login = ldapUser.username;
                userAttributes.displayName = ldapUser.displayName;
                userAttributes.email = ldapUser.email;

                // all potential values from users entries that could be used to map users to groups
                String groupMembershipUserAttributeValue = ldapSettings.groupMembershipUserAttribute.getValue(ldapUser);
                String groupMembershipUserAttributeKeyAndValue = ldapSettings.groupMembershipUserAttribute.getKeyAndValue(ldapUser);

                // Null for UID or CN when the user's RDN is of another type, e.g. a DN starting
                // with cn= under UID. Such users get no groups assigned here but are still listed
                // when no group name is requested.
                if (groupMembershipUserAttributeValue == null) {
                    logger.warnV("LDAP user '%s' does not contain group membership attribute %s, cannot map groups to user", ldapUser.username, ldapSettings.groupMembershipUserAttribute);
                } else {
                    // A group matches if its member set holds either form. For uid=jdoe,ou=people
                    // under UID, the forms are 'jdoe' and 'uid=jdoe', so members {'jdoe'} or
                    // {'uid=jdoe'} both match.
                    userAttributes.sourceGroupNames = ldapGroups.stream()
                        .filter(group -> group.members.contains(groupMembershipUserAttributeValue) || group.members.contains(groupMembershipUserAttributeKeyAndValue))
                        .map(group -> group.name)
                        .collect(Collectors.toSet());
                }

                // A blank name keeps every user. Otherwise only users whose mapped group names
                // include that exact name are kept, e.g. 'analysts'.
                if (!StringUtils.isBlank(groupName)) {
                    if (!ldapSettings.enableGroups || !userAttributes.sourceGroupNames.contains(groupName)) {
                        continue;
                    }
                }

                users.add(userAttributes);
            }
            return users;
        } catch (IOException e) {
            throw new ServerAuthenticationFailure("Could not get user attributes from LDAP", e);
        }
    }

    @Override
    public Set<String> fetchGroups() throws ServerAuthenticationFailure {
        try (LdapUtils.Connection connection = ldapConnectionFactory.create(ldapSettings)) {
            // Collected into a set, so groups that share a name appear once.
            return connection.getAllGroups().stream()
                    .map(ldapGroup -> ldapGroup.name)
                    .collect(Collectors.toSet());
        } catch (IOException e) {
            throw new ServerAuthenticationFailure("Could not fetch LDAP groups", e);
        }
    }

    private UserIdentity getUserIdentity(LdapUser ldapUser) {
        // Group names come from the single-user lookup, not from the all-groups matching used for
        // listings.
        UserIdentity userIdentity = new UserIdentity(UserSourceType.LDAP, ldapUser.username);
        userIdentity.displayName = ldapUser.displayName;
        userIdentity.email = ldapUser.email;
        userIdentity.groupNames = ldapUser.groups;
        return userIdentity;
    }
}
