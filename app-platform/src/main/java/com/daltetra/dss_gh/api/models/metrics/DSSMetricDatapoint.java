/*
 * One metric sample: a long timestamp paired with an untyped value.
 */
package com.daltetra.dss_gh.api.models.metrics;

public class DSSMetricDatapoint {

    /**
     * Stays 0 unless it is set directly or through build.
     */
    public long timestamp;

    public Object value;

    public static DSSMetricDatapoint build(long timestamp, Object value) {
        DSSMetricDatapoint dssMetricDatapoint = new DSSMetricDatapoint();
        dssMetricDatapoint.timestamp = timestamp;
        dssMetricDatapoint.value = value;
        return dssMetricDatapoint;
    }

    @Override
    public String toString() {
        // For example, build(1000L, 3) prints DSSMetricDatapoint{timestamp=1000, value=3}.
        return "DSSMetricDatapoint{" +
                "timestamp=" + timestamp +
                ", value=" + value +
                '}';
    }
}
