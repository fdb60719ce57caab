/*
 * Describes one retrievable knowledge item by id, creation date, name and a free-form details map,
 * all of which toString prints.
 */
package com.daltetra.dss_gh.api.models.sync;

import java.util.HashMap;
import java.util.Map;

public class DSSRetrievableKnowledge {
    public String retrievableKnowledgeId;
    /**
     * Held as a plain string, and nothing here parses or checks it.
     */
    public String retrievableKnowledgeCreationDate;
    public String name;

    public Map<String, Object> details = new HashMap<>();

    @Override
    public String toString() {
        return "DSSRetrievableKnowledge{" +
            "retrievableKnowledgeId='" + retrievableKnowledgeId + '\'' +
            ", retrievableKnowledgeCreationDate='" + retrievableKnowledgeCreationDate + '\'' +
            ", name='" + name + '\'' +
            ", details=" + details +
            '}';
    }
}
