/*
 * Models the profiles a license grants and works out, for a list of user seats, how each profile's
 * limit is used. LicensedProfile holds a profile's seat limit, the profiles whose seats it may
 * borrow (demotesFrom) and permission flags set by chained with-methods. getLimitsStatus first
 * counts users per profile. It then tries, for each profile over its limit, to take spare seats
 * from the profiles in its demotesFrom list, recording any remainder as overQuota, and finally
 * adds trial users. getHighestProfile uses the same demotesFrom lists to pick one profile out of
 * several held by a user.
 */
package com.daltetra.dip.server.services.licensing;

import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Structured information about licensed profiles and methods to compute limit
 * status based on a list of actual user seats.
 */
public class LimitsStatusComputer {
    /**
     * Result for one license: the licensed profiles in insertion order, the per-profile usage
     * built by getLimitsStatus, and the profile that null or unknown user profiles are counted
     * against.
     */
    @UIModel
    public static class LicenseLimitsStatus {
        /**
         * Insertion order matters. Callers pass values() to getLimitsStatus, which resolves
         * over-limit profiles in this order, so earlier profiles get first pick of spare seats.
         */
        public Map<String, LicensedProfile> licensedProfiles = new LinkedHashMap<>();
        public Map<String, UsedProfileLimit> profileLimits = new HashMap<>();
        public String fallbackProfile;
    }
    
    /**
     * Builder-style description of one licensed profile. Each with-method sets a group of related
     * permission flags and returns this so calls can be chained; flags that no call sets stay
     * false.
     */
    @UIModel
    public static class LicensedProfile {
        LicensedProfile() {}
        
        /**
         * Only mayAccessAI starts true here, and withNoAIAccess is the one method that clears it.
         */
        LicensedProfile(String profile) {
            this.profile = profile;
            
            this.mayAccessAI = true;
        }
        /**
         * A negative limit makes getLimitsStatus skip the over-limit check for this profile, so it
         * never gains overQuota.
         */
        public LicensedProfile withLimit(int licensedLimit) {
            this.licensedLimit = licensedLimit;
            return this;
        }
        
        public LicensedProfile withNoAdminability() {
            this.mayAdmin = false;
            return this;
        }
        public LicensedProfile withAdminability() {
            this.mayAdmin = true;
            return this;
        }
        
        public LicensedProfile withoutAnyCode() {
            this.mayRegularCode = false;
            this.maySQL = false;
            return this;
        } 
        public LicensedProfile withSQLCodeOnly() {
            this.mayRegularCode = false;
            this.maySQL = true;
            return this;
        } 
        public LicensedProfile withAllCode() {
            this.mayRegularCode = true;
            this.maySQL = true;
            return this;
        } 
        
        public LicensedProfile withNoAdvancedCoding() {
            this.mayGitInProjectLibraries = false;
            this.mayWebapps = false;
            this.mayCodeStudios = false;
            this.mayWritePlugins = false;
            return this;
        }
        public LicensedProfile withFullAdvancedCoding() {
            this.mayGitInProjectLibraries = true;
            this.mayWebapps = true;
            this.mayCodeStudios = true;
            this.mayWritePlugins = true;
            return this;
        }
        
        public LicensedProfile withNoVisualML() {
            this.mayVisualML = false;
            this.mayAdvancedVisualML = false;
            this.mayEDA = false;
            return this;
        }
        
        public LicensedProfile withNoVisualMLExceptEDA() {
            this.mayVisualML = false;
            this.mayAdvancedVisualML = false;
            this.mayEDA = true;
            return this;
        }
        
        public LicensedProfile withBasicVisualML() {
            this.mayVisualML = true;
            this.mayAdvancedVisualML = false;
            this.mayEDA = true;
            return this;
        }
        
        public LicensedProfile withFullVisualML() {
            this.mayVisualML = true;
            this.mayAdvancedVisualML = true;
            this.mayEDA = true;
            return this;
        }
        
        public LicensedProfile withNoLLMMesh() {
            this.mayLLMMeshPoweredRecipes = false;
            this.mayBasicLLMMesh = false;
            this.mayFullLLMMesh = false;
            this.mayReviewAgent = false;
            return this;
        } 
        
        public LicensedProfile withNoLLMMeshExceptAgentReview() {
            this.mayLLMMeshPoweredRecipes = false;
            this.mayBasicLLMMesh = false;
            this.mayFullLLMMesh = false;
            this.mayReviewAgent = true;
            return this;
        } 
        
