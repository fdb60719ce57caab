/*
 * Visitor over the five saved model version kinds. Each overload does nothing by default, so an
 * implementation overrides only the kinds it handles.
 */
package com.daltetra.dss_gh.api.models.sync;

public interface IDSSSavedModelVersionVisitor {
    default void visit(DSSPredictionSavedModelVersion v) {}
    default void visit(DSSClusteringSavedModelVersion v) {}
    default void visit(DSSFineTuningSavedModelVersion v) {}
    default void visit(DSSAgentSavedModelVersion v) {}
    default void visit(DSSAugmentedSavedModelVersion v) {}
}
