/*
 * Holds one session's data: owner login, access and identity tokens, xsrfTokenSalt, ip, and the
 * grant and last-refresh times. copy() makes a field-by-field duplicate, used to snapshot sessions
 * before they are written to disk.
 */
package com.daltetra.dip.dao;

public class UserSession {
    public String user;
    public String accessToken;
    public String identityToken = "";
    public String xsrfTokenSalt;
    public String ip;
    public long granted;
    public long refreshed;

    public UserSession copy() {
        UserSession us = new UserSession();
        us.user = this.user;
        us.accessToken = this.accessToken;
        us.identityToken = this.identityToken;
        us.xsrfTokenSalt = this.xsrfTokenSalt;
        us.ip = this.ip;
        us.granted = this.granted;
        us.refreshed = this.refreshed;
        return us;
    }
}
