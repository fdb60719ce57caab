/*
 * Abstract base that adds public nodeId and infraId for both deployer infrastructure identifiers.
 */
package com.daltetra.dss_gh.api.models.identifiers;

public abstract class DSSDeployerInfraIdentifier extends DSSItemIdentifier {

    public String nodeId;
    public String infraId;
}
