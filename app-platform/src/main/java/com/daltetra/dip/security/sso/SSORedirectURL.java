package com.daltetra.dip.security.sso;

/**
 * Class carrying back the redirect target and an optional state
 *
 */
public class SSORedirectURL {
    public String url;
    public String state;

    public SSORedirectURL(String url) {
        this.url = url;
    }

    public SSORedirectURL(String url, String state) {
        this.url = url;
        this.state = state;
    }
}
