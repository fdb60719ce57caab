/*
 * Checks a user name and password against one source and returns the resulting UserIdentity, or
 * reports failure through one of the declared exceptions.
 */
package com.daltetra.dip.security.auth;

import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;

public interface UserCredentialsAuthenticator {

    public UserCredentialsAuthenticatorSettings getAuthenticatorSettings();

    public UserIdentity authenticate(String userName, String password) throws ServerAuthenticationFailure, UserAuthenticationException, LimitsStatusComputer.LicenseLimitException, UserNotFoundException;

}
