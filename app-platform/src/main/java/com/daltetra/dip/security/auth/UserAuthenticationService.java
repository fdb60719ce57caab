/*
 * Authenticates logins against pluggable credential authenticators and keeps stored user accounts
 * in step with external user suppliers, both keyed by user source type. A password login picks the
 * eligible enabled authenticators (only the account's own source when it already exists), tries
 * them in ascending order and enforces authorized groups. It then either resyncs the existing
 * account from its supplier or provisions a new one from the first supplier that knows the login.
 * Admin paths list external users and groups, provision chosen users in bulk and resync accounts
 * on demand. Sync and provisioning share patchUser and getGrantedProfile, and read
 * authSyncSettings to decide which attributes to copy and whether missing or unauthorized users
 * are disabled or only warned about.
 */
package com.daltetra.dip.security.auth;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.dao.DkuGroup;
import com.daltetra.dip.dao.DkuUser;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.SecurityCodes;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.server.services.DkuUsersService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.DkuLicenseEnforcementService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.Validate;

/**
 * Declares no abstract methods itself. The protected fields authSyncSettings and isEmailSafe are
 * the only state a subclass can set directly, and several paths below read them.
 */
public abstract class UserAuthenticationService {

    private static final DKULogger logger = DKULogger.getLogger("dku.auth");

    /**
     * Holds one authenticator per source type, built in the constructor. authenticateWithPassword
     * filters and orders these values on each call.
     */
    private final Map<UserSourceType, UserCredentialsAuthenticator> userAuthenticators;
    /**
     * Holds one supplier per source type. It is looked up by an account's source type for sync,
     * and scanned by order for login-time provisioning.
     */
    private final Map<UserSourceType, UserSupplier> userSuppliers;

    private final DkuUsersService usersService;
    private final TransactionService transactionService;
    private final DkuLicenseEnforcementService licenseEnforcementService;
    private final AuditTrailService auditTrailService;
    /**
     * Handed to DkuUser.upsertSecrets when supplier attributes carry secrets; nothing else here
     * uses it.
     */
    private final PasswordEncryptionService symetricCryptoService;

    /**
     * When true, on-demand sync gives the supplier the stored email along with the login. When
     * false, the identity carries the login only.
     */
    protected boolean isEmailSafe = false;
    /**
     * The constructor does not assign this, yet patchUser, isSynced and the missing-user and
     * not-authorized actions dereference it. It must be set before any sync, login-time resync or
     * fetchUsers comparison runs.
     */
    protected AuthSyncSettings authSyncSettings;

    public UserAuthenticationService(AuditTrailService auditTrailService, DkuUsersService usersService, TransactionService transactionService,
                                     List<UserCredentialsAuthenticator> userCredentialsAuthenticators, List<UserSupplier> userSuppliers,
                                     DkuLicenseEnforcementService licenseEnforcementService, PasswordEncryptionService symetricCryptoService) {
        this.auditTrailService = auditTrailService;
        this.usersService = usersService;
        this.transactionService = transactionService;
        // Collectors.toMap throws IllegalStateException on a duplicate key. Two authenticators, or
        // on the next line two suppliers, that report the same source type make construction fail.
        this.userAuthenticators = userCredentialsAuthenticators.stream().collect(Collectors.toMap(u -> u.getAuthenticatorSettings().getUserSourceType(), Function.identity()));
        this.userSuppliers = userSuppliers.stream().collect(Collectors.toMap(u -> u.getUserSupplierSettings().getUserSourceType(), Function.identity()));
        this.licenseEnforcementService = licenseEnforcementService;
        this.symetricCryptoService = symetricCryptoService;
    }

    /**
     * Returns the synced or newly provisioned account for the first authenticator that accepts the
     * credentials. A rejected password, an unreachable server or a license limit moves on to the
     * next authenticator. An unknown login moves on only while no account exists; otherwise the
     * missing-user action runs and the login ends. A group mismatch always ends it. Running out of
     * candidates, including an empty list, throws UserAuthenticationException.
     */
    public DkuUser authenticateWithPassword(String inputLogin, String password) throws ServerAuthenticationFailure, UnauthorizedException, UserDisabledException, UserAuthenticationException {
        // The account is read before any authenticator runs, because its presence and source type
        // decide which authenticators are eligible and how not-found is handled.
        final DkuUser dkuUser = getUserWithCaseSensitivenessRule(inputLogin);
        if (dkuUser != null) {
            logger.debugV("Found already existing user %s for login '%s'", dkuUser, dkuUser.getLogin());
        } else {
            logger.debugV("No DSS user with login '%s'", inputLogin);
        }
        // An existing account may only be checked by authenticators of its own source type, while
        // an unknown login may be tried by every enabled one. Lower order runs first: with sources
        // A at order 2 and B at order 1 and no account, B is tried before A.
        List<UserCredentialsAuthenticator> authenticators = userAuthenticators.values().stream()
                .filter(authenticator -> dkuUser == null || authenticator.getAuthenticatorSettings().getUserSourceType() == dkuUser.getUserSourceType())
                .filter(u -> u.getAuthenticatorSettings().isEnabled())
                .filter(u -> u.getAuthenticatorSettings().isAuthenticationEnabled())
                .sorted(Comparator.comparingInt(u -> u.getAuthenticatorSettings().getOrder())).collect(Collectors.toList());
        for (UserCredentialsAuthenticator authenticator : authenticators) {
            try {
                final UserIdentity userIdentity = authenticator.authenticate(inputLogin, password);
                final Set<String> authorizedGroups = authenticator.getAuthenticatorSettings().getAuthorizedGroups();
                // An empty authorized set admits everyone; otherwise the identity needs at least
                // one group in common. For example, authorized {admins, analysts} with groups
                // {analysts} passes, but groups {guests} fails.
                if (!authorizedGroups.isEmpty() && Collections.disjoint(authorizedGroups, userIdentity.groupNames)) {
                    // For a known account the not-authorized action runs first, then a sync still
                    // refreshes its stored attributes before the login is refused.
                    if (dkuUser != null) {
                        applyNotInAuthorizedGroupsAction(dkuUser);
                        syncOrProvisionFromTrustedSourceAtLoginTime(userIdentity, dkuUser);
                    }
                    // This exception reaches the catch clause below that logs and rethrows it, so
                    // no later authenticator is tried.
                    throw new UserNotInAuthorizedGroupsException(String.format("successfully authenticated the user but none of the user groups (%s) is within authorized groups (%s)",
                            String.join(", ", userIdentity.groupNames), String.join(", ", authorizedGroups)));
                }
                // Overwrites the identity's login with the typed input, so later lookups and any
                // provisioning use that exact login.
                userIdentity.login = inputLogin;
                logger.infoV("Authentication success for login '%s' with authenticator of source '%s'", inputLogin, authenticator.getAuthenticatorSettings().getUserSourceType());
                // Success returns straight out of the loop; remaining authenticators are never
                // consulted.
                return syncOrProvisionFromTrustedSourceAtLoginTime(userIdentity, dkuUser);
            } catch (UserAuthenticationException e) {
                // Wrong credentials from one source are not final, because another enabled source
                // may still accept the same login.
                logger.infoV("Authenticator for user type '%s' could not authenticate login '%s', trying next authentication method. Reason: %s", authenticator.getAuthenticatorSettings().getUserSourceType(), inputLogin, e.getMessage());
            } catch (UserNotFoundException e) {
                // An existing account whose source no longer knows it is treated as removed. The
                // configured missing-user action may disable it, and the login fails without
                // trying other authenticators.
                if (dkuUser != null) {
                    logger.warnV("Authenticator for user type '%s' could not find user '%s', applying missing user action", authenticator.getAuthenticatorSettings().getUserSourceType(), inputLogin);
                    applyMissingUserAction(dkuUser, authenticator.getAuthenticatorSettings().getUserSourceType());
                    throw new UserAuthenticationException(String.format("Authenticator for user type '%s' could not find user '%s'", authenticator.getAuthenticatorSettings().getUserSourceType(), inputLogin), e);
                }
                // With no account yet, another source may still know this login, so the loop
                // continues.
                logger.infoV("Authenticator for user type '%s' could not find user '%s', trying next authentication method. Reason: %s", authenticator.getAuthenticatorSettings().getUserSourceType(), inputLogin, e.getMessage());
            } catch (ServerAuthenticationFailure e) {
                // An unreachable or misconfigured source is logged with its stack trace and
                // skipped, so one outage does not block the other sources.
                logger.errorV(e, "Authenticator for user type '%s' wasn't operational, trying next authentication method", authenticator.getAuthenticatorSettings().getUserSourceType());
            } catch (UserNotInAuthorizedGroupsException e) {
                logger.infoV("Authenticator for user type '%s' found user '%s' but is not in the authorized groups. Reason: %s", authenticator.getAuthenticatorSettings().getUserSourceType(), inputLogin, e.getMessage());
                throw e;
            } catch (LimitsStatusComputer.LicenseLimitException e) {
                logger.warnV(e, "Could not provision %s user '%s' due to license limit: %s", authenticator.getAuthenticatorSettings().getUserSourceType(), inputLogin, e.getMessage());
            }
        }
        // Reached when every candidate failed softly or none was eligible; the message names the
        // input login.
        throw new UserAuthenticationException("No authenticator was able to authenticate user '" + inputLogin + "'");
    }

