/*
 * Groups everything one node reports about its deployer: project and API infrastructures and
 * deployments, each in its own list. It is loggable but exposes only the node id as its
 * identifier, while toString prints every list in full.
 */
package com.daltetra.dss_gh.api.models.sync;

import com.daltetra.dip.logging.LoggableAPIResource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class DSSDeployerItems implements LoggableAPIResource {

    public String nodeId;

    public List<DSSProjectDeployerInfra> projectInfras = new ArrayList<>();
    public List<DSSProjectDeployerDeployment> projectDeployments = new ArrayList<>();
    public List<DSSAPIDeployerInfra> apiInfras = new ArrayList<>();
    public List<DSSAPIDeployerDeployment> apiDeployments = new ArrayList<>();

    @Override
    public Map<String, Object> getLoggableIdentifiers() {
        // singletonMap returns an immutable one-entry map and accepts a null nodeId as the value.
        return Collections.singletonMap("nodeId", nodeId);
    }

    @Override
    public String toString() {
        return "DSSDeployerItems{" +
            "nodeId='" + nodeId + '\'' +
            ", projectInfras=" + projectInfras +
            ", projectDeployments=" + projectDeployments +
            ", apiInfras=" + apiInfras +
            ", apiDeployments=" + apiDeployments +
            '}';
    }
}
