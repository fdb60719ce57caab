/*
 * Gathers the governance state of one item: the artifact id and name, the synced and governed
 * flags, the template and current step names, and the validation and production enums.
 */
package com.daltetra.dss_gh.api.models.governance_status;

import java.util.ArrayList;
import java.util.List;

public class GovernanceStatus {
    public String governArtifactId;
    public String governArtifactName;
    public boolean synced;
    public boolean governed;
    public String governanceTemplateName;
    public String currentStepName;
    public ValidationStatus validationStatus;
    /**
     * Starts as an empty list, so callers can append comments without first checking for null.
     */
    public List<GovernanceComment> governanceComments = new ArrayList<>();
    public ProductionStatus productionStatus;
}
