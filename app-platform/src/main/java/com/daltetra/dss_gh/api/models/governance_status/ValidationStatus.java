/*
 * Six validation states; reordering them changes their ordinal values and comparisons.
 */
package com.daltetra.dss_gh.api.models.governance_status;

public enum ValidationStatus {
    NOT_APPLICABLE,
    NOT_VALIDATED,
    IN_VALIDATION,
    APPROVED,
    REJECTED,
    ABANDONED
}
