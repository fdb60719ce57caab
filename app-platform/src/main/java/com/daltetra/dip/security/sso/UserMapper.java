/*
 * Turns the login reported by SSO into a local login. SPNEGO logins can first lose their Kerberos
 * realm; then the first remapping rule whose regex matches the whole login rewrites it.
 */
package com.daltetra.dip.security.sso;

import com.daltetra.dip.security.SSOSettings;
import com.daltetra.dip.security.auth.UserRemappingRule;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * SSO user mapper
 */

public class UserMapper {
    private final SSOSettings ssoSettings;

    public UserMapper(SSOSettings ssoSettings) {
        this.ssoSettings = ssoSettings;
    }

    public String remapProvidedLogin(String inputLogin) {
        String login = inputLogin;

        // Username remapping

        if (ssoSettings.protocol == SSOSettings.SSOProtocol.SPNEGO && ssoSettings.spnegoStripRealm) {
            login = login.split("@")[0];
        }

        // Rules are tried in order, and only the first full match applies. For example, ruleFrom
        // ([a-z]+)_adm with ruleTo $1 turns jdoe_adm into jdoe, while unmatched logins stay
        // unchanged.
        for (UserRemappingRule rule : ssoSettings.remappingRules) {
            Pattern p = Pattern.compile(rule.ruleFrom);
            Matcher m = p.matcher(login);
            if (m.matches()) {
                login = m.replaceFirst(rule.ruleTo);
                break;
            }
        }
        return login;
    }
}
