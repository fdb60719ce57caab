/*
 * Decides whether an AuthCtx may use an integration channel by checking it against the channel's
 * list of permission items. hasIntegrationChannelPrivilege does the check and picks the matching
 * rule from the context's AuthSource. checkIntegrationChannelPrivilege turns a refusal into an
 * UnauthorizedException, and checkIntegrationChannelUse fixes the privilege to USE.
 */
package com.daltetra.dip.security;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.integrations.IntegrationChannel;
import com.google.common.base.Preconditions;

import java.util.Objects;
import java.util.Set;

import javax.annotation.Nullable;

import org.springframework.stereotype.Service;

@Service
public class IntegrationChannelPermissionsService {
    /**
     * A single grant, aimed at a user login, a group, or the all-users group. Its boolean flags
     * say which privileges it gives.
     */
    public static class IntegrationChannelPermissionItem {
        @Nullable
        public String group;

        @Nullable
        public String user;
        
        public boolean canUse;        
        
        private IntegrationChannelPermissionItem() {};
        
        public IntegrationChannelPermissionItem(String user, String group) {
            this.user = user;
            this.group = group;
        }
        
        /**
         * Sets canUse on this same item and returns it, so an item can be built and granted in one
         * expression.
         */
        public IntegrationChannelPermissionItem withCanUse() {
            this.canUse = true;
            return this;
        }
        
        /**
         * Maps each privilege kind to its flag. USE is the only kind, so the throw after the
         * switch is reached only if the enum gains a value that this switch does not handle.
         */
        public boolean includes(IntegrationChannelPrivilegeType privilege)
        {
            switch (privilege) {
                case USE:
                    return this.canUse;
            }
            throw new IncompatibleClassChangeError(); // switch should be exhaustive
        }
    }

    public enum IntegrationChannelPrivilegeType {
        USE;
    }

    /**
     * Admins are allowed straight away. For the user and group-aware sources, an item matches when
     * it grants the privilege and names the caller's login, one of the caller's groups, or the
     * all-users group. For configurable API keys only all-users items count. Null items are
     * skipped, and an empty list refuses everyone who is not an admin.
     */
    public boolean hasIntegrationChannelPrivilege(AuthCtx authCtx, IntegrationChannel channel, IntegrationChannelPrivilegeType privilege) throws DKUSecurityException {
        Preconditions.checkNotNull(authCtx);

        boolean yes;
        switch (authCtx.getAuthSource()) {
            case USER_FROM_UI:
            case PERSONAL_API_KEY:
            case GLOBAL_API_KEY_WITH_GROUPS:
                if (authCtx.isAdmin()) {
                    yes = true;
                    break;
                }

                // The login may be null. In that case a user match is impossible, and only group
                // and all-users items can grant access.
                String login = authCtx.getAssociatedDSSUser();
                // These three sources are the ones isGroupsAware accepts, so getGroups does not
                // throw its not-groups-aware exception here.
                Set<String> groups = authCtx.getGroups();

                // Example: an item with group "$$ALL_USERS$$" and canUse true allows any non-admin
                // here. An item with user "alice" and canUse false never matches, because
                // includes(USE) is checked first.
                yes = channel.permissions.stream()
                        .filter(Objects::nonNull)
                        .anyMatch(pi -> {
                            return pi.includes(privilege) && (
                                    (login != null && login.equals(pi.user))
                                    || groups.contains(pi.group)
                                    || PermissionsUtils.ALL_USERS_GROUP.equals(pi.group));
                        });
                break;
            case CONFIGURABLE_API_KEY_GLOBAL:
            case CONFIGURABLE_API_KEY_PROJECT:
                if (authCtx.isAdmin()) {
                    yes = true;
                    break;
                }

                // A configurable key has no user or group identity, so only items granted to all
                // users can let it through.
                yes = channel.permissions.stream()
                        .filter(Objects::nonNull)
                        .anyMatch(pi -> {
                            return pi.includes(privilege) && PermissionsUtils.ALL_USERS_GROUP.equals(pi.group);
                        });
                break;
            case NONE:
                // A NONE context has no identity at all, so this throws an Error instead of
                // returning false.
                throw new Error("cannot check permissions on a NONE context");
            default: throw new IncompatibleClassChangeError(); // switch should be exhaustive
        }
        return yes;
    }

    public void checkIntegrationChannelPrivilege(AuthCtx authCtx, IntegrationChannel channel, IntegrationChannelPrivilegeType privilege) throws DKUSecurityException {
        if(!hasIntegrationChannelPrivilege(authCtx, channel, privilege)) {
            // The message carries the channel id, and the second argument is a fixed error code
            // for this refusal.
            throw new UnauthorizedException("Usage of integration channel forbidden: " + channel.id, "integration-channel-use-denied");
        }
    }

    public void checkIntegrationChannelUse(AuthCtx authCtx, IntegrationChannel channel) throws DKUSecurityException {
        checkIntegrationChannelPrivilege(authCtx, channel, IntegrationChannelPrivilegeType.USE);
    }
}
