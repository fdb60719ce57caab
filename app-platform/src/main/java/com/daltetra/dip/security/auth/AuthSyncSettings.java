/*
 * Options for syncing users from a source: which attributes to sync (all on by default) and the
 * action for missing users or users outside authorized groups (DISABLE_USER by default).
 */
package com.daltetra.dip.security.auth;

import com.daltetra.j2ts.annotations.UIModel;

@UIModel
public class AuthSyncSettings {

    public enum MissingUserAction {
        WARN, DISABLE_USER
    }

    public enum NotInAuthorizedGroupsAction {
        WARN, DISABLE_USER
    }

    public boolean syncUserGroups = true;

    public boolean syncUserDisplayName = true;

    public boolean syncUserEmail = true;
    
    public boolean syncUserProfile = true;

    public MissingUserAction missingUserAction = MissingUserAction.DISABLE_USER;

    public NotInAuthorizedGroupsAction notInAuthorizedGroupsAction = NotInAuthorizedGroupsAction.DISABLE_USER;
}
