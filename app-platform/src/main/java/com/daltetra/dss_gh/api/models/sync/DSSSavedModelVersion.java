/*
 * Shared base for saved model versions: it holds id, creation date, name and details. It declares
 * accept so that code can branch on the concrete kind through IDSSSavedModelVersionVisitor instead
 * of instanceof checks.
 */
package com.daltetra.dss_gh.api.models.sync;

import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;

import java.util.HashMap;
import java.util.Map;

/**
 * Pairs each of the five subclasses with the NAME tag it defines, and names the prediction tag as
 * defaultType.
 */
@PolyJSON(value = {
    @Mapping(value = DSSPredictionSavedModelVersion.class, type = DSSPredictionSavedModelVersion.NAME),
    @Mapping(value = DSSClusteringSavedModelVersion.class, type = DSSClusteringSavedModelVersion.NAME),
    @Mapping(value = DSSFineTuningSavedModelVersion.class, type = DSSFineTuningSavedModelVersion.NAME),
    @Mapping(value = DSSAgentSavedModelVersion.class, type = DSSAgentSavedModelVersion.NAME),
    @Mapping(value = DSSAugmentedSavedModelVersion.class, type = DSSAugmentedSavedModelVersion.NAME)
}, defaultType = DSSPredictionSavedModelVersion.NAME)
public abstract class DSSSavedModelVersion {
    public String fullModelVersionId;
    public String savedModelVersionCreationDate;
    public String name;

    public Map<String, Object> details = new HashMap<>();

    // Each subclass implements this by calling v.visit(this), and overload resolution then picks
    // the visit method for that subclass's type.
    public abstract void accept(IDSSSavedModelVersionVisitor v);

    @Override
    public String toString() {
        return "DSSSavedModelVersion{" +
            "fullModelVersionId='" + fullModelVersionId + '\'' +
            ", savedModelVersionCreationDate='" + savedModelVersionCreationDate + '\'' +
            ", name='" + name + '\'' +
            ", details=" + details +
            '}';
    }
}
