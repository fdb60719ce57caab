/*
 * Authentication service whose sync settings come from config/login-settings.json. The constructor
 * loads them once, and each overridden entry point loads them again into the inherited
 * authSyncSettings field before passing the call, unchanged, to the superclass.
 */
package com.daltetra.dip.security.auth;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.dao.DkuUser;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.server.services.DkuUsersService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.DkuLicenseEnforcementService;

import java.io.IOException;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The authentication service of the program, over every authenticator and supplier bean. Its
 * sync settings are the "authSyncSettings" member of config/login-settings.json, read again at
 * each entry point that uses them.
 */
@Service
public class FileUserAuthenticationService extends UserAuthenticationService {
    @Autowired
    public FileUserAuthenticationService(AuditTrailService auditTrailService, DkuUsersService usersService, TransactionService transactionService,
                                         List<UserCredentialsAuthenticator> userCredentialsAuthenticators, List<UserSupplier> userSuppliers,
                                         DkuLicenseEnforcementService licenseEnforcementService, PasswordEncryptionService passwordEncryptionService) {
        // The superclass constructor must run first, so the settings are read right after it; the
        // injected authenticator and supplier lists go to the superclass as given.
        super(auditTrailService, usersService, transactionService, userCredentialsAuthenticators, userSuppliers, licenseEnforcementService, passwordEncryptionService);
        readSettings();
    }

    private void readSettings() {
        // LoginSettings.read parses the whole file on each call. A missing file gives default
        // settings, and an IOException while reading becomes an UncheckedIOException that
        // propagates out of the calling entry point.
        authSyncSettings = LoginSettings.read().authSyncSettings;
    }

    @Override
    public DkuUser authenticateWithPassword(String inputLogin, String password) throws ServerAuthenticationFailure, UnauthorizedException, UserDisabledException, UserAuthenticationException {
        // Re-read before delegating, so a login sees the file as it is now; the same step opens
        // each override below.
        readSettings();
        return super.authenticateWithPassword(inputLogin, password);
    }

    @Override
    public DkuUser syncOrProvisionFromTrustedSourceAtLoginTime(UserIdentity userIdentity, DkuUser dkuUser) throws UserNotFoundException, ServerAuthenticationFailure, UserDisabledException, UnauthorizedException {
        readSettings();
        return super.syncOrProvisionFromTrustedSourceAtLoginTime(userIdentity, dkuUser);
    }

    @Override
    public InfoMessage.InfoMessages explicitOnDemandSync(List<String> logins) throws IOException, ServerAuthenticationFailure {
        readSettings();
        return super.explicitOnDemandSync(logins);
    }

    @Override
    public void syncUserBeforeAction(String username) throws ServerAuthenticationFailure, IOException {
        readSettings();
        super.syncUserBeforeAction(username);
    }

    @Override
    public FetchedUsersResponse fetchUsers(UserSourceType userSourceType, UserQueryFilter filter) throws ServerAuthenticationFailure {
        // As in the other overrides, an unreadable settings file makes this throw before the
        // superclass is called.
        readSettings();
        return super.fetchUsers(userSourceType, filter);
    }
}
