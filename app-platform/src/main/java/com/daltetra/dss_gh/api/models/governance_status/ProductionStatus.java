/*
 * Four production states; their declaration order fixes each ordinal and compareTo result.
 */
package com.daltetra.dss_gh.api.models.governance_status;

public enum ProductionStatus {
    NOT_APPLICABLE,
    NOT_IN_PRODUCTION,
    IN_PRODUCTION,
    RETIRED
}
