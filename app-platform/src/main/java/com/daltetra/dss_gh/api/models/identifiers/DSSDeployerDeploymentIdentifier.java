/*
 * Abstract base that adds public nodeId and deploymentId for both deployer deployment identifiers.
 */
package com.daltetra.dss_gh.api.models.identifiers;

public abstract class DSSDeployerDeploymentIdentifier extends DSSItemIdentifier{

    public String nodeId;
    public String deploymentId;

}