        public LicensedProfile withOnlyLLMMeshPoweredRecipesAndAgentReview() {
            this.mayLLMMeshPoweredRecipes = true;
            this.mayReviewAgent = true;
            
            this.mayBasicLLMMesh = false;
            this.mayFullLLMMesh = false;
            
            return this;
        } 
        
        public LicensedProfile withBasicLLMMesh() {
            this.mayLLMMeshPoweredRecipes = true;
            this.mayReviewAgent = true;
            
            this.mayBasicLLMMesh = true;
            this.mayFullLLMMesh = false;
            
            return this;
        } 
        
        public LicensedProfile withFullLLMMesh() {
            this.mayLLMMeshPoweredRecipes = true;
            this.mayReviewAgent = true;
            
            this.mayBasicLLMMesh = true;
            this.mayFullLLMMesh = true;
            
            return this;
        } 
        
        
        public LicensedProfile withNoProjectAccess() {
            this.mayReadProjectContent = false;
            this.mayWriteProjectContent = false;
            this.mayWriteDashboards = false;
            this.mayWriteWiki = false;
            
            return this;
        } 
        public LicensedProfile withProjectReadAccessOnly() {
            this.mayReadProjectContent = true;
            this.mayWriteProjectContent = false;
            this.mayWriteDashboards = false;
            this.mayWriteWiki = false;
            
            return this;
        } 
        public LicensedProfile withProjectReadAccessAndDashboardWriteAndWikiWrite() {
            this.mayReadProjectContent = true;
            this.mayWriteProjectContent = false;
            this.mayWriteDashboards = true;
            this.mayWriteWiki = true;
            
            return this;
        } 
        
        public LicensedProfile withFullProjectAccess() {
            this.mayReadProjectContent = true;
            this.mayWriteProjectContent = true;
            this.mayWriteDashboards = true;
            this.mayWriteWiki = true;
            
            return this;
        } 
        
        public LicensedProfile withNoGovernAccess() {
            this.mayReadGovern = false;
            this.mayWriteGovern = false;
            this.mayCreateGovernBlueprints = false;
            
            return this;
        }
        public LicensedProfile withReadOnlyGovernAccess() {
            this.mayReadGovern = true;
            this.mayWriteGovern = false;
            this.mayCreateGovernBlueprints = false;
            
            return this;
        }
        public LicensedProfile withReadWriteGovernAccess() {
            this.mayReadGovern = true;
            this.mayWriteGovern = true;
            this.mayCreateGovernBlueprints = false;
            
            return this;
        }
        public LicensedProfile withFullGovernAccessIncludingBlueprints() {
            this.mayReadGovern = true;
            this.mayWriteGovern = true;
            this.mayCreateGovernBlueprints = true;
            
            return this;
        }
        
        public LicensedProfile withNoStoriesAccess() {
            this.mayReadStories = false;
            this.mayWriteStories = false;
            return this;
        }
        
        public LicensedProfile withReadWriteStoriesAccess() {
            this.mayReadStories = true;
            this.mayWriteStories = true;
            return this;
        }
        
        public LicensedProfile withNoAIAccess() {
            this.mayAccessAI = false;
            return this;
        }
        
        public String profile;
        /**
         * Profiles whose unused seats may be given to users of this profile, tried in list order
         * by getLimitsStatus; getHighestProfile treats the profiles listed here as ranking above
         * this one.
         */
        public List<String> demotesFrom = new ArrayList<>();
        
        public int licensedLimit;
        
        public boolean mayAdmin;
        
        public boolean mayRegularCode;
        public boolean maySQL;
        
        public boolean mayGitInProjectLibraries;
        public boolean mayWebapps;
        public boolean mayCodeStudios;
        public boolean mayWritePlugins;
        
        public boolean mayVisualML;
        public boolean mayAdvancedVisualML;
        public boolean mayEDA;
        
        public boolean mayLLMMeshPoweredRecipes;
        public boolean mayBasicLLMMesh;
        public boolean mayFullLLMMesh;
        public boolean mayReviewAgent;
        
        public boolean mayReadProjectContent;
        public boolean mayWriteProjectContent;
        public boolean mayWriteDashboards;
        public boolean mayWriteWiki;
        
        public boolean mayReadGovern;
        public boolean mayWriteGovern;
        public boolean mayCreateGovernBlueprints;
        
        public boolean mayReadStories;
        public boolean mayWriteStories;
        
        public boolean mayAccessAI;
    }
    
