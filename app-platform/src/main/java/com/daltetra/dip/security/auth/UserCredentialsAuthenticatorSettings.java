/*
 * Settings an authenticator exposes: enabled flags, its order, its user source type and its
 * authorized groups.
 */
package com.daltetra.dip.security.auth;

import java.util.Set;

public interface UserCredentialsAuthenticatorSettings {


    boolean isEnabled();

    Integer getOrder();

    boolean isAuthenticationEnabled();

    UserSourceType getUserSourceType();

    Set<String> getAuthorizedGroups();
}
