/*
 * Lists the identifiers of the projects on one node, without their contents, and prints both
 * fields in toString.
 */
package com.daltetra.dss_gh.api.models.sync;

import com.daltetra.dss_gh.api.models.identifiers.DSSProjectIdentifier;

import java.util.ArrayList;
import java.util.List;

public class DSSProjectList {
    public String nodeId;
    /**
     * Starts empty rather than null.
     */
    public List<DSSProjectIdentifier> projects = new ArrayList<>();

    @Override
    public String toString() {
        return "DSSProjectList{" +
            "nodeId='" + nodeId + '\'' +
            ", projects=" + projects +
            '}';
    }
}
