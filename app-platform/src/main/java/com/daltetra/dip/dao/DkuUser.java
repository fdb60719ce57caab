package com.daltetra.dip.dao;

import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.auth.UserSourceType;

import java.util.List;
import java.util.Map;

/**
 * The interface as seen from the DAO layer
 */
public interface DkuUser {

    String getLogin();

    /**
     * Full name of the user
     */
    String getDisplayName();

    void setDisplayName(String displayName);

    String getEmail();

    void setEmail(String email);

    String getUserProfile();

    void setUserProfile(String userProfile);

    UserSourceType getUserSourceType();

    List<String> getGroups();

    void addGroupMembership(String groupName);

    void removeGroupMembership(String groupName);

    boolean isEnabled();

    void setEnabled(boolean value);

    /**
     * @return <code>true</code> if the Welcome Email was sent to this user
     */
    boolean isWelcomeEmailSent();

    Map<String, String> getSecrets();

    /**
     * Takes the encryption service so updated secret values can be stored encrypted.
     */
    void upsertSecrets(PasswordEncryptionService pes, Map<String, String> secretsToUpdate);
}
