package com.daltetra.dip.dao;

import com.daltetra.dip.security.auth.UserSourceType;

import java.util.Set;

/**
 * The interface as seen from the DAO layer
 */
public interface DkuGroup {
    Set<String> getExternalGroupNames();
    UserSourceType getUserSourceType();
    String getName();
    String getDescription();
}
