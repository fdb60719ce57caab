/*
 * Holds one governance comment as three plain strings: user, statusDate and comment.
 */
package com.daltetra.dss_gh.api.models.governance_status;

public class GovernanceComment {
    public String user;
    public String statusDate;
    public String comment;
}
