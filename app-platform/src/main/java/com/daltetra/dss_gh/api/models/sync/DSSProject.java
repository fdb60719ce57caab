/*
 * Describes one project by its identifier, name, creation date, template key and details, and
 * holds its datasets, bundles, saved models and retrievable knowledges as child lists. It
 * implements LoggableAPIResource, so logging sees only the project identifier, while toString
 * prints the child lists in full.
 */
package com.daltetra.dss_gh.api.models.sync;

import com.daltetra.dip.logging.LoggableAPIResource;
import com.daltetra.dss_gh.api.models.identifiers.DSSProjectIdentifier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DSSProject implements LoggableAPIResource {
    public DSSProjectIdentifier dssProjectIdentifier;
    public String name;
    public String projectCreationDate;
    public String templateProjectKey;
    public Map<String, Object> details = new HashMap<>();

    public List<DSSDataset> datasets = new ArrayList<>();
    public List<DSSBundle> bundles = new ArrayList<>();
    /**
     * Each saved model holds its own list of versions, so the project is the root of a two-level
     * tree.
     */
    public List<DSSSavedModel> savedModels = new ArrayList<>();
    public List<DSSRetrievableKnowledge> retrievableKnowledges = new ArrayList<>();

    @Override
    public String toString() {
        return "DSSProject{" +
            "dssProjectIdentifier=" + dssProjectIdentifier +
            ", name='" + name + '\'' +
            ", projectCreationDate='" + projectCreationDate + '\'' +
            ", details=" + details +
            ", datasets=" + datasets +
            ", bundles=" + bundles +
            ", savedModels=" + savedModels +
            ", retrievableKnowledges=" + retrievableKnowledges +
            '}';
    }

    @Override
    public Map<String, Object> getLoggableIdentifiers() {
        // Uses the identifier object itself as the value, and singletonMap accepts it even when it
        // is null.
        return Collections.singletonMap("dssProjectIdentifier", dssProjectIdentifier);
    }
}