    /**
     * Existing non-LOCAL accounts are refreshed from their supplier, LOCAL accounts are used as
     * stored, and unknown logins are provisioned. The enabled check runs last, so a disabled
     * account is still resynced before being refused. The check reads the object passed in, or the
     * one just provisioned.
     */
    public DkuUser syncOrProvisionFromTrustedSourceAtLoginTime(UserIdentity userIdentity, DkuUser dkuUser) throws UserNotFoundException, ServerAuthenticationFailure, UserDisabledException, UnauthorizedException {
        if (dkuUser != null) {
            logger.debug("Found already existing user. User=" + dkuUser);
            if (dkuUser.getUserSourceType() != UserSourceType.LOCAL) {
                readAttributesAndSyncAtLoginTime(userIdentity, dkuUser);
            }
        } else {
            dkuUser = readAttributesAndProvisionAtLoginTime(userIdentity);
        }
        if (!dkuUser.isEnabled()) {
            throw new UserDisabledException("User '" + userIdentity.login + "' is disabled");
        }
        return dkuUser;
    }

    /**
     * Lists source types whose supplier is enabled, can list users and allows on-demand
     * provisioning, as enum names.
     */
    public Set<String> getFetchableSourceTypes() {
        return userSuppliers.values().stream().filter(userSupplier -> userSupplier.getUserSupplierSettings().isEnabled()).filter(UserSupplier::canFetchUsers)
                .filter(userSupplier -> userSupplier.getUserSupplierSettings().isOnDemandUsersProvisioningEnabled())
                .map(userSupplier -> userSupplier.getUserSupplierSettings().getUserSourceType().name()).collect(Collectors.toSet());
    }

    /**
     * Lists source types whose enabled supplier auto-provisions at login. Unlike
     * getFetchableSourceTypes, it ignores whether the supplier can list users.
     */
    public Set<String> getSuppliersForProvisioningAtLoginTime() {
        return userSuppliers.values().stream().filter(userSupplier -> userSupplier.getUserSupplierSettings().isEnabled()).filter(userSupplier -> userSupplier.getUserSupplierSettings().isUsersAutoProvisioningAtLoginTimeEnabled())
                .map(userSupplier -> userSupplier.getUserSupplierSettings().getUserSourceType().name()).collect(Collectors.toSet());
    }

    public static class UserAuthInfo {
        public boolean exists;
        public boolean enabled;
        public boolean provisioningAtLogin;
    }

