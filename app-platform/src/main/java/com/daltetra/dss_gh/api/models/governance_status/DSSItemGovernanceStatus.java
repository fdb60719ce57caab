/*
 * Pairs one item identifier with its governance status, as public fields left null until set.
 */
package com.daltetra.dss_gh.api.models.governance_status;

import com.daltetra.dss_gh.api.models.identifiers.DSSItemIdentifier;

public class DSSItemGovernanceStatus {
    public DSSItemIdentifier dssItemIdentifier;
    public GovernanceStatus governanceStatus;
}
