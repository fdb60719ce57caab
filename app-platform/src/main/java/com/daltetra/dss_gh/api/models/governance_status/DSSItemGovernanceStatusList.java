/*
 * Wraps a list of per-item governance statuses, which starts empty rather than null.
 */
package com.daltetra.dss_gh.api.models.governance_status;

import java.util.ArrayList;
import java.util.List;

public class DSSItemGovernanceStatusList {
    public List<DSSItemGovernanceStatus> dssItemGovernanceStatuses = new ArrayList<>();
}
