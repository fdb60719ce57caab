/*
 * Identifies one version of a saved model. It carries four fields, nodeId, projectKey,
 * savedModelId and fullModelVersionId, three of them inherited through the saved model and project
 * identifiers.
 */
package com.daltetra.dss_gh.api.models.identifiers;

import com.daltetra.dss_gh.api.visitors.IDSSItemIdentifierVisitor;

public class DSSSavedModelVersionIdentifier extends DSSSavedModelIdentifier {

    public final static String NAME = "saved-model-version";

    public String fullModelVersionId;

    /**
     * Without this override, dispatch would reach the saved model visit form, not the version
     * form.
     */
    @Override
    public void accept(IDSSItemIdentifierVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public String toString() {
        // Prints all four fields in inheritance order, for example {nodeId='n', projectKey='P',
        // savedModelId='m', fullModelVersionId='v'}.
        return "DSSSavedModelVersionIdentifier{" +
            "nodeId='" + nodeId + '\'' +
            ", projectKey='" + projectKey + '\'' +
            ", savedModelId='" + savedModelId + '\'' +
            ", fullModelVersionId='" + fullModelVersionId + '\'' +
            '}';
    }
}