    /**
     * A null list selects every enabled account whose supplier is present, enabled, can sync on
     * demand and allows it. An explicit list runs the same checks per login and reports each
     * ineligible login as a warning instead of failing. Eligible users are then synced one by one
     * under a progress counter, and each user's messages are merged into the returned set.
     */
    public InfoMessage.InfoMessages explicitOnDemandSync(List<String> logins) throws IOException, ServerAuthenticationFailure {
        InfoMessage.InfoMessages ret = new InfoMessage.InfoMessages();
        final List<DkuUser> usersToSync = new ArrayList<>();
        logger.info("Starting explicit on-demand sync of users: " + JSON.log(logins));
        if (logins == null) {
            final List<? extends DkuUser> allUsers;
            // The read transaction closes before any supplier call, so the remote lookups below
            // run outside it.
            try (Transaction t = transactionService.beginRead()) {
                allUsers = usersService.listUsers();
            }
            for (DkuUser user : allUsers) {
                final UserSupplier userSupplier = userSuppliers.get(user.getUserSourceType());
                if (user.isEnabled() && userSupplier != null && userSupplier.getUserSupplierSettings().isEnabled() && userSupplier.canSyncOnDemand()
                        && userSupplier.getUserSupplierSettings().isOnDemandUsersSyncEnabled()) {
                    usersToSync.add(user);
                }
            }
        } else {
            // Each login gets its own short read transaction, so a failure on one login does not
            // affect the others.
            for (String login : logins) {
                DkuUser user = null;
                try (Transaction t = transactionService.beginRead()) {
                    user = usersService.getUserWithCaseSensitiveRule(login);
                } catch (Exception e) {
                    logger.warn("Failed to read users list", e);
                }
                // Checks run in a fixed order, and only the first one that fails is reported for a
                // login.
                if (user == null) {
                    ret.withWarningV(SecurityCodes.ERR_SECURITY_SUPPLIER_SYNC_NOT_ELIGIBLE, "Not syncing user '%s': Unknown user", login);
                } else if (!user.isEnabled()) {
                    ret.withWarningV(SecurityCodes.ERR_SECURITY_SUPPLIER_SYNC_NOT_ELIGIBLE, "Not syncing user '%s': User is disabled", login);
                } else {
                    final UserSupplier userSupplier = userSuppliers.get(user.getUserSourceType());
                    if (userSupplier == null) {
                        ret.withWarningV(SecurityCodes.ERR_SECURITY_SUPPLIER_SYNC_NOT_ELIGIBLE, "Not syncing user '%s': supplier for source type %s not found", login, user.getUserSourceType());
                    } else if (!userSupplier.getUserSupplierSettings().isEnabled()) {
                        ret.withWarningV(SecurityCodes.ERR_SECURITY_SUPPLIER_SYNC_NOT_ELIGIBLE, "Not syncing user '%s': supplier for source type %s disabled", login, user.getUserSourceType());
                    } else if (!userSupplier.canSyncOnDemand()) {
                        ret.withWarningV(SecurityCodes.ERR_SECURITY_SUPPLIER_SYNC_NOT_ELIGIBLE, "Not syncing user '%s': supplier for source type %s cannot sync on demand", login, user.getUserSourceType());
                    } else if (!userSupplier.getUserSupplierSettings().isOnDemandUsersSyncEnabled()) {
                        ret.withWarningV(SecurityCodes.ERR_SECURITY_SUPPLIER_SYNC_NOT_ELIGIBLE, "Not syncing user '%s': supplier for source type %s does not allow on-demand sync", login, user.getUserSourceType());
                    } else {
                        usersToSync.add(user);
                    }
                }
            }
        }
        try {
            // The target is the number of eligible users. Each user advances the counter by one,
            // whether its sync succeeded or not.
            FutureProgress.pushState("Syncing users", usersToSync.size(), FutureProgressState.StateUnit.RECORDS);
            for (DkuUser userToSync : usersToSync) {
                // This lookup cannot return null, because only users whose supplier passed the
                // checks above were queued.
                final UserSupplier userSupplier = userSuppliers.get(userToSync.getUserSourceType());
                try {
                    ret.mergeFrom(explicitOnDemandSyncSingleUserInternal(userToSync, userSupplier));
                } catch (ServerAuthenticationFailure e) {
                    logger.warnV(e, "Unknown error while syncing user %s", userToSync.getLogin());
                    ret.withWarningV(SecurityCodes.ERR_SECURITY_SUPPLIER_SYNC_FAILED, "Unknown error while syncing user %s from source %s: %s", userToSync.getLogin(), userSupplier.getUserSupplierSettings().getUserSourceType(),
                            ExceptionUtils.getMessageWithCauses(e));
                }
                FutureProgress.incrementState(1);
            }
        } catch (InterruptedException e) {
            ret.withWarningV(SecurityCodes.WARN_SECURITY_SUPPLIER_SYNC_ABORTED, "Operation aborted, %d/%d users have been synchronized", (int) FutureProgress.getState().cur, (int) FutureProgress.getState().target);
        }
        return ret;
    }

    /**
     * Refreshes one account from its supplier before an action. A missing account makes
     * Validate.notNull throw NullPointerException, and a disabled supplier throws
     * ServerAuthenticationFailure. A missing supplier or one unable to sync on demand skips
     * quietly, and on-demand sync turned off skips with a warning. Messages produced by the sync
     * are discarded.
     */
    public void syncUserBeforeAction(String username) throws ServerAuthenticationFailure, IOException {
        final DkuUser userToSync;
        try (Transaction t = transactionService.beginRead()) {
            userToSync = usersService.getUserWithCaseSensitiveRule(username);
        }
        Validate.notNull(userToSync, "Could not find user '%s' to sync", username);
        final UserSupplier userSupplier = userSuppliers.get(userToSync.getUserSourceType());
        if (userSupplier == null) {
            logger.debug("Did not find a user supplier for source type '" + userToSync.getUserSourceType() + "', bypassing user sync");
            return;
        }
        if (!userSupplier.getUserSupplierSettings().isEnabled()) {
            throw new ServerAuthenticationFailure("User source type is '" + userToSync.getUserSourceType() + "' but supplier '" +
                    userToSync.getUserSourceType() + "' is disabled.");
        }
        if (!userSupplier.canSyncOnDemand()) {
            return;
        }
        if (!userSupplier.getUserSupplierSettings().isOnDemandUsersSyncEnabled()) {
            logger.warn("User source type is '" + userToSync.getUserSourceType() + "' but sync on demand is explicitly disabled.");
            return;
        }
        explicitOnDemandSyncSingleUserInternal(userToSync, userSupplier);
    }

    /**
     * Callers must already have checked the four asserted conditions; the asserts only fire when
     * assertions are enabled. The supplier receives an identity built from the stored login, plus
     * the email when isEmailSafe. Attributes are written through syncLocalUser before the
     * authorized-groups test, so a user who is then disabled or warned about still gets the fresh
     * values.
     */
    private InfoMessage.InfoMessages explicitOnDemandSyncSingleUserInternal(DkuUser userToSync, UserSupplier userSupplier) throws ServerAuthenticationFailure {
        assert userSupplier != null;
        assert userSupplier.getUserSupplierSettings().isEnabled();
        assert userSupplier.canSyncOnDemand();
        assert userSupplier.getUserSupplierSettings().isOnDemandUsersSyncEnabled();

        InfoMessage.InfoMessages infoMessages = new InfoMessage.InfoMessages();
        try {
            final UserIdentity identityToSync = new UserIdentity(null, userToSync.getLogin());
            if (isEmailSafe) {
                    identityToSync.email = userToSync.getEmail();
            }
            final UserAttributes userAttributes = userSupplier.getUserAttributes(identityToSync);
            logger.infoV("Supplier for user type '%s' retrieved some user attributes %s", userSupplier.getUserSupplierSettings().getUserSourceType(), userAttributes);
            final Set<String> authorizedGroups = userSupplier.getUserSupplierSettings().getAuthorizedGroups();
            // The audit event is emitted before the write, so it appears even if syncLocalUser
            // then throws.
            auditTrailService.generic("security-admin-user-on-demand-sync-from-source").with("login", userToSync.getLogin()).emit();
            syncLocalUser(userSupplier.getUserSupplierSettings(), userToSync.getLogin(), userAttributes, userSupplier.getDefaultProfile());
            if (!authorizedGroups.isEmpty() && Collections.disjoint(authorizedGroups, userAttributes.sourceGroupNames)) {
                logger.warnV("User %s is not authorized anymore by authorized groups (%s)", userToSync.getLogin(), JSON.log(authorizedGroups));
                // There is no default branch: an action value other than these two records nothing
                // and leaves the account as it is.
                switch (authSyncSettings.notInAuthorizedGroupsAction) {
                case DISABLE_USER:
                    infoMessages.withWarningV(SecurityCodes.ERR_SECURITY_SUPPLIER_SYNC_USER_NOT_AUTHORIZED_ANYMORE, "User '%s' not authorized anymore by authorized groups, disabling it", userToSync.getLogin());
                    // Disabling runs in its own write transaction, separate from the sync commit
                    // above.
                    disableDkuUser(userToSync.getLogin(), "not authorized anymore during on-demand resync");
                    auditTrailService.generic("security-admin-user-disable").with("login", userToSync.getLogin()).with("reason", "on-demand-sync-not-authorized-anymore").emit();
                    break;
                case WARN:
                    infoMessages.withWarningV(SecurityCodes.ERR_SECURITY_SUPPLIER_SYNC_USER_NOT_AUTHORIZED_ANYMORE, "User '%s' not authorized anymore by authorized groups, not syncing it", userToSync.getLogin());
                    break;
                }
            }
        } catch (UserNotFoundException e) {
            // A supplier that reports the login unknown triggers missingUserAction instead of a
            // sync; nothing is written from the source.
            logger.warnV(e, "User %s does not exist anymore in source", userToSync.getLogin());
            switch (authSyncSettings.missingUserAction) {
            case DISABLE_USER:
                infoMessages.withWarningV(SecurityCodes.ERR_SECURITY_SUPPLIER_SYNC_USER_NOT_FOUND, "User '%s' does not exist anymore in source (%s), disabling it", userToSync.getLogin(), userSupplier.getUserSupplierSettings().getUserSourceType());
                disableDkuUser(userToSync.getLogin(), "not found anymore in source during on-demand resync");
                auditTrailService.generic("security-admin-user-disable").with("login", userToSync.getLogin()).with("reason", "on-demand-sync-not-found-anymore").emit();
                break;
            case WARN:
                infoMessages.withWarningV(SecurityCodes.ERR_SECURITY_SUPPLIER_SYNC_USER_NOT_FOUND, "User '%s' does not exist anymore in source (%s), not syncing it", userToSync.getLogin(), userSupplier.getUserSupplierSettings().getUserSourceType());
                break;
            }
        }
        return infoMessages;
    }

