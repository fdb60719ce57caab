/*
 * Per-login record of the last successful login, failed login and session activity, kept as
 * millisecond timestamps that stay 0 until recorded.
 */
package com.daltetra.dip.dao;

import com.daltetra.j2ts.annotations.UIModel;

@UIModel
public class UserLastActivity {
    public String login;
    public long lastSuccessfulLogin; // timestamp
    public long lastFailedLogin; // timestamp
    public long lastSessionActivity; // timestamp

    public UserLastActivity() {
    }

    public UserLastActivity(String login) {
        this.login = login;
    }
}
