/*
 * Describes one saved model by id, creation date, name and details, and holds its versions.
 */
package com.daltetra.dss_gh.api.models.sync;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DSSSavedModel {
    public String savedModelId;
    public String savedModelCreationDate;
    public String name;

    public Map<String, Object> details = new HashMap<>();

    /**
     * Declared with the abstract version type, so each element is one of its mapped subclasses.
     * toString prints each element through that subclass's own toString.
     */
    public List<DSSSavedModelVersion> savedModelVersions = new ArrayList<>();

    @Override
    public String toString() {
        return "DSSSavedModel{" +
            "savedModelId='" + savedModelId + '\'' +
            ", savedModelCreationDate='" + savedModelCreationDate + '\'' +
            ", name='" + name + '\'' +
            ", details=" + details +
            ", savedModelVersions=" + savedModelVersions +
            '}';
    }
}
