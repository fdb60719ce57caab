/*
 * Plain status holder with one public flag, isAdmin, which is false until set.
 */
package com.daltetra.dss_gh.api.models;

public class GovernInstanceStatus {
    public boolean isAdmin;
}
