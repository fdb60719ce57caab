/*
 * Holds the configured list of audit targets, starting empty rather than null.
 */
package com.daltetra.dip.security.audit.model;

import com.daltetra.j2ts.annotations.UIModel;

import java.util.ArrayList;
import java.util.List;

@UIModel
public class AuditTrailSettings {
    public List<AuditTrailTargetSettings> targets = new ArrayList<>();
}