    /**
     * Usage counters for one profile, filled by getLimitsStatus. A profile can act on both sides
     * of a demotion: as receiver it tracks limitWithDemoted, demotedFromOther and demotedFrom, and
     * as giver it tracks demotedToOther, demotedTo and countWithDemotedTo.
     */
    public static class UsedProfileLimit {
        public String profile;
        LicensedProfile licensed;
        /**
         * Non-trial users whose profile resolved to this one, including those redirected to the
         * fallback profile.
         */
        int directCount;
        int demotedToOther;
        public int overQuota; // Users of this seat that could not be covered, even by demotion
        int countWithDemotedTo; // My seat plus I give seats to others
        Set<String> demotedTo = new HashSet<>();
        int demotedFromOther;
        Set<String> demotedFrom = new HashSet<>();
        int limitWithDemoted; // Seats that others give me by demotion
        /**
         * Trial users, counted after demotion, so they never affect borrowed seats or overQuota.
         */
        int trials;
    }
    
    /**
     * Picks the single profile to count for a user who holds several, for example across
     * instances. A profile is the highest when none of the user's other profiles appears in its
     * demotesFrom list.
     */
    public String getHighestProfile(Collection<LicensedProfile> licensedProfiles, Collection<String> profiles, String fallbackProfile) {
        // Only checked when assertions are enabled; with assertions off, an empty collection skips
        // the loop and reaches the final throw.
        assert(!profiles.isEmpty());
        
        Map<String, LicensedProfile> licensedProfilesMap = licensedProfiles.stream()
            .collect(Collectors.toMap(lp -> lp.profile, lp -> lp));
        
        Set<String> uniqueProfiles = Sets.newHashSet(profiles);
        // A single distinct profile is returned as is, even a special or unlicensed one, without
        // consulting the licensed profiles.
        if (uniqueProfiles.size() == 1) {
            return uniqueProfiles.iterator().next();
        }
        for (String profile : uniqueProfiles) {
            // When a user holds several profiles, the AI access and technical account profiles are
            // never chosen.
            if (AI_ACCESS_USER_PROFILE.equals(profile) || TECHNICAL_ACCOUNT_PROFILE.equals(profile)) {
                continue;
            }
            // An unlicensed profile is evaluated as the fallback profile, but the candidate set
            // still holds the original name.
            if (!licensedProfilesMap.containsKey(profile)) {
                logger.infoV("User profile %s not found in licensed profiles, falling back to %s", profile, fallbackProfile);
                profile = fallbackProfile;
            }
            List<String> demotesFrom = licensedProfilesMap.get(profile).demotesFrom;
            // Example: the user holds A and B, and B's demotesFrom is [A]. B's view is {A}, so B
            // is passed over; if A's demotesFrom lacks B, A's view is empty and A is returned.
            Sets.SetView<String> view = Sets.intersection(Sets.newHashSet(demotesFrom), uniqueProfiles);
            
            if (logger.isTraceEnabled()) logger.trace("Profile " + profile + " demotes from " + JSON.log(view) + " among " + JSON.log(uniqueProfiles));
            
            if (view.isEmpty()) {
                logger.trace(() -> "--> It's the highest");
                return profile;
                
            }
        }
        
        // Reached when every candidate is skipped or outranked, as with an empty input.
        throw new Error("failed to find highest profile among " + JSON.log(uniqueProfiles));
    }
    
