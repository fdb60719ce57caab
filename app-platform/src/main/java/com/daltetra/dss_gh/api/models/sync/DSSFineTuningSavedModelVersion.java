/*
 * Fine-tuning kind of saved model version, adding no fields to its parent.
 */
package com.daltetra.dss_gh.api.models.sync;

public class DSSFineTuningSavedModelVersion extends DSSSavedModelVersion {

    /**
     * Type tag for this class in the PolyJSON mapping on DSSSavedModelVersion.
     */
    public static final String NAME = "fine-tuning";

    /**
     * Selects the fine-tuning overload of visit, which does nothing unless the visitor overrides
     * it.
     */
    public void accept(IDSSSavedModelVersionVisitor v) {
        v.visit(this);
    }

    @Override
    public String toString() {
        return "DSSFineTuningSavedModelVersion{" +
            "fullModelVersionId='" + fullModelVersionId + '\'' +
            ", savedModelVersionCreationDate='" + savedModelVersionCreationDate + '\'' +
            ", name='" + name + '\'' +
            ", details=" + details +
            '}';
    }
}
