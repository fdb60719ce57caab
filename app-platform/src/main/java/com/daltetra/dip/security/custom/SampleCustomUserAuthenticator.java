package com.daltetra.dip.security.custom;

import com.daltetra.dip.security.auth.ServerAuthenticationFailure;
import com.daltetra.dip.security.auth.UserAuthenticationException;
import com.daltetra.dip.security.auth.UserIdentity;
import com.daltetra.dip.security.auth.UserNotFoundException;
import com.daltetra.dip.security.auth.UserSourceType;

/**
 * Example on how to create a CustomUserAuthenticator.
 * Modify 'return user;' for custom finding and authentication logic.
 * The class is used through a Spring bean of this class if one exists, otherwise it is instantiated from its class name.
 */
public class SampleCustomUserAuthenticator implements CustomUserAuthenticator {

    @Override
    public UserIdentity authenticate(String login, String password) throws ServerAuthenticationFailure, UserAuthenticationException, UserNotFoundException {
        // Every login gets an identity of source type CUSTOM. The password is never read, so as
        // written no credentials are rejected and no exception is thrown. The email and display
        // name below are placeholder text.
        UserIdentity user = new UserIdentity(UserSourceType.CUSTOM, login);
        
        // You can specify values either from an external system or from your own logic.
        user.email = "Get the email from your external user";
        user.displayName = "Get the display from your external user";
        return user;
    }

}
