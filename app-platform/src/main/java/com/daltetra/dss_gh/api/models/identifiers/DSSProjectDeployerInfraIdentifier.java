/*
 * Identifies a project deployer infrastructure by the nodeId and infraId it inherits, and
 * registers under NAME in the identifier mapping.
 */
package com.daltetra.dss_gh.api.models.identifiers;

import com.daltetra.dss_gh.api.visitors.IDSSItemIdentifierVisitor;

public class DSSProjectDeployerInfraIdentifier extends DSSDeployerInfraIdentifier {

    public static final String NAME = "project-deployer-infra";

    /**
     * Overridden so that dispatch reaches the visit form for this exact class.
     */
    @Override
    public void accept(IDSSItemIdentifierVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public String toString() {
        return "DSSProjectDeployerInfraIdentifier{" +
            "nodeId='" + nodeId + '\'' +
            ", infraId='" + infraId + '\'' +
            '}';
    }
}
