/*
 * Identifies an API deployer infrastructure by the nodeId and infraId it inherits, with NAME as
 * its type string in the mapping.
 */
package com.daltetra.dss_gh.api.models.identifiers;

import com.daltetra.dss_gh.api.visitors.IDSSItemIdentifierVisitor;

public class DSSAPIDeployerInfraIdentifier extends DSSDeployerInfraIdentifier{

    public static final String NAME = "api-deployer-infra";

    /**
     * Overridden so that visit receives this typed as this class and not as a base type.
     */
    @Override
    public void accept(IDSSItemIdentifierVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public String toString() {
        return "DSSAPIDeployerInfraIdentifier{" +
            "nodeId='" + nodeId + '\'' +
            ", infraId='" + infraId + '\'' +
            '}';
    }
}
