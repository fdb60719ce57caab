/*
 * Fixed set of license kinds, annotated with UIModel; NONE, UNKNOWN and OTHER sit beside the
 * specific kinds.
 */
package com.daltetra.dip.server.services;

import com.daltetra.j2ts.annotations.UIModel;

@UIModel
public enum InstanceLicenseKind {
    NONE,
    UNKNOWN,
    DALTETRA_INTERNAL,
    COMMUNITY,

    CUSTOMER_EVAL,
    CUSTOMER_PROD,
    SAAS_TRIAL,
    SAAS_TRAINING,
    PARTNER_NFR,
    ACADEMIC_STUDENT,
    DALTETRA_ONLINE,
    OTHER;
}
