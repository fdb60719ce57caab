/*
 * Forms the root of the item identifier hierarchy that the governance and metrics models use to
 * refer to items. Each concrete subclass is listed in the PolyJSON annotation against its NAME
 * constant, so adding a kind means adding a class and an entry there. Callers branch on the kind
 * through accept, which each concrete class overrides to pass itself to the visitor, so the
 * matching visit overload is chosen at compile time per class.
 */
package com.daltetra.dss_gh.api.models.identifiers;

import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.dss_gh.api.visitors.IDSSItemIdentifierVisitor;

/**
 * The two abstract deployer bases are absent from this list because they can never be
 * instantiated.
 */
@PolyJSON({
    @Mapping(value = DSSProjectIdentifier.class, type = DSSProjectIdentifier.NAME),
    @Mapping(value = DSSBundleIdentifier.class, type = DSSBundleIdentifier.NAME),
    @Mapping(value = DSSDatasetIdentifier.class, type = DSSDatasetIdentifier.NAME),
    @Mapping(value = DSSSavedModelIdentifier.class, type = DSSSavedModelIdentifier.NAME),
    @Mapping(value = DSSRetrievableKnowledgeIdentifier.class, type = DSSRetrievableKnowledgeIdentifier.NAME),
    @Mapping(value = DSSSavedModelVersionIdentifier.class, type = DSSSavedModelVersionIdentifier.NAME),
    @Mapping(value = DSSProjectDeployerInfraIdentifier.class, type = DSSProjectDeployerInfraIdentifier.NAME),
    @Mapping(value = DSSProjectDeployerDeploymentIdentifier.class, type = DSSProjectDeployerDeploymentIdentifier.NAME),
    @Mapping(value = DSSAPIDeployerInfraIdentifier.class, type = DSSAPIDeployerInfraIdentifier.NAME),
    @Mapping(value = DSSAPIDeployerDeploymentIdentifier.class, type = DSSAPIDeployerDeploymentIdentifier.NAME),
})
public abstract class DSSItemIdentifier {

    public abstract void accept(IDSSItemIdentifierVisitor visitor);
    // Declared abstract so that each concrete class must carry a toString other than Object's,
    // either its own or one from a concrete parent.
    public abstract String toString();
}