    /**
     * Builds one UsedProfileLimit per licensed profile and fills it in three passes that must run
     * in order: direct counts, then demotion (which reads those counts), then trials.
     * licensedProfiles is iterated twice, so it must be re-iterable.
     */
    public Map<String, UsedProfileLimit> getLimitsStatus(Iterable<LicensedProfile> licensedProfiles, String fallbackProfile, 
            List<String> userProfilesWithoutTrials, List<String> trialProfiles) {
        Map<String, UsedProfileLimit> profileLimits = new HashMap<>();
        
        try {
            for (LicensedProfile lp : licensedProfiles) {
                UsedProfileLimit upl = new UsedProfileLimit();
                upl.licensed = lp;
                upl.profile = lp.profile;
                // A repeated profile name replaces the earlier entry.
                profileLimits.put(lp.profile, upl);
            }
    
            logger.trace(() -> "getLimitsStatus. Init: " + JSON.log(profileLimits));
            
            // First compute direct license counts
            for (String userProfile : userProfilesWithoutTrials) {
                // A null or unlicensed user profile is counted against fallbackProfile. Only a
                // missing fallback entry aborts the computation.
                userProfile = userProfile == null ? fallbackProfile : userProfile;
                UsedProfileLimit upl = profileLimits.get(userProfile);
                if (upl == null) { // Unknown profile: use the fallback one
                    userProfile = fallbackProfile;
                    upl = profileLimits.get(userProfile);
                    if (upl == null) {
                        throw new LicenseLimitException("Unknown profile " + userProfile);
                    }
                }
                upl.directCount++;
                // countWithDemotedTo starts equal to directCount and grows as this profile gives
                // seats away, so it measures how many of its licensed seats are taken.
                upl.countWithDemotedTo++; // By default, you get your seat as well
            }
            
            // Then attempt to demote as needed
            logger.trace(() -> "getLimitsStatus. After direct counts: " + JSON.log(profileLimits));
            
            // Profiles are handled in iteration order, and seats given away here are no longer
            // available to profiles handled later.
            for (LicensedProfile lp : licensedProfiles) {
                UsedProfileLimit upl = profileLimits.get(lp.profile);
                assert(upl != null);
                
                // Only profiles with a non-negative limit and more direct users than that limit
                // need seats from others.
                if (lp.licensedLimit > -1 && upl.directCount > lp.licensedLimit) {
                    logger.trace(() -> "Have too many " + lp.profile + " licensed=" + lp.licensedLimit + " counted=" + upl.directCount);
                    // One attempt per missing seat. Example: a limit of 2 with 5 direct users
                    // gives 3 attempts. If the only demotesFrom profile has limit 4 and
                    // countWithDemotedTo 2, two seats are borrowed (its count goes to 3, then 4),
                    // and the third attempt adds 1 to overQuota.
                    for (int missing = 0; missing < (upl.directCount - lp.licensedLimit); ++missing) {
                        boolean couldDemote = false;
                        // The first listed profile with a spare seat supplies it, and the break
                        // limits each attempt to one seat.
                        for (String demoteFrom : lp.demotesFrom) {
                            logger.trace(() -> "Trying to demote a " + demoteFrom + " to fulfill a " + lp.profile + " seat");
                            UsedProfileLimit demoteFromLimit = profileLimits.get(demoteFrom);
                            assert(demoteFromLimit != null);
                            // A giver is full once its own users plus the seats it already gave
                            // reach its licensed limit.
                            if (demoteFromLimit.countWithDemotedTo >= demoteFromLimit.licensed.licensedLimit) {
                                continue;
                            }
                            
                            logger.trace(() -> "Demoting a " + demoteFrom + " to make up a missing " + lp.profile);
                            
                            // Giver and receiver are updated together so both sides of each
                            // demotion stay in step.
                            demoteFromLimit.demotedTo.add(lp.profile);
                            ++demoteFromLimit.demotedToOther;
                            ++demoteFromLimit.countWithDemotedTo;
                            
                            ++upl.limitWithDemoted;
                            ++upl.demotedFromOther;
                            upl.demotedFrom.add(demoteFrom);
                            
                            couldDemote = true;
                            break;
                        }
                        if (couldDemote) {
                            logger.trace(() -> "Managed to demote to a missing " + lp.profile);
                        } else {
                            logger.trace(() -> "Did not manage to demote to a missing " + lp.profile);
                            // No listed profile had a spare seat, so this user stays uncovered.
                            ++upl.overQuota;
                        }
                    }
                }
            }
            
            // Trials
            for (String userProfile : trialProfiles) {
                // Trials resolve profiles the same way as direct users but only raise the trials
                // counter.
                userProfile = userProfile == null ? fallbackProfile : userProfile;
                UsedProfileLimit upl = profileLimits.get(userProfile);
                if (upl == null) {
                    userProfile = fallbackProfile;
                    upl = profileLimits.get(userProfile);
                    if (upl == null) {
                        throw new LicenseLimitException("Unknown profile " + userProfile);
                    }
                }
                upl.trials++;
            }
            
            logger.trace(() -> "getLimitsStatus. At end: " + JSON.log(profileLimits));
        } catch (Exception e) {
            logger.error("Failed to compute licensing limits", e);
        }
        
        return profileLimits;
    }
    
    /**
     * Checked exception raised inside getLimitsStatus; that method's own catch handles it, so it
     * does not escape.
     */
    public static class LicenseLimitException extends Exception {
        private static final long serialVersionUID = 1L;

        public LicenseLimitException(String message) {
            super(message);
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.licensing.enforcement");
    
    /**
     * Profile names given special treatment: getHighestProfile skips the AI access and technical
     * account profiles when a user holds several.
     */
    public static final String NONE_PROFILE = "NONE";
    public static final String AI_ACCESS_USER_PROFILE = "AI_ACCESS_USER";
    public static final String TECHNICAL_ACCOUNT_PROFILE = "TECHNICAL_ACCOUNT";
}
