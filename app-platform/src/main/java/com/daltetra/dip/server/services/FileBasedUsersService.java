/*
 * Keeps every user and group in one JSON document that is read whole, deep-copied, changed and
 * written back whole on each mutation. Each mutation follows the same steps: read(), find the
 * user, build the changed copy, then write(). write() stores the new document and, when a seat may
 * have been taken, asks the licence service to count seats. Because LicenseEnforcementService
 * lists users through this service, the new content has to be stored before that count. Logins are
 * always matched exactly, since areLoginsCaseSensitive returns true.
 */
package com.daltetra.dip.server.services;

import com.daltetra.dip.dao.DkuGroup;
import com.daltetra.dip.dao.DkuUser;
import com.daltetra.dip.dao.StoredDkuGroup;
import com.daltetra.dip.dao.StoredDkuUser;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.SecurityCodes;
import com.daltetra.dip.security.auth.UserDiff;
import com.daltetra.dip.security.auth.UserSourceType;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.services.licensing.DkuLicenseEnforcementService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer.LicenseLimitException;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.PasswordUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Users and groups kept in users.json at the root of the transactional store. Reads reuse the
 * thread's transaction or open one; writes go to the write transaction the caller attached and
 * are committed (or dropped) by the caller.
 */
@Service
public class FileBasedUsersService implements DkuUsersService {
    /**
     * One file, relative to the store root, holds both lists.
     */
    private static final RelFile USERS_FILE = new RelFile("users.json");
    /**
     * matches() needs the whole login to fit, so "a b" and the empty string are both rejected.
     */
    private static final Pattern VALID_LOGIN = Pattern.compile("[A-Za-z0-9._@+-]+");

    /**
     * The lists start empty, so a default instance has no users and no groups instead of null
     * lists.
     */
    public static class UsersFile {
        public List<StoredDkuUser> users = new ArrayList<>();
        public List<StoredDkuGroup> groups = new ArrayList<>();
    }

    @Autowired private TransactionService transactionService;
    @Autowired private DkuLicenseEnforcementService licenseEnforcementService;
    @Autowired private PasswordEncryptionService passwordEncryptionService;

    private UsersFile read() throws IOException {
        try (Transaction t = transactionService.retrieveOrBeginRead()) {
            return t.readObjectDefault(USERS_FILE, UsersFile.class);
        }
    }

    private StoredDkuUser find(UsersFile file, String login) {
        for (StoredDkuUser u : file.users) {
            // The rule is chosen on each comparison: with case-sensitive logins "Alice" and
            // "alice" are different users. Returns the first match, or null when none matches,
            // including for a null login.
            if (areLoginsCaseSensitive() ? u.login.equals(login) : u.login.equalsIgnoreCase(login)) {
                return u;
            }
        }
        return null;
    }

    /**
     * Writes the file, then checks the seat of the user whose seat changed. A refusal restores the
     * previous content, so the caller's transaction does not keep the refused change.
     */
    private void write(UsersFile before, UsersFile after, String seatChangedLogin) throws IOException, LicenseLimitException {
        // The quota check counts users by reading them back through this service, so the new
        // content has to be in the transaction before the check runs.
        TransactionContext.retrieveWrite().writeObject(USERS_FILE, after);
        if (seatChangedLogin == null) {
            return;
        }
        try {
            licenseEnforcementService.checkUsersOverQuota(seatChangedLogin);
        } catch (LicenseLimitException e) {
            // The refused content is already in the caller's transaction, so before is written
            // back over it.
            TransactionContext.retrieveWrite().writeObject(USERS_FILE, before);
            throw e;
        }
    }

    @Override
    public DkuUser getUserWithCaseSensitiveRule(String login) throws IOException {
        return find(read(), login);
    }

