/*
 * Holds one named custom metric with an untyped value and an untyped valuestd, built in one call
 * through the static build factory.
 */
package com.daltetra.dss_gh.api.models.metrics;

public class DSSCustomMetric {

    public String customMetricName;
    public Object value;
    public Object valuestd;

    /**
     * Copies the three arguments into a new instance as given, with no checks, so null arguments
     * stay null.
     */
    public static DSSCustomMetric build(String customMetricName, Object value, Object valuestd) {
        DSSCustomMetric dssCustomMetric = new DSSCustomMetric();
        dssCustomMetric.customMetricName = customMetricName;
        dssCustomMetric.value = value;
        dssCustomMetric.valuestd = valuestd;
        return dssCustomMetric;
    }

    @Override
    public String toString() {
        // Concatenation prints null as "null", so build("auc", 0.91, null) prints
        // DSSCustomMetric{customMetricName='auc', value=0.91, valuestd=null}.
        return "DSSCustomMetric{" +
            "customMetricName='" + customMetricName + '\'' +
            ", value=" + value +
            ", valuestd=" + valuestd +
            '}';
    }
}
