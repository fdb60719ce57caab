/*
 * Identifies an API deployer deployment by the nodeId and deploymentId it inherits, and registers
 * under NAME in the identifier type mapping.
 */
package com.daltetra.dss_gh.api.models.identifiers;

import com.daltetra.dss_gh.api.visitors.IDSSItemIdentifierVisitor;

public class DSSAPIDeployerDeploymentIdentifier extends DSSDeployerDeploymentIdentifier {

    public static final String NAME = "api-deployer-deployment";

    /**
     * Overriding here types this as this class, so overload resolution picks the visit form for
     * this exact class.
     */
    @Override
    public void accept(IDSSItemIdentifierVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public String toString() {
        return "DSSAPIDeployerDeploymentIdentifier{" +
            "nodeId='" + nodeId + '\'' +
            ", deploymentId='" + deploymentId + '\'' +
            '}';
    }
}