    /**
     * Requires no-login mode. When the mode is off or the impersonated login has no account, it
     * throws the unchecked java.lang.SecurityException. No credentials are checked; the account is
     * looked up by login only.
     */
    public DkuUser authenticateWithNoLoginAuthMethod(boolean noLoginMode, String noLoginImpersonateUserName) throws ServerAuthenticationFailure {
        if (!noLoginMode) {
            throw new SecurityException("No-login mode is disabled");
        }

        final DkuUser user = getUserWithCaseSensitivenessRule(noLoginImpersonateUserName);

        if (user == null) {
            throw new SecurityException("Invalid impersonation user");
        }
        return user;
    }

    /**
     * Re-reads the account inside a write transaction so patchUser edits the stored state, and
     * commits only when something changed. An unchanged user closes the transaction with no commit
     * and no audit event. The patch audit records the diff that updateUser returns.
     */
    private DkuUser syncLocalUser(UserSupplierSettings userSupplierSettings, String userLogin, UserAttributes userAttributes, String defaultProfile) throws ServerAuthenticationFailure {
        try (RWTransaction t = transactionService.beginWriteAsDSS()) {
            final DkuUser syncedUser = getUserWithCaseSensitivenessRule(userLogin);
            try {
                if (patchUser(syncedUser, userSupplierSettings, userAttributes, defaultProfile)) {
                    final UserDiff userDiff = usersService.updateUser(syncedUser);
                    t.commit(String.format("Sync local user '%s'", userLogin));
                    // Emitted only after the commit, so a failed write produces no patch event.
                    auditTrailService.generic("security-admin-user-patch").with("login", syncedUser.getLogin()).withAll(userDiff.getDiff()).emit();
                }
                return syncedUser;
            } catch (LimitsStatusComputer.LicenseLimitException e) {
                logger.warnV(e, "Could not sync user '%s' with new profile %s due to quota limit: %s", userLogin, syncedUser.getUserProfile(), e.getMessage());
                throw new ServerAuthenticationFailure(String.format("Could not provision %s user '%s' due to quota limit", userLogin, syncedUser.getUserProfile()), e);
            } catch (IOException | CodedException e) {
                throw new ServerAuthenticationFailure("Could not sync local user", e);
            }
        }
    }

    /**
     * Disables by login in its own write transaction and maps license, coded and I/O failures to
     * ServerAuthenticationFailure. The reason only goes into the commit message.
     */
    private void disableDkuUser(String userLogin, String reason) throws ServerAuthenticationFailure {
        try {
            try (RWTransaction t = transactionService.beginWriteAsDSS()) {
                usersService.disableDkuUser(userLogin);
                t.commit(String.format("Disabled user '%s':  %s", userLogin, reason));
            }
        } catch (LimitsStatusComputer.LicenseLimitException | CodedException | IOException e) {
            throw new ServerAuthenticationFailure("Could not disable user", e);
        }
    }

    /**
     * Applies each enabled sync setting to the in-memory user and returns true if any field
     * changed; the caller persists the result. It also rewrites or extends
     * userAttributes.dkuGroupNames, and later readers of the same attributes see that change.
     */
    private boolean patchUser(DkuUser dkuUser, UserSupplierSettings userSupplierSettings, UserAttributes userAttributes, String defaultProfile) throws IOException {
        boolean modified = false;
        logger.infoV("Patching user '%s' with user attributes %s", dkuUser, userAttributes);
        /* Auth sync display name */
        if (!authSyncSettings.syncUserDisplayName) {
            logger.info("Syncing display name is not enabled");
        } else if (StringUtils.isNotEmpty(userAttributes.displayName) && (!userAttributes.displayName.equals(dkuUser.getDisplayName()))) {
            logger.infoV("Syncing user '%s' display name from '%s' to '%s'", dkuUser.getLogin(), dkuUser.getDisplayName(), userAttributes.displayName);
            dkuUser.setDisplayName(userAttributes.displayName);
            modified = true;
        } else {
            logger.infoV("No update required on user '%s' display name '%s'", dkuUser.getLogin(), dkuUser.getDisplayName());
        }
        /* Auth sync email */
        if (!authSyncSettings.syncUserEmail) {
            logger.info("Syncing email is not enabled");
        } else if (StringUtils.isNotEmpty(userAttributes.email) && (!userAttributes.email.equals(dkuUser.getEmail()))) {
            logger.infoV("Syncing user '%s' email from '%s' to '%s'", dkuUser.getLogin(), dkuUser.getEmail(), userAttributes.email);
            dkuUser.setEmail(userAttributes.email);
            modified = true;
        } else {
            logger.infoV("No update required on user '%s' email '%s'", dkuUser.getLogin(), dkuUser.getEmail());
        }
        /* Auth sync user groups */
        if (!authSyncSettings.syncUserGroups) {
            logger.info("Syncing user groups is not enabled");
            userAttributes.dkuGroupNames = new HashSet<>(dkuUser.getGroups()); // Any further use of user attr should be coherent
        } else {
            final List<? extends DkuGroup> allDkuGroups;
            try (Transaction t = transactionService.retrieveOrBeginRead()) {
                // Mapped groups are added to whatever dkuGroupNames already holds, so the result
                // is a union rather than a replacement.
                final Set<String> dkuGroups = toDkuGroups(userAttributes, dkuUser.getUserSourceType());
                userAttributes.dkuGroupNames.addAll(dkuGroups);
                allDkuGroups = usersService.listGroups();
            }
            // Only groups bound to the user's own source type are managed. Membership in groups of
            // any other source type is left untouched.
            final Set<String> groupsWithMapping = allDkuGroups.stream()
                .filter(g -> g.getUserSourceType() == dkuUser.getUserSourceType()).map(DkuGroup::getName).collect(Collectors.toSet());
            final Set<String> userGroupsWithMapping = dkuUser.getGroups().stream().filter(groupsWithMapping::contains).collect(Collectors.toSet());
            // For example, a user in {a, x} where only a is bound to this source, with the source
            // mapping to {b}: the managed set {a} differs from {b}, so a is removed and b added,
            // giving {x, b}.
            if (!userGroupsWithMapping.equals(userAttributes.dkuGroupNames)) {
                // Sync groups with mapping (we don't touch mapping to DSS local groups)
                userGroupsWithMapping.forEach(dkuUser::removeGroupMembership);
                if (logger.isInfoEnabled()) {
                    logger.infoV("Syncing user '%s' groups with mapping from [%s] to [%s]", dkuUser.getLogin(), String.join(",", userGroupsWithMapping), String.join(",", userAttributes.dkuGroupNames));
                }
                modified = true;
                userAttributes.dkuGroupNames.forEach(dkuUser::addGroupMembership);
            } else {
                if (logger.isInfoEnabled()) {
                    logger.infoV("No update required on user '%s' groups with mapping '%s'", dkuUser.getLogin(), String.join(",", userGroupsWithMapping));
                }
            }
        }
        /* Auth sync profile */
        if (!authSyncSettings.syncUserProfile) {
            logger.info("Syncing user profile is not enabled");
        } else {
            // A null profile leaves the stored one untouched.
            String profile = getGrantedProfile(userSupplierSettings, userAttributes, defaultProfile);
            if (profile != null && (!profile.equals(dkuUser.getUserProfile()))) {
                logger.infoV("Syncing user '%s' profile from '%s' to '%s'", dkuUser.getLogin(), dkuUser.getUserProfile(), profile);
                dkuUser.setUserProfile(profile);
                modified = true;
            } else {
                logger.infoV("No update required on user '%s' profile '%s'", dkuUser.getLogin(), dkuUser.getUserProfile());
            }
        }
        /* Auth secrets */
        if (!userAttributes.secrets.isEmpty()) {
            dkuUser.upsertSecrets(symetricCryptoService, userAttributes.secrets);
            modified = true;
        }
        return modified;
    }

