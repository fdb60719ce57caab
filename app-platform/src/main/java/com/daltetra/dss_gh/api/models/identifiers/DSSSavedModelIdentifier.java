/*
 * Identifies a saved model inside a project by savedModelId plus the inherited nodeId and
 * projectKey; the version identifier extends it.
 */
package com.daltetra.dss_gh.api.models.identifiers;

import com.daltetra.dss_gh.api.visitors.IDSSItemIdentifierVisitor;

public class DSSSavedModelIdentifier extends DSSProjectIdentifier {

    public final static String NAME = "saved-model";

    public String savedModelId;

    /**
     * Overridden so that visit receives this class and not the project base type.
     */
    @Override
    public void accept(IDSSItemIdentifierVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public String toString() {
        // The version subclass prints these three fields and then appends its own.
        return "DSSSavedModelIdentifier{" +
            "nodeId='" + nodeId + '\'' +
            ", projectKey='" + projectKey + '\'' +
            ", savedModelId='" + savedModelId + '\'' +
            '}';
    }
}
