/*
 * Describes one bundle by id, creation date and a free-form details map, all printed by toString.
 */
package com.daltetra.dss_gh.api.models.sync;

import java.util.HashMap;
import java.util.Map;

public class DSSBundle {
    public String bundleId;
    /**
     * Kept as a plain string, and nothing here parses it as a date.
     */
    public String bundleCreationDate;
    public Map<String, Object> details = new HashMap<>();

    @Override
    public String toString() {
        return "DSSBundle{" +
            "bundleId='" + bundleId + '\'' +
            ", bundleCreationDate='" + bundleCreationDate + '\'' +
            ", details=" + details +
            '}';
    }
}
