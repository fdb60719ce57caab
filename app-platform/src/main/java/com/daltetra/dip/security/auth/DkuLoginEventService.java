/*
 * Callbacks for login events: a failed login with its message, the three kinds of successful login
 * named by the methods, and logout with its AuthCtx.
 */
package com.daltetra.dip.security.auth;

import com.daltetra.dip.dao.DkuUser;
import com.daltetra.dip.security.AuthCtx;

import jakarta.servlet.http.HttpServletRequest;

public interface DkuLoginEventService {
    void onLoginError(String message);

    void onPasswordBasedLoginSuccess(HttpServletRequest request, DkuUser user) throws Exception;

    void onSSOLoginSuccess(DkuUser user);

    void onNoLoginLoginSuccess(DkuUser user);

    void onLogout(AuthCtx authCtx);
}
