package com.daltetra.dip.security.audit;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.security.SecurityCodes;
import com.daltetra.dip.security.audit.model.AuditTrailTargetSettings;
import com.daltetra.dip.security.audit.model.EventServerTargetSettings;
import com.daltetra.dip.security.audit.model.Log4JTargetSettings;
import com.daltetra.dip.security.audit.targets.AuditTarget;
import com.daltetra.dip.security.audit.targets.EventServerTarget;
import com.daltetra.dip.security.audit.targets.Log4JTarget;

import org.springframework.stereotype.Service;

/**
 * Builds the Log4J and event server targets. No nodes directory is loaded by this program, so an
 * event server target set to configure itself from it fails to build.
 */
@Service
public class AuditTrailTargetFactory implements IAuditTrailTargetFactory {
    /**
     * Every call builds a new target from the given settings.
     */
    @Override
    public AuditTarget build(AuditTrailTargetSettings cfg) throws CodedException {
        if (cfg instanceof Log4JTargetSettings) {
            return new Log4JTarget((Log4JTargetSettings) cfg);
        }
        if (cfg instanceof EventServerTargetSettings) {
            // The install node type is read on every build. The other two arguments are always
            // null here.
            return new EventServerTarget((EventServerTargetSettings) cfg, null, DKUApp.getInstallNodeType(), null);
        }
        // A null cfg matches neither instanceof test, so it fails here with NullPointerException
        // from getClass rather than with the coded exception.
        throw new CodedException(SecurityCodes.ERR_SECURITY_CRUD_INVALID_SETTINGS, "Audit targets of type " + cfg.getClass().getSimpleName() + " are not supported by this program");
    }
}
