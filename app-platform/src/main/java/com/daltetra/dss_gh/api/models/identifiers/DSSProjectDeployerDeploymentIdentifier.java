/*
 * Identifies a project deployer deployment by the nodeId and deploymentId it inherits, and
 * registers under NAME in the identifier mapping.
 */
package com.daltetra.dss_gh.api.models.identifiers;

import com.daltetra.dss_gh.api.visitors.IDSSItemIdentifierVisitor;

public class DSSProjectDeployerDeploymentIdentifier extends DSSDeployerDeploymentIdentifier{

    public static final String NAME = "project-deployer-deployment";

    /**
     * Overridden so that visit receives this typed as this class, which selects its own overload.
     */
    @Override
    public void accept(IDSSItemIdentifierVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public String toString() {
        return "DSSProjectDeployerDeploymentIdentifier{" +
            "nodeId='" + nodeId + '\'' +
            ", deploymentId='" + deploymentId + '\'' +
            '}';
    }
}
