/*
 * Identifies a bundle inside a project: it inherits nodeId and projectKey and adds bundleId, with
 * NAME as its type string.
 */
package com.daltetra.dss_gh.api.models.identifiers;

import com.daltetra.dss_gh.api.visitors.IDSSItemIdentifierVisitor;

public class DSSBundleIdentifier extends DSSProjectIdentifier {

    public static final String NAME = "bundle";

    public String bundleId;

    /**
     * This override is required, because the inherited accept would pass this typed as a project
     * identifier and reach the project visit form.
     */
    @Override
    public void accept(IDSSItemIdentifierVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public String toString() {
        return "DSSBundleIdentifier{" +
            "bundleId='" + bundleId + '\'' +
            ", nodeId='" + nodeId + '\'' +
            ", projectKey='" + projectKey + '\'' +
            '}';
    }
}
