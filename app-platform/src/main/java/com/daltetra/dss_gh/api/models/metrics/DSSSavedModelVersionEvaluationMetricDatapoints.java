/*
 * Groups the datapoints recorded for one metric id and marks whether that metric is custom. Build
 * sets the id and flag, and datapoints are appended to the list afterwards.
 */
package com.daltetra.dss_gh.api.models.metrics;

import java.util.ArrayList;
import java.util.List;

public class DSSSavedModelVersionEvaluationMetricDatapoints {

    public String metricId;
    /**
     * Defaults to false when an instance is made without build.
     */
    public boolean isCustom = false;
    public List<DSSMetricDatapoint> datapoints = new ArrayList<>();

    /**
     * Leaves datapoints as a new empty list, so callers append samples to it after building.
     */
    public static DSSSavedModelVersionEvaluationMetricDatapoints build(String metricId, boolean isCustom) {
        DSSSavedModelVersionEvaluationMetricDatapoints dssSavedModelVersionEvaluationMetricDatapoints = new DSSSavedModelVersionEvaluationMetricDatapoints();
        dssSavedModelVersionEvaluationMetricDatapoints.metricId = metricId;
        dssSavedModelVersionEvaluationMetricDatapoints.isCustom = isCustom;
        return dssSavedModelVersionEvaluationMetricDatapoints;
    }

    @Override
    public String toString() {
        // isCustom is wrapped in quotes, and the list prints each element's own toString, for
        // example {metricId='m', isCustom='true', datapoints=[DSSMetricDatapoint{timestamp=1,
        // value=2}]}.
        return "DSSSavedModelVersionEvaluationMetricDatapoints{" +
            "metricId='" + metricId + '\'' +
            ", isCustom='" + isCustom + '\'' +
            ", datapoints=" + datapoints +
            '}';
    }
}
