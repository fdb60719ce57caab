/*
 * Describes one dataset by name, creation date and a free-form details map, all printed by
 * toString.
 */
package com.daltetra.dss_gh.api.models.sync;

import java.util.HashMap;
import java.util.Map;

public class DSSDataset {
    public String datasetName;
    /**
     * The creation date is held as a plain string and is not parsed here.
     */
    public String datasetCreationDate;
    public Map<String, Object> details = new HashMap<>();

    @Override
    public String toString() {
        return "DSSDataset{" +
            "datasetName='" + datasetName + '\'' +
            ", datasetCreationDate='" + datasetCreationDate + '\'' +
            ", details=" + details +
            '}';
    }
}