    /**
     * Lists groups through usersService. Every caller in this class invokes it while holding a
     * transaction.
     */
    public Set<String> toDkuGroups(UserAttributes userAttributes, UserSourceType userSourceType) throws IOException {
        return toDkuGroups(usersService.listGroups(), userAttributes, userSourceType);
    }

    /**
     * Keeps a stored group when it belongs to the given source type and at least one of its
     * external names appears in the user's source groups. For example, group team with external
     * names {cn-a, cn-b} is kept for source groups {cn-b} and dropped for {cn-c}. retainAll acts
     * on the set that getExternalGroupNames returns.
     */
    private static Set<String> toDkuGroups(List<? extends DkuGroup> dkuGroups, UserAttributes userAttributes, UserSourceType userSourceType) {
        return dkuGroups.stream()
                .filter(g -> g.getUserSourceType() == userSourceType)
                .filter(g -> {
                    final Set<String> externalGroupNames = g.getExternalGroupNames();
                    externalGroupNames.retainAll(userAttributes.sourceGroupNames);
                    return !externalGroupNames.isEmpty();
                })
                .map(DkuGroup::getName)
                .collect(Collectors.toSet());
    }

    /**
     * Validates the login, merges mapped groups into dkuGroupNames, and creates the account, using
     * the login as display name when none was supplied. A license limit becomes
     * UnauthorizedException with reason license-limit-quota. An invalid login or a storage error
     * becomes ServerAuthenticationFailure carrying the original message.
     */
    private DkuUser createUser(String login, UserAttributes userAttributes, UserSourceType userSourceType, String grantedProfile) throws ServerAuthenticationFailure, UnauthorizedException {
        try {
            // Validate login
            if (!usersService.isValidLogin(login)) {
                // Thrown inside the try, so it is caught below and surfaces as
                // ServerAuthenticationFailure.
                throw new CodedException(SecurityCodes.ERR_SECURITY_CRUD_INVALID_SETTINGS, "Login is invalid or contains special characters");
            }
            userAttributes.dkuGroupNames.addAll(toDkuGroups(userAttributes, userSourceType));
            final DkuUser provisionedUser = usersService.createForeignUser(userSourceType, login,
                    StringUtils.isEmpty(userAttributes.displayName) ? login : userAttributes.displayName, userAttributes.email, userAttributes.dkuGroupNames, grantedProfile, userAttributes.secrets);
            logger.infoV("Authenticator for user type '%s' provisioned user %s", userSourceType, provisionedUser);
            return provisionedUser;
        } catch (LimitsStatusComputer.LicenseLimitException e) {
            logger.errorV("Could not provision user '%s' due to quota limit: %s", login, e.getMessage());
            throw new UnauthorizedException(String.format("Could not provision user '%s' due to quota limit", login), "license-limit-quota", e);
        } catch (IOException | CodedException e) {
            throw new ServerAuthenticationFailure(e.getMessage(), e);
        }
    }

    /**
     * Resolves the profile a user should get. It first looks for a licensed profile mapped from
     * one of the source groups, then the supplier's default if that is licensed, and otherwise
     * returns the license fallback. Mappings and license limits are read in one transaction.
     */
    private String getGrantedProfile(UserSupplierSettings userSupplierSettings, UserAttributes userAttributes, String defaultProfile) {
        final Set<String> profilesGranted;
        final LimitsStatusComputer.LicenseLimitsStatus ls;
        try (Transaction t = transactionService.retrieveOrBeginRead()) {
            final Map<String, String> profileMappings = userSupplierSettings.getProfileMappings().stream()
                    /* Validate mapping */
                    .filter(groupProfile -> {
                        if (StringUtils.isEmpty(groupProfile.group)) {
                            logger.warnV("One group to profile mapping for supplier '%s' has an empty group, rule is ignored", userSupplierSettings.getUserSourceType());
                            return false;
                        }
                        if (StringUtils.isEmpty(groupProfile.profile)) {
                            logger.warnV("One group to profile mapping for supplier '%s' has an empty profile, rule is ignored", userSupplierSettings.getUserSourceType());
                            return false;
                        }
                        return true;
                    })
                    .collect(Collectors.toMap(GroupProfile::getGroup, GroupProfile::getProfile, (existing, newest) -> {
                        logger.warnV("Duplicate group \u2192 profile mapping for %s user supplier", userSupplierSettings.getUserSourceType());
                        return newest; // Take the profile of the last rule
                    }));
            // Each source group contributes its mapped profile; unmapped groups add nothing, so no
            // matches yields an empty set.
            profilesGranted = userAttributes.sourceGroupNames.stream().map(profileMappings::get).filter(Objects::nonNull).collect(Collectors.toSet());
            ls = licenseEnforcementService.getLimitsStatus();
        }
        // compute the highest granted profile
        for (LimitsStatusComputer.LicensedProfile licensedProfile : ls.licensedProfiles.values()) {
            if (profilesGranted.contains(licensedProfile.profile)) {
                return licensedProfile.profile;
            }
        }
        // if no profile granted, use default profile of supplier if it exists
        if (StringUtils.isNotEmpty(defaultProfile)) {
            for (LimitsStatusComputer.LicensedProfile licensedProfile : ls.licensedProfiles.values()) {
                if (defaultProfile.equals(licensedProfile.profile)) {
                    return licensedProfile.profile;
                }
            }
        }
        // if no profile granted, use default profile of licence
        if (!profilesGranted.isEmpty()) {
            logger.warn("Did not find granted profile: " + JSON.log(profilesGranted));
        }
        return ls.fallbackProfile;
    }

