/*
 * Holds the reserved group name that permission items use to grant something to every user. The
 * private constructor keeps the class from being instantiated.
 */
package com.daltetra.dip.security;

public class PermissionsUtils {
    public static final String ALL_USERS_GROUP = "$$ALL_USERS$$";

    private PermissionsUtils() {}
}
