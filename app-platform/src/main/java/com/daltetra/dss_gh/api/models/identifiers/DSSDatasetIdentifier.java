/*
 * Identifies a dataset inside a project by its datasetName plus the inherited nodeId and
 * projectKey; it registers under NAME.
 */
package com.daltetra.dss_gh.api.models.identifiers;

import com.daltetra.dss_gh.api.visitors.IDSSItemIdentifierVisitor;

public class DSSDatasetIdentifier extends DSSProjectIdentifier {

    public static final String NAME = "dataset";

    public String datasetName;

    /**
     * Without this override, the inherited accept would dispatch to the project visit form.
     */
    @Override
    public void accept(IDSSItemIdentifierVisitor visitor) {
        visitor.visit(this);
    }

    /**
     * Prints datasetName first, for example DSSDatasetIdentifier{datasetName='d', nodeId='n',
     * projectKey='P'}.
     */
    @Override
    public String toString() {
        return "DSSDatasetIdentifier{" +
            "datasetName='" + datasetName + '\'' +
            ", nodeId='" + nodeId + '\'' +
            ", projectKey='" + projectKey + '\'' +
            '}';
    }
}