    /**
     * Fails if the account's supplier is disabled, and runs the missing-user action when the
     * supplier no longer knows the login. Otherwise it optionally writes fresh attributes, then
     * enforces authorized groups against the source groups.
     */
    private void readAttributesAndSyncAtLoginTime(final UserIdentity userIdentity, final DkuUser dkuUser)
            throws ServerAuthenticationFailure, UserNotFoundException, UserNotInAuthorizedGroupsException {
        final UserSupplier userSupplier = userSuppliers.get(dkuUser.getUserSourceType());
        if (!userSupplier.getUserSupplierSettings().isEnabled()) {
            throw new ServerAuthenticationFailure("User source type is '" + dkuUser.getUserSourceType() + "' but supplier '" +
                    dkuUser.getUserSourceType() + "' is disabled.");
        }
        final UserAttributes userAttributes;
        try {
                userAttributes = userSupplier.getUserAttributes(userIdentity);
        } catch(UserNotFoundException e) {
            // The missing-user action runs before the exception is rethrown, so the account may
            // already be disabled when the caller sees the failure.
            applyMissingUserAction(dkuUser, userSupplier.getUserSupplierSettings().getUserSourceType());
            throw e;
        }
        logger.infoV("Supplier for user type '%s' retrieved some user attributes %s", userSupplier.getUserSupplierSettings().getUserSourceType(), userAttributes);
        /* Sync local user */
        if (userSupplier.getUserSupplierSettings().isUsersAutoSyncAtLoginTimeEnabled()) {
            final DkuUser syncedUser = syncLocalUser(userSupplier.getUserSupplierSettings(), dkuUser.getLogin(), userAttributes, userSupplier.getDefaultProfile());
            logger.infoV("Supplier for user type '%s' synced user %s", userSupplier.getUserSupplierSettings().getUserSourceType(), syncedUser);
        }
        /* Validate user groups */
        final Set<String> authorizedGroups = userSupplier.getUserSupplierSettings().getAuthorizedGroups();
        // The test uses the supplier's source groups, while the message lists the identity's
        // groups.
        if (!authorizedGroups.isEmpty() && Collections.disjoint(authorizedGroups, userAttributes.sourceGroupNames)) {
            applyNotInAuthorizedGroupsAction(dkuUser);
            throw new UserNotInAuthorizedGroupsException(String.format("none of the user groups (%s) is within authorized groups (%s)",
                    String.join(", ", userIdentity.groupNames), String.join(", ", authorizedGroups)));
        }
    }

    /**
     * Shared by the login and login-time resync paths. DISABLE_USER disables the account and emits
     * an audit event, WARN only logs, and any other value has no effect.
     */
    private void applyMissingUserAction(DkuUser dkuUser, UserSourceType userSourceType) throws ServerAuthenticationFailure {
        switch (authSyncSettings.missingUserAction) {
        case DISABLE_USER:
            logger.warnV("User '%s' does not exist anymore in source (%s), disabling it", dkuUser.getLogin(), userSourceType);
            disableDkuUser(dkuUser.getLogin(), "not found anymore in source during login time resync");
            auditTrailService.generic("security-admin-user-disable").with("login", dkuUser.getLogin()).with("reason", "login-time-sync-not-found-anymore").emit();
            break;
        case WARN:
            logger.warnV("User '%s' does not exist anymore in source (%s), not syncing it", dkuUser.getLogin(), userSourceType);
            break;
        }
    }

    /**
     * Same pattern as applyMissingUserAction, driven by notInAuthorizedGroupsAction, with its own
     * audit reason.
     */
    private void applyNotInAuthorizedGroupsAction(final DkuUser dkuUser) throws ServerAuthenticationFailure {
        switch (authSyncSettings.notInAuthorizedGroupsAction) {
        case DISABLE_USER:
            logger.warnV("User '%s' not authorized anymore by authorized groups, disabling it", dkuUser.getLogin());
            disableDkuUser(dkuUser.getLogin(), "not authorized anymore during login time resync");
            auditTrailService.generic("security-admin-user-disable").with("login", dkuUser.getLogin()).with("reason", "login-time-sync-not-authorized-anymore").emit();
            break;
        case WARN:
            logger.warnV("User '%s' not authorized anymore by authorized groups, not syncing it", dkuUser.getLogin());
            break;
        }
    }

    /**
     * For an unknown login, tries each enabled supplier that auto-provisions at login, in
     * ascending order. A LOCAL_NO_AUTH identity may be provisioned by any such supplier; any other
     * identity only by its own source type. The first supplier that returns attributes and passes
     * provisioning wins. Not-found, not-authorized and I/O or server failures move on to the next
     * supplier, while UnauthorizedException propagates.
     */
    private DkuUser readAttributesAndProvisionAtLoginTime(UserIdentity userIdentity) throws UserNotFoundException, UnauthorizedException {
        logger.infoV("User '%s' does not exist yet, finding a supplier that is able to provision the user", userIdentity.login);
        final List<UserSupplier> provisioningUserSuppliers = userSuppliers.values().stream()
                .filter(u -> u.getUserSupplierSettings().isEnabled())
                .filter(supplier -> userIdentity.sourceType == UserSourceType.LOCAL_NO_AUTH || supplier.getUserSupplierSettings().getUserSourceType() == userIdentity.sourceType)
                .filter(supplier -> supplier.getUserSupplierSettings().isUsersAutoProvisioningAtLoginTimeEnabled())
                .sorted(Comparator.comparingInt(supplier -> supplier.getUserSupplierSettings().getOrder())).collect(Collectors.toList());
        for (UserSupplier userSupplier : provisioningUserSuppliers) {
            UserSourceType userSourceType = userSupplier.getUserSupplierSettings().getUserSourceType();
            logger.infoV("Trying supplier for user type '%s' for user '%s'", userSourceType, userIdentity.login);
            try {
                final UserAttributes userAttributes = userSupplier.getUserAttributes(userIdentity);
                // The identity's login replaces whatever the supplier returned, so the account is
                // created under the login used to sign in.
                userAttributes.login = userIdentity.login;

                try (RWTransaction t = transactionService.beginWriteAsDSS()) {
                    final DkuUser dkuUser = provisionUserAttributes(userAttributes, userSupplier);
                    t.commit(String.format("Imported a '%s' new user: %s", userSourceType, dkuUser.getLogin()));
                    // The welcome email goes out only after the commit succeeded.
                    usersService.sendWelcomeEmail(dkuUser);
                    logger.infoV("User '%s' was successfully provisioned from supplier for user type '%s'", userIdentity.login, userSourceType);
                    return dkuUser;
                }
            } catch (UserNotInAuthorizedGroupsException e) {
                logger.infoV("Supplier for user type '%s' knows user %s but it is not in any of authorized groups. Reason: %s", userSupplier.getUserSupplierSettings().getUserSourceType(), userIdentity.login, e.getMessage());
            } catch (UserNotFoundException e) {
                logger.infoV("Supplier for user type '%s' could not find user %s. Reason: %s", userSupplier.getUserSupplierSettings().getUserSourceType(), userIdentity.login, e.getMessage());
            } catch (IOException | ServerAuthenticationFailure e) {
                logger.warnV(e, "Supplier for user type '%s' could not provision user %s", userSourceType, userIdentity.login);
            }
        }
        logger.infoV("No supplier was able to provision user '%s'. Tried %s suppliers.", userIdentity.login, provisioningUserSuppliers.size());
        // Also thrown when no supplier qualified at all, in which case the log reports zero
        // suppliers tried.
        throw new UserNotFoundException("Unknown user '" + userIdentity.login + "' to all suppliers");
    }

