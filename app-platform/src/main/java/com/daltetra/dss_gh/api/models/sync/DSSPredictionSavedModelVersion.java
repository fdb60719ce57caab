/*
 * Prediction kind of saved model version. It is the only kind here that carries custom metrics and
 * evaluation metric datapoints on top of the shared fields.
 */
package com.daltetra.dss_gh.api.models.sync;

import com.daltetra.dss_gh.api.models.metrics.DSSCustomMetric;
import com.daltetra.dss_gh.api.models.metrics.DSSSavedModelVersionEvaluationMetricDatapoints;

import java.util.ArrayList;
import java.util.List;

public class DSSPredictionSavedModelVersion extends DSSSavedModelVersion {

    /**
     * Also named as defaultType in the PolyJSON mapping on DSSSavedModelVersion.
     */
    public static final String NAME = "prediction";

    public List<DSSCustomMetric> customMetrics = new ArrayList<>();
    public List<DSSSavedModelVersionEvaluationMetricDatapoints> evaluationMetrics = new ArrayList<>();

    /**
     * Selects the prediction overload of visit, so a visitor can reach the two metric lists
     * without a cast.
     */
    public void accept(IDSSSavedModelVersionVisitor v) {
        v.visit(this);
    }

    @Override
    public String toString() {
        return "DSSPredictionSavedModelVersion{" +
            "fullModelVersionId='" + fullModelVersionId + '\'' +
            ", savedModelVersionCreationDate='" + savedModelVersionCreationDate + '\'' +
            ", name='" + name + '\'' +
            ", details=" + details +
            ", customMetrics=" + customMetrics +
            ", evaluationMetrics=" + evaluationMetrics +
            '}';
    }
}
