/*
 * Describes one project deployment by its own identifier, the identifier of the infrastructure it
 * runs on, an optional bundle identifier and a details map.
 */
package com.daltetra.dss_gh.api.models.sync;

import com.daltetra.dss_gh.api.models.identifiers.DSSBundleIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSProjectDeployerDeploymentIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSProjectDeployerInfraIdentifier;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

public class DSSProjectDeployerDeployment {
    public DSSProjectDeployerDeploymentIdentifier dssProjectDeployerDeploymentIdentifier;
    /**
     * Refers to a DSSProjectDeployerInfra by its identifier rather than holding the object.
     */
    public DSSProjectDeployerInfraIdentifier dssProjectDeployerInfraIdentifier;
    /**
     * May be null, so readers must check it before use; in that case toString prints
     * bundleIdentifier=null.
     */
    @Nullable
    public DSSBundleIdentifier bundleIdentifier;

    public Map<String, Object> details = new HashMap<>();

    @Override
    public String toString() {
        return "DSSProjectDeployerDeployment{" +
            "dssProjectDeployerDeploymentIdentifier=" + dssProjectDeployerDeploymentIdentifier +
            ", dssProjectDeployerInfraIdentifier=" + dssProjectDeployerInfraIdentifier +
            ", bundleIdentifier=" + bundleIdentifier +
            ", details=" + details +
            '}';
    }
}
