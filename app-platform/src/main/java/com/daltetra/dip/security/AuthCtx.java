package com.daltetra.dip.security;

import com.daltetra.common.server.APIKeyBase;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/*
 * Use "if (authCtx.isGlobalApiKey()) ..." to handle global API key
 * Use authCtx.getAssociatedDSSUserMandNoExc if a typical use case
 * Use authCtx.getAssociatedDSSUser if a typical use case but we have no guarantee there's an active DSS user (so in that case it returns a login or null)
 * Use authCtx.getAssociatedDSSUserMand instead of authCtx.getAssociatedDSSUser if we must have a user (we know for sure that there will be one in the DSS user table)
 * Use authCtx.getDSSUserForImpersonation instead of authCtx.getAssociatedDSSUser if the request is impersonable
 * Use authCtx.getIdentifier if we want to print out an entity, or if the request is a user created request
 * Authorization on authCtx must be checked through the SecurityService.  Examples:  securityService.failIfNoUnsafeCode(authCtx)
 */
public abstract class AuthCtx {
    public static enum AuthSource {
        USER_FROM_UI,
        PERSONAL_API_KEY,
        CONFIGURABLE_API_KEY_GLOBAL,
        CONFIGURABLE_API_KEY_PROJECT,
        GLOBAL_API_KEY_WITH_GROUPS,
        NONE,
    }
    
    protected List<String> via = new ArrayList<String>();
    protected String parentUser;
    protected final AuthSource authSource;
    protected String realUserLogin;
    protected String realUserEmail;
    protected Set<String> userGroups;
    protected transient String userAccessToken; // generally auth provider specific
    protected String userProfile;
    protected APIKeyBase apiKey;
    
    protected AuthCtx immediateParent;

    public AuthCtx(){
        this.authSource=null;
    }

    /**
     * Copy constructor: via and userGroups are copied into new collections and apiKey is
     * deep-copied, so changing the copy leaves the source alone. immediateParent is not carried
     * over, so the copy has no parent until addParent is called.
     */
    public AuthCtx(AuthCtx authCtx){
      this.via = new ArrayList<>(authCtx.via);
      this.authSource = authCtx.authSource;
      this.realUserLogin = authCtx.realUserLogin;
      this.realUserEmail = authCtx.realUserEmail;
      this.userGroups = authCtx.userGroups != null ? Sets.newHashSet(authCtx.userGroups) : null;
      this.userAccessToken = authCtx.userAccessToken;
      this.parentUser = authCtx.parentUser;
      this.userProfile = authCtx.userProfile;
      this.apiKey = authCtx.apiKey != null ? authCtx.apiKey.deepCopy() : null ;
    }
    
    public abstract AuthCtx deepCopy();

    /**
     * Subclasses that use this constructor must pass a source; a null value fails at once. The
     * no-arg constructor leaves authSource null, and toString would then throw on its switch.
     */
    protected AuthCtx(AuthSource authSource) {
        this.authSource = Preconditions.checkNotNull(authSource);
    }
    
    public AuthSource getAuthSource() {
        return authSource;
    }

    public abstract String getIdentifier();
    
    public String getAssociatedDSSUserOrIdentifier() {
        String associated = getAssociatedDSSUser();
        return associated != null ? associated : getIdentifier();
    }

    /**
     * Only these three sources carry a group set. Configurable API keys and NONE have no groups,
     * so getGroups throws for them.
     */
    public boolean isGroupsAware() {
        return authSource == AuthSource.USER_FROM_UI || authSource == AuthSource.PERSONAL_API_KEY || authSource == AuthSource.GLOBAL_API_KEY_WITH_GROUPS;
    }

    public Set<String> getGroups() throws DKUSecurityException {
        if (!isGroupsAware()) {
            throw new DKUSecurityException("User needs to be able to belong to some groups");
        }
        // If the context is group-aware, userGroups must already be filled in; getGroupsIfRelevant
        // does not assume this and returns an empty set when it is null.
        assert(userGroups != null);
        return userGroups;
    }

