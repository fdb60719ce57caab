/*
 * Result of fetching users: the external users found plus the filter strings reported as unused.
 */
package com.daltetra.dip.security.auth;

import com.daltetra.j2ts.annotations.UIModel;

import java.util.Set;

@UIModel
public class FetchedUsersResponse {
    public Set<ExternalUser> users;
    public Set<String> unusedFilters;

    public FetchedUsersResponse(Set<ExternalUser> users, Set<String> unusedFilters) {
        this.users = users;
        this.unusedFilters = unusedFilters;
    }
}