    /**
     * Rejects users outside the supplier's authorized groups before any profile or account work.
     * It opens no transaction; every caller here runs it inside a write transaction.
     */
    private DkuUser provisionUserAttributes(UserAttributes userAttributes, UserSupplier userSupplier) throws ServerAuthenticationFailure, UnauthorizedException {
        logger.infoV("Supplier for user type '%s' retrieved some user attributes %s", userSupplier.getUserSupplierSettings().getUserSourceType(), userAttributes);
        final Set<String> authorizedGroups = userSupplier.getUserSupplierSettings().getAuthorizedGroups();
        if (!authorizedGroups.isEmpty() && Collections.disjoint(authorizedGroups, userAttributes.sourceGroupNames)) {
            throw new UserNotInAuthorizedGroupsException(String.format("none of the user groups (%s) is within authorized groups (%s)",
                    String.join(", ", userAttributes.sourceGroupNames), String.join(", ", authorizedGroups)));
        }
        /* Provision */
        final String grantedProfile = getGrantedProfile(userSupplier.getUserSupplierSettings(), userAttributes, userSupplier.getDefaultProfile());
        return createUser(userAttributes.login, userAttributes, userSupplier.getUserSupplierSettings().getUserSourceType(), grantedProfile);
    }

    /**
     * Called both outside transactions and inside the write transaction of syncLocalUser. Callers
     * treat a null result as no account, and an IOException becomes ServerAuthenticationFailure.
     */
    public DkuUser getUserWithCaseSensitivenessRule(String inputLogin) throws ServerAuthenticationFailure {
        try (Transaction t = transactionService.retrieveOrBeginRead()) {
            return usersService.getUserWithCaseSensitiveRule(inputLogin);
        } catch (IOException e) {
            throw new ServerAuthenticationFailure("Could not fetch user", e);
        }
    }

    /**
     * Thrown when an authenticated or synced account turns out to be disabled; the message names
     * the login.
     */
    public static class UserDisabledException extends DKUSecurityException {
        private static final long serialVersionUID = 1L;

        public UserDisabledException(String message) {
            super(message);
        }
    }

    /**
     * Returns only the generic message of the mapped exception.
     */
    public static String getDesensitizedMessageForUserAuthenticationException(Exception e) {
        return getDesensitizedExceptionForUserAuthenticationException(e).getMessage();
    }

    /**
     * Replaces a detailed exception with a generic one of the same broad kind, dropping the login
     * and cause from the message. Checks run in order and the first match wins; anything
     * unrecognised becomes a plain Login failure.
     */
    public static Exception getDesensitizedExceptionForUserAuthenticationException(Exception e) {
        if (e instanceof UserNotFoundException) {
            return new UserNotFoundException("User not found");
        } else if (e instanceof UserDisabledException) {
            return new UserDisabledException("User is disabled");
        } else if (e instanceof UnauthorizedException) {
            return new UnauthorizedException("User is not allowed to login", "unauthorized");
        } else {
            return new ServerAuthenticationFailure("Login failure");
        }
    }

    /**
     * Lists users from the supplier and labels each against stored accounts. NOT_PROVISIONED means
     * no account has the remapped login, and SOURCE_CONFLICT means the account belongs to another
     * source. Otherwise the status is SYNCED or UNSYNCED according to isSynced. Each entry also
     * carries the profile it would receive, and the supplier must support listing.
     */
    public FetchedUsersResponse fetchUsers(UserSourceType userSourceType, UserQueryFilter filter) throws ServerAuthenticationFailure {
        final UserSupplier userSupplier = userSuppliers.get(userSourceType);
        if (!userSupplier.canFetchUsers()) {
            throw new ServerAuthenticationFailure("Trying to fetch users from incompatible supplier");
        }
        final Map<String, DkuUser> dkuUsers;
        final List<? extends DkuGroup> dkuGroups;
        try (Transaction t = transactionService.beginRead()) {
            // Keyed by exact login, and Collectors.toMap throws if two accounts share a login.
            dkuUsers = usersService.listUsers().stream().collect(Collectors.toMap(DkuUser::getLogin, u -> u));
            dkuGroups = usersService.listGroups();
        } catch (IOException e) {
            throw new ServerAuthenticationFailure("Could not fetch existing users;");
        }
        final Set<ExternalUser> externalUsers = userSupplier.fetchUsers(filter).stream().map(userAttributes -> {
            // Remapping runs first, so the lookup below and the returned entry both use the login
            // the account would get.
            userAttributes.login = remapProvidedLogin(userAttributes.login, userSupplier.getUserSupplierSettings().getUserRemappingRules());
            // Transform the source group names into DSS group names
            userAttributes.dkuGroupNames = toDkuGroups(dkuGroups, userAttributes, userSourceType);
            // Compute what the profile of the external user will be
            final String profile = getGrantedProfile(userSupplier.getUserSupplierSettings(), userAttributes, userSupplier.getDefaultProfile());
            // Compute the status of the external user
            final ExternalUser.Status status;
            if (!dkuUsers.containsKey(userAttributes.login)) {
                status = ExternalUser.Status.NOT_PROVISIONED;
            } else {
                final DkuUser dkuUser = dkuUsers.get(userAttributes.login);
                if (dkuUser.getUserSourceType() == userSourceType) {
                    status = isSynced(userSupplier, userAttributes, dkuUser) ? ExternalUser.Status.SYNCED : ExternalUser.Status.UNSYNCED;
                } else {
                    status = ExternalUser.Status.SOURCE_CONFLICT;
                }
            }
            return new ExternalUser(userAttributes, status, profile);
        }).collect(Collectors.toSet());
        return new FetchedUsersResponse(externalUsers, filter.getUnusedFilters());
    }

