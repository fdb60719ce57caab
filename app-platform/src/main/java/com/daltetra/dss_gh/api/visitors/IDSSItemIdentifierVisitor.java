/*
 * Visitor over the identifier types, with one visit overload per identifier class. Each overload
 * is a no-op by default, so an implementation overrides only the kinds it cares about and every
 * other kind is silently ignored.
 */
package com.daltetra.dss_gh.api.visitors;

import com.daltetra.dss_gh.api.models.identifiers.DSSAPIDeployerDeploymentIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSAPIDeployerInfraIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSBundleIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSDatasetIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSProjectDeployerDeploymentIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSProjectDeployerInfraIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSProjectIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSRetrievableKnowledgeIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSSavedModelIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSSavedModelVersionIdentifier;

/**
 * The methods are overloads rather than one method, so Java picks among them by the argument's
 * compile-time type. A caller holding a concrete identifier reaches the matching method directly,
 * and adding an identifier type means adding an overload here.
 */
public interface IDSSItemIdentifierVisitor {
    default void visit(DSSProjectIdentifier v) {}
    default void visit(DSSBundleIdentifier v) {}
    default void visit(DSSDatasetIdentifier v) {}
    default void visit(DSSSavedModelIdentifier v) {}
    default void visit(DSSSavedModelVersionIdentifier v) {}
    default void visit(DSSRetrievableKnowledgeIdentifier v) {}
    default void visit(DSSProjectDeployerInfraIdentifier v) {}
    default void visit(DSSProjectDeployerDeploymentIdentifier v) {}
    default void visit(DSSAPIDeployerInfraIdentifier v) {}
    default void visit(DSSAPIDeployerDeploymentIdentifier v) {}
}
