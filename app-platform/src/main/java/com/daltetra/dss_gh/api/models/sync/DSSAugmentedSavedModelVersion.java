/*
 * Augmented kind of saved model version, adding no fields to its parent.
 */
package com.daltetra.dss_gh.api.models.sync;

public class DSSAugmentedSavedModelVersion extends DSSSavedModelVersion {

    /**
     * Type tag for this class in the PolyJSON mapping on DSSSavedModelVersion.
     */
    public static final String NAME = "augmented";

    /**
     * Selects the augmented overload of visit, which is empty by default.
     */
    public void accept(IDSSSavedModelVersionVisitor v) {
        v.visit(this);
    }

    @Override
    public String toString() {
        return "DSSAugmentedSavedModelVersion{" +
            "fullModelVersionId='" + fullModelVersionId + '\'' +
            ", savedModelVersionCreationDate='" + savedModelVersionCreationDate + '\'' +
            ", name='" + name + '\'' +
            ", details=" + details +
            '}';
    }
}
