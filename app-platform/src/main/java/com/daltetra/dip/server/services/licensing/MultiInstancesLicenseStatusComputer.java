/*
 * Computes license usage across several instances at once. For each instance it builds a fresh
 * status from the current licensing status, applies the sublicense, and counts that instance's
 * users on their own. It also gathers each login's profiles across all instances and reduces them
 * to one highest profile per login with getHighestProfile. Those profiles are then counted in a
 * single global status, so a user present on several instances takes one global seat.
 */
package com.daltetra.dip.server.services.licensing;

import com.daltetra.dip.license.LicenseStatusService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

public class MultiInstancesLicenseStatusComputer {
    static class UserAndProfile {
        String login;
        String userProfile;
    }
    public static class InstanceUsageData {
        String instanceId;
        List<UserAndProfile> users = new ArrayList<>();
    }
    
    public static class LicenseUsageComputeQuery {
        List<InstanceUsageData> instances = new ArrayList<>();
    }
    
    public static class InstanceLicensingStatus {
        String instanceId;
        LimitsStatusComputer.LicenseLimitsStatus status;
    }
    
    public static class GlobalLicensingStatus {
        public List<InstanceLicensingStatus> perInstance = new ArrayList<>();
        public LimitsStatusComputer.LicenseLimitsStatus globalStatus;
    }
    
    /**
     * Trial lists passed here are always empty, so trials stays zero in every result.
     */
    public GlobalLicensingStatus compute(LicenseUsageComputeQuery query) {
        GlobalLicensingStatus ret = new GlobalLicensingStatus();
        
        LicenseStatusService.LicensingStatus ls = licenseStatusService.getLicensingStatus();
        
        // Keyed by login, with one entry added per appearance on an instance, so the same profile
        // may repeat.
        Map<String, List<String>> allProfilesPerUser = new HashMap<>();
        
        for (InstanceUsageData iud : query.instances) {
            logger.info("Starting to work for instance " + iud.instanceId);
            InstanceLicensingStatus instanceLicensingStatus = new InstanceLicensingStatus();
            instanceLicensingStatus.instanceId = iud.instanceId;
            ret.perInstance.add(instanceLicensingStatus);
            
            instanceLicensingStatus.status = new LimitsStatusComputer.LicenseLimitsStatus();
            // Parsing and sublicense restriction must come before getLimitsStatus. restrict
            // asserts that profileLimits is still empty, and it lowers the limits that the count
            // then uses.
            LicenseLimitsParser.parseLicensedProfiles(ls, instanceLicensingStatus.status);
            new SublicenseEnforcer(ls.sublicense).restrict(instanceLicensingStatus.status);
            
            List<String> userProfilesOnInstance = new ArrayList<>();
            
            iud.users.stream().forEach(iu -> {
                List<String> iuProfiles = allProfilesPerUser.get(iu.login);
                if (iuProfiles == null) {
                    iuProfiles = new ArrayList<>();
                    allProfilesPerUser.put(iu.login, iuProfiles);
                }
                iuProfiles.add(iu.userProfile);
                
                userProfilesOnInstance.add(iu.userProfile);
            });  
            
            LimitsStatusComputer lsc = new LimitsStatusComputer();
            instanceLicensingStatus.status.profileLimits = lsc.getLimitsStatus(instanceLicensingStatus.status.licensedProfiles.values(), 
                    instanceLicensingStatus.status.fallbackProfile, userProfilesOnInstance, new ArrayList<>());
            
            logger.info("Done to work on instance " + iud.instanceId);
        }
        
        logger.info("Computing global status");
        ret.globalStatus = new LimitsStatusComputer.LicenseLimitsStatus();
        LicenseLimitsParser.parseLicensedProfiles(ls, ret.globalStatus);
        new SublicenseEnforcer(ls.sublicense).restrict(ret.globalStatus);
        List<String> dedupedGlobalProfiles = new ArrayList<>();
        for (Map.Entry<String, List<String>> e : allProfilesPerUser.entrySet()) {
            // Example: a login seen as X on one instance and as Y on another, where Y's
            // demotesFrom lists X, is kept as X.
            String highestProfileForUser = new LimitsStatusComputer().getHighestProfile(ret.globalStatus.licensedProfiles.values(), 
                    e.getValue(), ret.globalStatus.fallbackProfile);
            logger.info("For user " + e.getKey() + " from source profiles " + JSON.log(e.getValue()) + " kept profile " + highestProfileForUser);
            dedupedGlobalProfiles.add(highestProfileForUser);
        }
        LimitsStatusComputer lsc = new LimitsStatusComputer();
        // One entry per login, so the global count is per user rather than per instance account.
        ret.globalStatus.profileLimits = lsc.getLimitsStatus(ret.globalStatus.licensedProfiles.values(), 
                ret.globalStatus.fallbackProfile, dedupedGlobalProfiles, new ArrayList<>());
        
        return ret;
    }
    
    private static DKULogger logger = DKULogger.getLogger("dku.licensing.multiinstance");
    
    @Autowired private LicenseStatusService licenseStatusService;
    
    /**
     * licenseStatusService is filled in here by autowiring, not by the container creating the
     * object.
     */
    public MultiInstancesLicenseStatusComputer() {
        SpringUtils.getInstance().autowire(this);
    }
}