    private String remapProvidedLogin(String inputLogin, List<UserRemappingRule> userRemappingRules) {
        if (StringUtils.isEmpty(inputLogin)) {
            return inputLogin;
        }
        for (UserRemappingRule rule : userRemappingRules) {
            final Pattern p = Pattern.compile(rule.ruleFrom.trim());
            final Matcher m = p.matcher(inputLogin);
            if (m.matches()) {
                return m.replaceFirst(rule.ruleTo.trim());
            }
        }
        return inputLogin;
    }

    /**
     * Compares only the attributes whose sync is enabled. Values are compared exactly, so a null
     * source email against a stored one counts as unsynced, unlike patchUser, which ignores empty
     * values. Groups compare the account's whole membership, including groups of other source
     * types, with the computed names, counting duplicates.
     */
    private boolean isSynced(UserSupplier userSupplier, UserAttributes u, DkuUser existingUser) {
        boolean isSynced = !authSyncSettings.syncUserEmail || Objects.equals(existingUser.getEmail(), u.email);
        isSynced &= !authSyncSettings.syncUserDisplayName || Objects.equals(existingUser.getDisplayName(), u.displayName);
        if (authSyncSettings.syncUserGroups) {
            isSynced &= CollectionUtils.isEqualCollection(existingUser.getGroups(), u.dkuGroupNames);
        }
        if (authSyncSettings.syncUserProfile) {
            final String profile = getGrantedProfile(userSupplier.getUserSupplierSettings(), u, userSupplier.getDefaultProfile());
            isSynced &= profile.equals(existingUser.getUserProfile());
        }
        return isSynced;
    }

    /**
     * Applies the per-user eligibility test of explicitOnDemandSync at the level of source types.
     */
    public Set<String> getOnDemandSyncableSourceTypes() {
        return userSuppliers.values().stream().filter(userSupplier -> userSupplier.getUserSupplierSettings().isEnabled()).filter(UserSupplier::canSyncOnDemand)
                .filter(userSupplier -> userSupplier.getUserSupplierSettings().isOnDemandUsersSyncEnabled())
                .map(userSupplier -> userSupplier.getUserSupplierSettings().getUserSourceType().name()).collect(Collectors.toSet());
    }

    /**
     * Requires group listing support; names come back in natural string order.
     */
    public List<String> fetchGroups(UserSourceType userSourceType) throws ServerAuthenticationFailure {
        final UserSupplier userSupplier = userSuppliers.get(userSourceType);
        if (!userSupplier.canFetchGroups()) {
            throw new ServerAuthenticationFailure("Trying to fetch groups from incompatible supplier");
        }
        return userSupplier.fetchGroups().stream().sorted().collect(Collectors.toList());
    }

    /**
     * Provisions the chosen users in one write transaction and commits once, even when some fail;
     * each failure becomes a warning and the rest continue. When on-demand provisioning is
     * disabled, it returns an error message without touching anything. The summary counts
     * successes against the requested total, for example Imported 8/10.
     */
    public InfoMessage.InfoMessages provisionUsers(UserSourceType userSourceType, Set<UserAttributes> users) throws InterruptedException {
        final InfoMessage.InfoMessages infoMessages = new InfoMessage.InfoMessages();
        final UserSupplier userSupplier = userSuppliers.get(userSourceType);
        if (!userSupplier.getUserSupplierSettings().isOnDemandUsersProvisioningEnabled()) {
            infoMessages.withError(SecurityCodes.ERR_SECURITY_SUPPLIER_PROVISIONING_FAILED, "On-demand provisioning is not enabled for this user supplier in the settings of your instance");
            return infoMessages;
        }
        try (RWTransaction t = transactionService.beginWriteAsDSS()) {
            int count = 0;
            // Audit events are only collected here and emitted after the commit, so an aborted
            // batch records none.
            final List<AuditTrailService.EmittableAuditObj> auditLogs = new ArrayList<>();
            FutureProgress.pushState("Provisioning users", users.size(), FutureProgressState.StateUnit.RECORDS);
            final List<DkuUser> provisionedUsers = new ArrayList<>();
            for (UserAttributes user : users) {
                try {
                    final DkuUser dkuUser = provisionUserAttributes(user, userSupplier);
                    auditLogs.add(auditTrailService.generic("security-admin-user-on-demand-provisioning-from-source").with("login", user.login));
                    count++;
                    provisionedUsers.add(dkuUser);
                } catch (UnauthorizedException e) {
                    logger.errorV(e, "Supplier for user type '%s' could not authorize user %s. Reason: %s", userSupplier.getUserSupplierSettings().getUserSourceType(), user.login,
                            e.getMessage());
                    infoMessages.withWarningV(SecurityCodes.ERR_SECURITY_SUPPLIER_PROVISIONING_FAILED, "Supplier for user type '%s' could not authorize user %s. Reason: %s",
                                              userSupplier.getUserSupplierSettings().getUserSourceType(), user.login,
                                              e.getMessage());
                } catch (Exception e) { // Not only IOException, Server... and authorized...
                    logger.errorV(e, "Supplier for user type '%s' could not provision user %s. Reason: %s", userSupplier.getUserSupplierSettings().getUserSourceType(), user.login,
                            e.getMessage());
                    infoMessages.withWarningV(SecurityCodes.ERR_SECURITY_SUPPLIER_PROVISIONING_FAILED, "Supplier for user type '%s' could not provision user %s. Reason: %s",
                            userSupplier.getUserSupplierSettings().getUserSourceType(),
                            user,
                            e.getMessage());
                }
                FutureProgress.incrementState(1);
            }
            // Commits whatever succeeded; count may be zero, in which case the commit still runs.
            t.commit(String.format("Imported %d/%d new users of source type '%s'", count, users.size(), userSourceType));
            auditLogs.forEach(AuditTrailService.EmittableAuditObj::emit);
            infoMessages.withInfoV(SecurityCodes.INFO_SECURITY_SUPPLIER_PROVISIONING_SUMMARY, "Imported %d/%d new users of source type '%s'", count, users.size(), userSourceType);
            // Welcome emails follow the commit, so if the commit throws, no email is sent.
            sendWelcomeEmailsToUsers(provisionedUsers);
        } catch (IOException e) {
            logger.errorV(e, "Could not provision users. Reason: %s", e.getMessage());
            infoMessages.withFatal(SecurityCodes.ERR_SECURITY_SUPPLIER_PROVISIONING_FAILED, String.format("Could not provision users of type '%s'. Reason: %s",
                                                                                            userSupplier.getUserSupplierSettings().getUserSourceType(), e.getMessage()));
        } catch (InterruptedException e) {
            logger.warn("Users were not provisioned. Reason: Operation was aborted by user");
            throw e;
        }
        return infoMessages;
    }

    /**
     * Sends one welcome email per provisioned user, in list order.
     */
    private void sendWelcomeEmailsToUsers(List<DkuUser> provisionedUsers) {
        provisionedUsers.forEach(u -> usersService.sendWelcomeEmail(u));
    }
}
