/*
 * Interface for user and group operations, implemented elsewhere and used through its methods.
 * Users can come from an external source, and logins follow case rules that the implementation
 * decides. Several changing operations can fail with license limit errors as well as coded or IO
 * errors.
 */
package com.daltetra.dip.server.services;

import com.daltetra.dip.dao.DkuGroup;
import com.daltetra.dip.dao.DkuUser;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.security.auth.UserDiff;
import com.daltetra.dip.security.auth.UserSourceType;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface DkuUsersService {

    DkuUser getUserWithCaseSensitiveRule(String login) throws IOException;

    /**
     * Creation from an external source can fail with LicenseLimitException in addition to
     * CodedException and IOException.
     */
    DkuUser createForeignUser(UserSourceType sourceType, String login, String displayName, String email, Set<String> additionalGroupsProvidedByAuthenticator,
            String groupsDesynchronizationRegexFilter, Map<String, String> attributesMapping) throws CodedException, IOException, LimitsStatusComputer.LicenseLimitException;

    List<? extends DkuGroup> listGroups() throws IOException;

    List<? extends DkuUser> listUsers() throws IOException;

    /**
     * Returns a UserDiff describing the update and may fail with the same license limit exception.
     */
    UserDiff updateUser(DkuUser user) throws IOException, CodedException, LimitsStatusComputer.LicenseLimitException;

    void disableDkuUser(String login) throws IOException, CodedException, LimitsStatusComputer.LicenseLimitException;

    boolean checkPassword(String login, String password) throws IOException, CodedException;

    boolean areLoginsCaseSensitive();

    boolean isValidLogin(String login);

    void sendWelcomeEmail(DkuUser user);

    void sendWelcomeEmailWhenProfileChange(DkuUser user);


}
