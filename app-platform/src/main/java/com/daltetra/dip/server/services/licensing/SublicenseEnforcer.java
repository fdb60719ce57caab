/*
 * Applies a sublicense's per-profile seat caps to licensed profiles. It only ever lowers a limit
 * or replaces a negative one.
 */
package com.daltetra.dip.server.services.licensing;

import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class SublicenseEnforcer {
    public static class StandardSublicense {
        public Map<String, Integer> profileLimits = new HashMap<>();
    }
    
    private StandardSublicense sublicense;
    
    /**
     * The raw JSON is serialized and re-parsed into StandardSublicense. With a null input,
     * restrict has nothing to do.
     */
    public SublicenseEnforcer(JsonObject rawSublicense) {
        if (rawSublicense != null) {
            sublicense = JSON.parse(JSON.json(rawSublicense), StandardSublicense.class);
        }
    }
    
    public void restrict(LimitsStatusComputer.LicenseLimitsStatus status) {
        if (sublicense == null) {
            logger.info("no sublicense");
            return;
        }
        
        assert (status.profileLimits.size() == 0);
        
        logger.debug("There is a sublicense: restricting");
        
        for (LimitsStatusComputer.LicensedProfile lp : status.licensedProfiles.values()) {
            // Profiles absent from the sublicense keep their limit.
            Integer overrideLimit = sublicense.profileLimits.get(lp.profile);
            if (overrideLimit != null) {
                // Example: a limit of 10 with an override of 5 becomes 5, and an override of 20
                // keeps 10. A negative limit always takes the override, such as 20.
                if (lp.licensedLimit >= 0 && overrideLimit >= lp.licensedLimit) {
                    logger.debug("Sublicense, NOT overriding for profile " + lp.profile + " " + lp.licensedLimit + " -> " + overrideLimit);
                } else {
                    logger.debug("Sublicense, overriding for profile " + lp.profile + " " + lp.licensedLimit + " -> " + overrideLimit);
                    lp.licensedLimit = overrideLimit;
                }
            }
        }
    }

    private static Logger logger = Logger.getLogger("dku.licensing.sublicense");
}