    /**
     * Never returns null. It gives a new empty set when groups do not apply, so changes to that
     * result are lost.
     */
    public Set<String> getGroupsIfRelevant() {
        if (isGroupsAware() && userGroups != null) {
            return userGroups;
        } else {
            return new HashSet<>();
        }
    }

    /**
     * Callers must check isGroupsAware first. When assertions are off and userGroups is null, this
     * throws NullPointerException.
     */
    public boolean isInGroup(String group) {
        // we do NOT return directly false if userGroups does not contain group, as it might be a global API key with
        // fixed untracked groups that we don't want to list into DSS and that for sure includes the sought group.
        assert(isGroupsAware());
        assert(userGroups != null);
        return userGroups.contains(group);
    }
    
    public abstract AuthCtx refresh() throws IOException, DKUSecurityException;
    
    public abstract String getAssociatedDSSUser();
    public abstract String getAssociatedDSSUserMand() throws DKUSecurityException;
    public abstract String getAssociatedDSSUserMandNoExc();
    public abstract String getDSSUserForImpersonation();

    public boolean isGlobalApiKey() {
        return authSource == AuthSource.CONFIGURABLE_API_KEY_GLOBAL || authSource == AuthSource.GLOBAL_API_KEY_WITH_GROUPS;
    }
    
    /**
     * apiKey must not be null for the API-key sources, or this throws. Example output:
     * "<AC:user:alice via: a,via: b>".
     */
    @Override
    public String toString() {
        String base = null;
        switch(authSource) {
        case CONFIGURABLE_API_KEY_GLOBAL:
        case CONFIGURABLE_API_KEY_PROJECT:
        case GLOBAL_API_KEY_WITH_GROUPS:
            base = "api:"+apiKey.id;
            break;
        case NONE:
            base = "NONE";
            break;
        case PERSONAL_API_KEY:
            base = "papi:"+apiKey.id+":"+this.getAssociatedDSSUser();
            break;
        case USER_FROM_UI:
            base = "user:"+this.getAssociatedDSSUser();
            break;
        }
        String repr = "<AC:"+base;
        if (via.size() > 0) {
            repr += " via: "+StringUtils.join(via, ",via: ");
        }
        repr += ">";
        return repr;
    }

    public String getAccessToken() {
        assert authSource == AuthSource.USER_FROM_UI;
        return userAccessToken;
    }

    /**
     * New entries go at the front, so via lists the outermost caller first.
     */
    public void addVia(String via) {
        this.via.add(0, via);
    }

    /**
     * The parent's own via chain goes in front of the parent identifier. Example: parent P with
     * via [A] gives this via [A, P, ...existing].
     */
    public void addParent(AuthCtx parent) {
        immediateParent = parent;
        parentUser = parent.getIdentifier();
        via.add(0, parent.getIdentifier());
        via.addAll(0, parent.via);
    }
    
    public AuthCtx getImmediateParent() {
        return immediateParent;
    }

    public List<String> getVia() {
        return via;
    }
    
    public APIKeyBase getApiKey() {
        return apiKey;
    }
    
    public abstract void failIfNoSafeCode(String clazz) throws UnauthorizedException;
    public abstract void failIfNoUnsafeCode(String clazz) throws UnauthorizedException;
    public abstract boolean isSafeCodeAllowed();
    public abstract boolean isUnsafeCodeAllowed();
    
    public abstract boolean isAdmin();

    public String getUserProfile() {
        return userProfile;
    }
    
    public String getUserEmail() {
        return realUserEmail;
    }

    /**
     * A blank parentUser counts as the same user, which is the case when addParent was never
     * called.
     */
    public boolean isUserSameAsParent() {
        return StringUtils.isBlank(parentUser) || parentUser.equals(getIdentifier());
    }


}