    /**
     * The caller passes the granted profile and the source's secrets as the last two arguments.
     */
    @Override
    public DkuUser createForeignUser(UserSourceType sourceType, String login, String displayName, String email, Set<String> groups,
            String userProfile, Map<String, String> secrets) throws CodedException, IOException, LicenseLimitException {
        // The duplicate check uses the same case rule as every lookup.
        UsersFile before = read();
        if (find(before, login) != null) {
            throw new CodedException(SecurityCodes.ERR_SECURITY_CRUD_INVALID_SETTINGS, "User '" + login + "' already exists");
        }
        StoredDkuUser user = new StoredDkuUser();
        user.login = login;
        user.userSourceType = sourceType;
        user.displayName = displayName;
        user.email = email;
        user.userProfile = userProfile;
        // A null groups set throws NullPointerException here.
        user.groups.addAll(groups);
        // Secrets are optional; when given they are stored through upsertSecrets with the
        // encryption service.
        if (secrets != null) {
            user.upsertSecrets(passwordEncryptionService, secrets);
        }
        // The deep copy leaves before untouched for the restore in write.
        UsersFile after = JSON.deepCopy(before);
        after.users.add(user);
        // The new login is always passed, so every creation is checked against the licence.
        write(before, after, login);
        logger.infoV("Created %s user '%s' with profile %s", sourceType, login, userProfile);
        return user;
    }

    @Override
    public List<? extends DkuGroup> listGroups() throws IOException {
        return read().groups;
    }

    @Override
    public List<? extends DkuUser> listUsers() throws IOException {
        return read().users;
    }

    /**
     * The seat is checked only when the update makes the user take one it did not hold: a new
     * profile, or re-enabled. Disabled users hold no seat.
     */
    @Override
    public UserDiff updateUser(DkuUser user) throws IOException, CodedException, LicenseLimitException {
        UsersFile before = read();
        StoredDkuUser old = find(before, user.getLogin());
        if (old == null) {
            throw new NotFoundException("User does not exist: " + user.getLogin());
        }
        UsersFile after = JSON.deepCopy(before);
        // The copy keeps before's order, so old's index in before is also its index in after. A
        // user that is not a StoredDkuUser makes the cast throw.
        after.users.set(before.users.indexOf(old), (StoredDkuUser) user);
        // Example: an enabled user moving from profile A to B takes a seat; re-enabling a disabled
        // user takes one; an enabled user keeping the same profile, or any user being disabled,
        // takes none.
        boolean takesNewSeat = user.isEnabled() && (!old.enabled || !Objects.equals(old.userProfile, user.getUserProfile()));
        write(before, after, takesNewSeat ? user.getLogin() : null);
        // The diff compares the JSON trees of the stored and the new user, and is computed only
        // after write has accepted the change.
        return UserDiff.calculateDiff(JSON.gson().toJsonTree(old).getAsJsonObject(), JSON.gson().toJsonTree(user).getAsJsonObject());
    }

    @Override
    public void disableDkuUser(String login) throws IOException, CodedException, LicenseLimitException {
        // The user read here is changed in place and stored by updateUser. Since it is now
        // disabled, no seat check runs.
        DkuUser user = getUserWithCaseSensitiveRule(login);
        if (user == null) {
            throw new NotFoundException("User does not exist: " + login);
        }
        user.setEnabled(false);
        updateUser(user);
    }

    @Override
    public boolean checkPassword(String login, String password) throws IOException, CodedException {
        StoredDkuUser user = find(read(), login);
        // An unknown login gives false without calling verifyPassword.
        return user != null && PasswordUtils.verifyPassword(password, user.password);
    }

    @Override
    public boolean areLoginsCaseSensitive() {
        return true;
    }

    @Override
    public boolean isValidLogin(String login) {
        return login != null && VALID_LOGIN.matcher(login).matches();
    }

    /**
     * No mail channel or template for welcome emails is configured in this program, so none is
     * sent.
     */
    @Override
    public void sendWelcomeEmail(DkuUser user) {
        logger.infoV("No welcome email channel configured, not sending a welcome email to '%s'", user.getLogin());
    }

    @Override
    public void sendWelcomeEmailWhenProfileChange(DkuUser user) {
        logger.infoV("No welcome email channel configured, not sending a profile change email to '%s'", user.getLogin());
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.users");
}
