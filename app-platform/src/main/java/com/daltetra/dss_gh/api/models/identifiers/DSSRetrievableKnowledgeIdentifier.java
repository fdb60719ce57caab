/*
 * Identifies a retrievable knowledge item inside a project by retrievableKnowledgeId plus the
 * inherited nodeId and projectKey, and registers under NAME in the mapping.
 */
package com.daltetra.dss_gh.api.models.identifiers;

import com.daltetra.dss_gh.api.visitors.IDSSItemIdentifierVisitor;

public class DSSRetrievableKnowledgeIdentifier extends DSSProjectIdentifier{

    public final static String NAME = "retrievable-knowledge";

    public String retrievableKnowledgeId;


    /**
     * This override is needed; the inherited version would dispatch to the project visit form.
     */
    @Override
    public void accept(IDSSItemIdentifierVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public String toString() {
        // Prints the inherited fields before the id, for example {nodeId='n', projectKey='P',
        // retrievableKnowledgeId='k'}.
        return "DSSRetrievableKnowledgeIdentifier{" +
            "nodeId='" + nodeId + '\'' +
            ", projectKey='" + projectKey + '\'' +
            ", retrievableKnowledgeId='" + retrievableKnowledgeId + '\'' +
            '}';
    }
}
