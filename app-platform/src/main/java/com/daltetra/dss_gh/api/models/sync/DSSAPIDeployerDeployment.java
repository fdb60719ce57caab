/*
 * Plain data holder for one API deployment: one identifier names the deployment, the other the
 * infra it runs on, and a free-form map carries everything else.
 */
package com.daltetra.dss_gh.api.models.sync;

import com.daltetra.dss_gh.api.models.identifiers.DSSAPIDeployerDeploymentIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSAPIDeployerInfraIdentifier;

import java.util.HashMap;
import java.util.Map;

/**
 * An API deployment, tied to the infra it runs on by dssAPIDeployerInfraIdentifier.
 */
public class DSSAPIDeployerDeployment {
    public DSSAPIDeployerDeploymentIdentifier dssAPIDeployerDeploymentIdentifier;
    public DSSAPIDeployerInfraIdentifier dssAPIDeployerInfraIdentifier;

    /**
     * Starts as an empty HashMap, so a fresh instance never has a null details map and callers can
     * put entries into it directly.
     */
    public Map<String, Object> details = new HashMap<>();

    @Override
    public String toString() {
        return "DSSAPIDeployerDeployment{" +
            "dssAPIDeployerDeploymentIdentifier=" + dssAPIDeployerDeploymentIdentifier +
            ", dssAPIDeployerInfraIdentifier=" + dssAPIDeployerInfraIdentifier +
            ", details=" + details +
            '}';
    }
}
