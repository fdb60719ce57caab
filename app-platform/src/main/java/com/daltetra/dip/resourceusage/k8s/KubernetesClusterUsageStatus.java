/*
 * Plain data holder for a cluster id and its pods, each with name, namespace, labels, annotations,
 * phase, host IP and CPU and memory figures.
 */
package com.daltetra.dip.resourceusage.k8s;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KubernetesClusterUsageStatus {

    public static class KubernetesClusterPodsStatus {
        List<PodDescription> pods = new ArrayList<PodDescription>();
    }


    static class PodDescription {
        String name;
        String namespace;
        Map<String, String> labels = new HashMap<>();

        Map<String,String> annotations = new HashMap<>();

        // status
        String phase;
        String hostIP;

        /**
         * Boxed types let each request, limit or current figure be null.
         */
        Integer cpuRequestMillis;
        Long memoryRequestMB;
        Integer cpuLimitMillis;
        Long memoryLimitMB;

        Integer cpuCurrentMillis;
        Long memoryMB;
    }

    public String clusterId;

    public KubernetesClusterPodsStatus podsStatus;
}
