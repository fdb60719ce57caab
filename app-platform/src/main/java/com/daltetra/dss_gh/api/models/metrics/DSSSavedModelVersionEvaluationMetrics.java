/*
 * Ties a saved model version identifier to its list of per-metric datapoint groups, which starts
 * empty.
 */
package com.daltetra.dss_gh.api.models.metrics;

import com.daltetra.dss_gh.api.models.identifiers.DSSSavedModelVersionIdentifier;

import java.util.ArrayList;
import java.util.List;

public class DSSSavedModelVersionEvaluationMetrics {

    public DSSSavedModelVersionIdentifier dssSavedModelVersionIdentifier;

    public List<DSSSavedModelVersionEvaluationMetricDatapoints> evaluationMetrics = new ArrayList<>();

    /**
     * Nests the identifier's own toString and the list's element strings, and prints an unset
     * identifier as null.
     */
    @Override
    public String toString() {
        return "DSSSavedModelVersionEvaluationMetrics{" +
            "dssSavedModelVersionIdentifier=" + dssSavedModelVersionIdentifier +
            ", evaluationMetrics=" + evaluationMetrics +
            '}';
    }
}
