/*
 * Checks logins against locally stored passwords, as the authenticator for the LOCAL user source.
 * Its fixed settings keep it always enabled, with authentication on and no authorized-group
 * restriction. authenticate runs the password check inside a transaction and returns a LOCAL
 * identity only when the check passes.
 */
package com.daltetra.dip.security.auth;

import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.server.services.DkuUsersService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;

import java.io.IOException;
import java.util.Collections;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class LocalUserCredentialsAuthenticator implements UserCredentialsAuthenticator {
    /**
     * Fixed settings: order comes from LOCAL's default, and nothing here reads stored
     * configuration.
     */
    private final UserCredentialsAuthenticatorSettings userCredentialsAuthenticatorSettings = new UserCredentialsAuthenticatorSettings() {
        @Override
        public boolean isEnabled() {
            // We always want the local authenticator to be enabled
            return true;
        }

        @Override
        public Integer getOrder() {
            return getUserSourceType().getDefaultOrder();
        }

        @Override
        public boolean isAuthenticationEnabled() {
            return true;
        }

        @Override
        public UserSourceType getUserSourceType() {
            return UserSourceType.LOCAL;
        }

        @Override
        public Set<String> getAuthorizedGroups() {
            return Collections.emptySet();
        }
    };

    protected TransactionService transactionService;
    protected DkuUsersService usersService;

    @Autowired
    public LocalUserCredentialsAuthenticator(TransactionService transactionService, DkuUsersService usersService) {
        this.transactionService = transactionService;
        this.usersService = usersService;
    }

    @Override
    public UserCredentialsAuthenticatorSettings getAuthenticatorSettings() {
        return this.userCredentialsAuthenticatorSettings;
    }

    @Override
    public UserIdentity authenticate(String login, String password) throws ServerAuthenticationFailure, UserAuthenticationException {
        // The transaction from retrieveOrBeginRead is closed by try-with-resources on every exit
        // path, including the invalid-password throw.
        try (Transaction t = transactionService.retrieveOrBeginRead()) {
            if (!usersService.checkPassword(login, password)) {
                throw new UserAuthenticationException("Invalid password");
            }
        } catch (IOException | CodedException e) {
            throw new ServerAuthenticationFailure("Could not verify user local credentials", e);
        }
        // Reached only after checkPassword returned true; the identity carries the login exactly
        // as given.
        return new UserIdentity(UserSourceType.LOCAL, login);
    }
}
