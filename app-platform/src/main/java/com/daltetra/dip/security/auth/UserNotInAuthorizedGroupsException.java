/*
 * An unauthorized error whose code is always "user-not-in-authorized-groups", with or without a
 * wrapped cause.
 */
package com.daltetra.dip.security.auth;

import com.daltetra.dip.exceptions.UnauthorizedException;

public class UserNotInAuthorizedGroupsException extends UnauthorizedException {
    public UserNotInAuthorizedGroupsException(String msg) {
        super(msg, "user-not-in-authorized-groups");
    }
    public UserNotInAuthorizedGroupsException(String msg, Throwable cause) {
        super(msg, "user-not-in-authorized-groups", cause);
    }
}
