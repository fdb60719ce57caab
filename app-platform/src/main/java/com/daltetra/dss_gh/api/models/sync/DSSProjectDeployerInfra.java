/*
 * Describes one project deployer infrastructure by its identifier and a free-form details map.
 * Deployments refer back to it through that identifier.
 */
package com.daltetra.dss_gh.api.models.sync;

import com.daltetra.dss_gh.api.models.identifiers.DSSProjectDeployerInfraIdentifier;

import java.util.HashMap;
import java.util.Map;

public class DSSProjectDeployerInfra {
    public DSSProjectDeployerInfraIdentifier dssProjectDeployerInfraIdentifier;
    /**
     * Starts as an empty HashMap.
     */
    public Map<String, Object> details = new HashMap<>();

    @Override
    public String toString() {
        return "DSSProjectDeployerInfra{" +
            "dssProjectDeployerInfraIdentifier=" + dssProjectDeployerInfraIdentifier +
            ", details=" + details +
            '}';
    }
}
