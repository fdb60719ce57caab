package com.daltetra.dip.security.custom;

import com.daltetra.dip.security.auth.ServerAuthenticationFailure;
import com.daltetra.dip.security.auth.UserAuthenticationException;
import com.daltetra.dip.security.auth.UserIdentity;
import com.daltetra.dip.security.auth.UserNotFoundException;

/**
 * Implementations are named by class in the custom auth settings and reached through
 * CustomUserAuthenticatorDelegator. That delegator needs either a Spring bean of the class or an
 * accessible no-argument constructor.
 */
public interface CustomUserAuthenticator {
    /**
     * Authenticate a user for use within the application.
     * @throws ServerAuthenticationFailure in case of technical errors contacting the authentication server.
     * @throws UserAuthenticationException in case the credentials given are incorrect or not authorized.
     * @throws UserNotFoundException in case the given login was not found on the server.
     */
    UserIdentity authenticate(String login, String password) throws ServerAuthenticationFailure, UserAuthenticationException, UserNotFoundException;
}
