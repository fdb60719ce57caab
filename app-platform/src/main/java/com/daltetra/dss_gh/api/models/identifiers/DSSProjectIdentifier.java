/*
 * Identifies a project by nodeId and projectKey; it is also the concrete parent of the bundle,
 * dataset, saved model and retrievable knowledge identifiers, which inherit both fields.
 */
package com.daltetra.dss_gh.api.models.identifiers;

import com.daltetra.dss_gh.api.visitors.IDSSItemIdentifierVisitor;

public class DSSProjectIdentifier extends DSSItemIdentifier {

    public final static String NAME = "project";

    public String nodeId;
    public String projectKey;

    @Override
    public void accept(IDSSItemIdentifierVisitor visitor) {
        visitor.visit(this);
    }

    /**
     * Every subclass overrides this, so this form prints only for plain project identifiers.
     */
    @Override
    public String toString() {
        return "DSSProjectIdentifier{" +
            "nodeId='" + nodeId + '\'' +
            ", projectKey='" + projectKey + '\'' +
            '}';
    }
}
