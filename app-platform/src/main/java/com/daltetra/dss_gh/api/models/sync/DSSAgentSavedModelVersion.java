/*
 * Agent kind of saved model version, adding no fields to its parent.
 */
package com.daltetra.dss_gh.api.models.sync;

public class DSSAgentSavedModelVersion extends DSSSavedModelVersion {
    /**
     * Type tag for this class in the PolyJSON mapping on DSSSavedModelVersion.
     */
    public static final String NAME = "agent";

    /**
     * Selects the agent overload of visit, which is empty by default.
     */
    public void accept(IDSSSavedModelVersionVisitor v) {
        v.visit(this);
    }

    @Override
    public String toString() {
        return "DSSAgentSavedModelVersion{" +
            "fullModelVersionId='" + fullModelVersionId + '\'' +
            ", savedModelVersionCreationDate='" + savedModelVersionCreationDate + '\'' +
            ", name='" + name + '\'' +
            ", details=" + details +
            '}';
    }
}
