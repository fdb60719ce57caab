/*
 * Describes one API deployer infrastructure by its identifier and a free-form details map, both
 * printed by toString.
 */
package com.daltetra.dss_gh.api.models.sync;

import com.daltetra.dss_gh.api.models.identifiers.DSSAPIDeployerInfraIdentifier;

import java.util.HashMap;
import java.util.Map;

public class DSSAPIDeployerInfra {
    public DSSAPIDeployerInfraIdentifier dssAPIDeployerInfraIdentifier;
    /**
     * Starts as an empty HashMap so entries can be added right away.
     */
    public Map<String, Object> details = new HashMap<>();

    @Override
    public String toString() {
        return "DSSAPIDeployerInfra{" +
            "dssAPIDeployerInfraIdentifier=" + dssAPIDeployerInfraIdentifier +
            ", details=" + details +
            '}';
    }
}
