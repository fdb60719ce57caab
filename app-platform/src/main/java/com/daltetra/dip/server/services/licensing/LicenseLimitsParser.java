/*
 * Turns the properties of a parsed license into the set of user profiles the server enforces and
 * writes them into a LicenseLimitsStatus. parseLicensedProfiles wraps the license properties in
 * Params and uses the licenseLimitsVersion and standardOffer keys to pick exactly one branch. That
 * branch builds LicensedProfile entries with their rights, seat limits and demotesFrom lists, then
 * sets the fallback profile. Every branch except the community one, version 4 and the unrecognised
 * case also adds an AI_ACCESS_USER profile through addAIAccessUserProfile. addNoneProfile is a
 * separate entry point that adds an unlimited NONE profile when none is present. Both public
 * methods change the objects passed in rather than returning new ones.
 */
package com.daltetra.dip.server.services.licensing;

import com.daltetra.dip.license.LicenseStatusService.LicensingStatus;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer.LicenseLimitsStatus;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer.LicensedProfile;
import com.daltetra.dip.utils.Params;
import com.google.common.collect.Lists;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Companion class for {@link LimitsStatusComputer} with code for parsing license and
 * creating {@link LimitsStatusComputer.LicenseLimitsStatus}, which is used for user profile enforcement.
 */
public class LicenseLimitsParser {
    /** Check which license profiles are available */
    public static void parseLicensedProfiles(LicensingStatus ls, LicenseLimitsStatus ret) {
        // Every read below goes through this wrapper over the license's property map. Both
        // arguments are changed: ls receives trialsExplicitlyEnabled, and ret receives the
        // profiles and the fallback.
        Params params = new Params(ls.licenseContent.properties);

        // These two keys select the branch below. The branches are tested in a fixed order, so the
        // first match wins and later ones are never consulted. For example, a community license
        // whose licenseLimitsVersion is "4" still gets the single DESIGNER profile.
        String standardOffer = params.getParam("standardOffer", null);
        String licenseLimitsVersion = params.getParam("licenseLimitsVersion", null);

        // This is set before the branching, so it is recorded on every path, including the one
        // that only logs a warning. An absent key means false.
        ls.trialsExplicitlyEnabled = params.getBoolParam("trialsEnabled", false);

        // This test comes first, so the community and trial flags override whatever
        // licenseLimitsVersion or standardOffer the license carries.
        if(ls.community || ls.ceEntrepriseTrial || "lite".equals(licenseLimitsVersion)) {
            // Community license = one design profile
            int licensedDesigners = params.getIntParam("maxDesigners", 3);
            // This is a single profile with every right. With no maxDesigners key, the limit is 3
            // seats. No AI_ACCESS_USER profile is added in this branch.
            LicensedProfile ds = new LicensedProfile("DESIGNER")
                    .withAdminability().withAllCode().withFullAdvancedCoding().withFullVisualML().withFullLLMMesh().withFullProjectAccess().withFullGovernAccessIncludingBlueprints().withNoStoriesAccess();
            ds.licensedLimit = licensedDesigners;
            ret.licensedProfiles.put(ds.profile, ds);
            // DESIGNER is the only profile registered here, so it must also be the fallback.
            ret.fallbackProfile = "DESIGNER";
        }  else if(licenseLimitsVersion == null && standardOffer == null) {
            // Legacy licenses: max total users, and max data scientists
            int licenseMaxTotal = params.getIntParam("maxTotalUsers", -1);
            int licenseMaxAnalysts = params.getIntParam("maxAnalysts", -1);

            // All three limits stay at -1 unless both legacy keys are present. -1 is the same
            // value addNoneProfile uses for unlimited seats.
            int maxDS = -1, maxAnalysts = -1, maxReaders = -1;

            // Both keys must be present; if either is missing, all three limits keep -1. Example:
            // maxTotalUsers=10 and maxAnalysts=3 give 3 DATA_SCIENTIST seats, 7 READER seats and 0
            // DATA_ANALYST seats.
            if (licenseMaxTotal >= 0 && licenseMaxAnalysts >= 0) {
                // Legacy licenses: max total users, and max *data scientists* will be treated as DESIGN users
                maxDS = licenseMaxAnalysts;
                maxReaders = licenseMaxTotal - licenseMaxAnalysts;
                maxAnalysts = 0;
            }
            // This has the same rights as the community DESIGNER, under the DATA_SCIENTIST name
            // that legacy licenses use.
            LicensedProfile ds = new LicensedProfile("DATA_SCIENTIST").withAdminability().withAllCode().withFullAdvancedCoding().withFullVisualML().withFullLLMMesh().withFullProjectAccess().withFullGovernAccessIncludingBlueprints().withNoStoriesAccess();
            ds.licensedLimit= maxDS;
            ret.licensedProfiles.put(ds.profile, ds);

            LicensedProfile analyst = new LicensedProfile("DATA_ANALYST").withAdminability().withSQLCodeOnly().withNoAdvancedCoding().withNoVisualMLExceptEDA().withOnlyLLMMeshPoweredRecipesAndAgentReview().withFullProjectAccess().withReadWriteGovernAccess().withNoStoriesAccess();
            analyst.licensedLimit= maxAnalysts;
            // Each narrower profile lists in demotesFrom the broader profiles registered before it
            // in this branch. Here the analyst sits directly below DATA_SCIENTIST.
            analyst.demotesFrom.add("DATA_SCIENTIST");
            ret.licensedProfiles.put(analyst.profile, analyst);

            LicensedProfile reader = new LicensedProfile("READER").withNoAdminability().withoutAnyCode().withNoAdvancedCoding().withNoVisualML().withNoLLMMesh().withProjectReadAccessOnly().withNoGovernAccess().withNoStoriesAccess();
            reader.licensedLimit = maxReaders;
            // READER lists both higher profiles, so the chain here runs DATA_SCIENTIST, then
            // DATA_ANALYST, then READER.
            reader.demotesFrom.add("DATA_SCIENTIST");
            reader.demotesFrom.add("DATA_ANALYST");
            ret.licensedProfiles.put(reader.profile, reader);

            // This is added after the role chain. AI_ACCESS_USER appears in no demotesFrom list,
            // so it stands outside that chain.
            addAIAccessUserProfile(ret, params);

            // Legacy licenses: new users are readers by default
            ret.fallbackProfile = "READER";
        } else if("3".equals(licenseLimitsVersion)) {
            // In version 3, every seat count defaults to -1 except maxAIConsumers, which defaults
            // to 0, so an absent key decides the fallback below.
            int licensedReaders = params.getIntParam("maxReaders", -1);
            int licensedAIConsumers = params.getIntParam("maxAIConsumers", 0);
            int licensedAnalysts = params.getIntParam("maxAnalysts", -1);
            int licensedScientists = params.getIntParam("maxDataScientists", -1);

            // Unlike the legacy branch, the three working profiles here get read-write stories
            // access; READER still gets none.
            LicensedProfile ds = new LicensedProfile("DATA_SCIENTIST").withAdminability().withAllCode().withFullAdvancedCoding().withFullVisualML().withFullLLMMesh().withFullProjectAccess().withFullGovernAccessIncludingBlueprints().withReadWriteStoriesAccess();
            ds.licensedLimit= licensedScientists;
            ret.licensedProfiles.put(ds.profile, ds);

            LicensedProfile analyst = new LicensedProfile("DATA_ANALYST").withAdminability().withSQLCodeOnly().withNoAdvancedCoding().withNoVisualMLExceptEDA().withOnlyLLMMeshPoweredRecipesAndAgentReview().withFullProjectAccess().withReadWriteGovernAccess().withReadWriteStoriesAccess();
            analyst.licensedLimit= licensedAnalysts;
            analyst.demotesFrom.add("DATA_SCIENTIST");
            ret.licensedProfiles.put(analyst.profile, analyst);

            // AI_CONSUMER sits between the analyst and READER and is always registered, even with
            // 0 seats.
            LicensedProfile aic = new LicensedProfile("AI_CONSUMER").withNoAdminability().withoutAnyCode().withNoAdvancedCoding().withNoVisualML().withNoLLMMeshExceptAgentReview().withProjectReadAccessOnly().withNoGovernAccess().withReadWriteStoriesAccess().withLimit(licensedAIConsumers);
            aic.demotesFrom.add("DATA_SCIENTIST");
            aic.demotesFrom.add("DATA_ANALYST");
            ret.licensedProfiles.put(aic.profile, aic);

            LicensedProfile reader = new LicensedProfile("READER").withNoAdminability().withoutAnyCode().withNoAdvancedCoding().withNoVisualML().withNoLLMMesh().withProjectReadAccessOnly().withNoGovernAccess().withNoStoriesAccess();
            reader.licensedLimit = licensedReaders;
            reader.demotesFrom.add("DATA_SCIENTIST");
            reader.demotesFrom.add("DATA_ANALYST");
            reader.demotesFrom.add("AI_CONSUMER");
            ret.licensedProfiles.put(reader.profile, reader);

            addAIAccessUserProfile(ret, params);

            // New users fall back to AI_CONSUMER only when at least one such seat is licensed.
            // With the default of 0, they fall back to READER, which this branch always registers.
            if (licensedAIConsumers > 0) {
                ret.fallbackProfile = "AI_CONSUMER";
            } else {
                ret.fallbackProfile = "READER";
            }
        } else if("SAER".equals(licenseLimitsVersion)) {
            // This uses the same layout as version 3, plus an EXPLORER profile between
            // DATA_ANALYST and AI_CONSUMER. Seat defaults follow version 3.
            int licensedReaders = params.getIntParam("maxReaders", -1);
            int licensedAIConsumers = params.getIntParam("maxAIConsumers", 0);
            int licensedExplorers = params.getIntParam("maxExplorers", -1);
            int licensedAnalysts = params.getIntParam("maxAnalysts", -1);
            int licensedScientists = params.getIntParam("maxDataScientists", -1);

            LicensedProfile ds = new LicensedProfile("DATA_SCIENTIST").withAdminability().withAllCode().withFullAdvancedCoding().withFullVisualML().withFullLLMMesh().withFullProjectAccess().withFullGovernAccessIncludingBlueprints().withReadWriteStoriesAccess();
            ds.licensedLimit= licensedScientists;
            ret.licensedProfiles.put(ds.profile, ds);

            LicensedProfile analyst = new LicensedProfile("DATA_ANALYST").withAdminability().withSQLCodeOnly().withNoAdvancedCoding().withNoVisualMLExceptEDA().withOnlyLLMMeshPoweredRecipesAndAgentReview().withFullProjectAccess().withReadWriteGovernAccess().withReadWriteStoriesAccess();
            analyst.licensedLimit= licensedAnalysts;
            analyst.demotesFrom.add("DATA_SCIENTIST");
            ret.licensedProfiles.put(analyst.profile, analyst);

            // EXPLORER can read projects and write dashboards and wikis, has read-only govern
            // access, and demotes from both working profiles.
            LicensedProfile explorer = new LicensedProfile("EXPLORER").withNoAdminability().withoutAnyCode().withNoAdvancedCoding().withNoVisualML().withNoLLMMeshExceptAgentReview().withProjectReadAccessAndDashboardWriteAndWikiWrite().withReadOnlyGovernAccess().withReadWriteStoriesAccess();
            explorer.licensedLimit = licensedExplorers;
            explorer.demotesFrom.add("DATA_SCIENTIST");
            explorer.demotesFrom.add("DATA_ANALYST");
            ret.licensedProfiles.put(explorer.profile, explorer);

            LicensedProfile aic = new LicensedProfile("AI_CONSUMER").withNoAdminability().withoutAnyCode().withNoAdvancedCoding().withNoVisualML().withNoLLMMeshExceptAgentReview().withProjectReadAccessOnly().withNoGovernAccess().withReadWriteStoriesAccess().withLimit(licensedAIConsumers);
            aic.demotesFrom.add("DATA_SCIENTIST");
            aic.demotesFrom.add("DATA_ANALYST");
            aic.demotesFrom.add("EXPLORER");
            ret.licensedProfiles.put(aic.profile, aic);

            LicensedProfile reader = new LicensedProfile("READER").withNoAdminability().withoutAnyCode().withNoAdvancedCoding().withNoVisualML().withNoLLMMesh().withProjectReadAccessOnly().withNoGovernAccess().withNoStoriesAccess();
            reader.licensedLimit = licensedReaders;
            reader.demotesFrom.add("DATA_SCIENTIST");
            reader.demotesFrom.add("DATA_ANALYST");
            // READER lists all four profiles above it, EXPLORER included, so any of them can be
            // demoted to it.
            reader.demotesFrom.add("EXPLORER");
            reader.demotesFrom.add("AI_CONSUMER");
            ret.licensedProfiles.put(reader.profile, reader);

            addAIAccessUserProfile(ret, params);

            // This is the same fallback rule as version 3: AI_CONSUMER when its seat count is
            // positive, READER otherwise.
            if (licensedAIConsumers > 0) {
                ret.fallbackProfile = "AI_CONSUMER";
            } else {
                ret.fallbackProfile = "READER";
            }
        } else if ("2018-1".equals(licenseLimitsVersion) || is2021OrFY23OrFY24StandardOffer(standardOffer)) {
            // Either 2018-1 licenses, or 2021 / FY23 / FY24 standard offers
            int licensedExplorers = params.getIntParam("maxExplorers", -1);
            // A missing key leaves -1 here. PLATFORM_ADMIN, VISUAL_DESIGNER and READER treat that
            // -1 as a signal to skip the profile entirely, while DESIGNER, EXPLORER and
            // AI_CONSUMER are always built.
            int licensedDesigners = params.getIntParam("maxDesigners", -1);
            int licensedVisualDesigners = params.getIntParam("maxVisualDesigners", -1);
            int licensedPlatformAdmins = params.getIntParam("maxPlatformAdmins", -1);
            int licensedAIConsumers = params.getIntParam("maxAIConsumers", 0);
            int licensedReaders = params.getIntParam("maxReaders", -1);

            // DESIGNER is the top profile in this branch. It is the only profile named in the
            // demotesFrom list of every profile below it.
            LicensedProfile ds = new LicensedProfile("DESIGNER").withAdminability().withAllCode().withFullAdvancedCoding().withFullVisualML().withFullLLMMesh().withFullProjectAccess().withFullGovernAccessIncludingBlueprints().withReadWriteStoriesAccess();
            ds.licensedLimit= licensedDesigners;
            ret.licensedProfiles.put(ds.profile, ds);

            // This is created only when the license gives a count of 0 or more. It has the same
            // rights as DESIGNER but appears in no demotesFrom list.
            if(licensedPlatformAdmins >= 0) {
                LicensedProfile pa = new LicensedProfile("PLATFORM_ADMIN").withAdminability().withAllCode().withFullAdvancedCoding().withFullVisualML().withFullLLMMesh().withFullProjectAccess().withFullGovernAccessIncludingBlueprints().withReadWriteStoriesAccess();
                pa.licensedLimit= licensedPlatformAdmins;
                ret.licensedProfiles.put(pa.profile, pa);
            }

            // This is created only when maxVisualDesigners is present. Every later reference to
            // VISUAL_DESIGNER is guarded by the same test, so no demotesFrom list names it when it
            // was not registered.
            if(licensedVisualDesigners >= 0) {
                LicensedProfile vd = new LicensedProfile("VISUAL_DESIGNER").withAdminability().withSQLCodeOnly().withNoAdvancedCoding().withFullVisualML().withBasicLLMMesh().withFullProjectAccess().withReadWriteGovernAccess().withReadWriteStoriesAccess();
                vd.licensedLimit= licensedVisualDesigners;
                vd.demotesFrom.add("DESIGNER");
                ret.licensedProfiles.put(vd.profile, vd);
            }

            LicensedProfile explorer = new LicensedProfile("EXPLORER").withNoAdminability().withoutAnyCode().withNoAdvancedCoding().withNoVisualML().withNoLLMMeshExceptAgentReview().withProjectReadAccessAndDashboardWriteAndWikiWrite().withReadOnlyGovernAccess().withReadWriteStoriesAccess();
            explorer.licensedLimit= licensedExplorers;
            if(licensedVisualDesigners >= 0) {
                explorer.demotesFrom.add("VISUAL_DESIGNER");
            }
            explorer.demotesFrom.add("DESIGNER");
            ret.licensedProfiles.put(explorer.profile, explorer);

            // AI_CONSUMER is always created here, with a default of 0 seats, but it is never the
            // fallback in this branch.
            LicensedProfile aic = new LicensedProfile("AI_CONSUMER").withNoAdminability().withoutAnyCode().withNoAdvancedCoding().withNoVisualML().withNoLLMMeshExceptAgentReview().withProjectReadAccessOnly().withNoGovernAccess().withReadWriteStoriesAccess().withLimit(licensedAIConsumers);
            aic.demotesFrom.add("EXPLORER");
            if(licensedVisualDesigners >= 0) {
                aic.demotesFrom.add("VISUAL_DESIGNER");
            }
            aic.demotesFrom.add("DESIGNER");
            ret.licensedProfiles.put(aic.profile, aic);

            // READER exists only when maxReaders is present. That does not affect the fallback
            // below, because EXPLORER is always registered.
            if(licensedReaders >= 0) {
                LicensedProfile reader = new LicensedProfile("READER").withNoAdminability().withoutAnyCode().withNoAdvancedCoding().withNoVisualML().withNoLLMMesh().withProjectReadAccessOnly().withNoGovernAccess().withNoStoriesAccess();
                reader.licensedLimit = licensedReaders;
                reader.demotesFrom.add("EXPLORER");
                if(licensedVisualDesigners >= 0) {
                    reader.demotesFrom.add("VISUAL_DESIGNER");
                }
                reader.demotesFrom.add("DESIGNER");
                reader.demotesFrom.add("AI_CONSUMER");
                ret.licensedProfiles.put(reader.profile, reader);
            }

            // This is added after all role profiles and before the fallback is fixed.
            addAIAccessUserProfile(ret, params);
            // Unlike the other fixed branches, the fallback here does not depend on any seat
            // count.
            ret.fallbackProfile = "EXPLORER";

        } else if ("data-analytics-fy2025-1".equals(standardOffer) || "data-analytics-foundation-fy2025-1".equals(standardOffer)) {
            // "Data Analytics, FY25 version 1"
            // "Data Analytics Foundation, FY25 version 1"

            int licensedDataDesigners = params.getIntParam("maxDataDesigners", 0);
            // In the FY25 offers every seat key defaults to 0 instead of -1, and optional profiles
            // are tested with > 0, so an absent key and an explicit 0 behave the same.
            int licensedAdvancedAnalyticsDesigners = params.getIntParam("maxAdvancedAnalyticsDesigners", 0);
            int licensedFullDesigners = params.getIntParam("maxFullDesigners", 0);
            int licensedTechnicalAccounts = params.getIntParam("maxTechnicalAccounts", 0);

            int licensedAIConsumers = params.getIntParam("maxAIConsumers", 0);
            int licensedReaders = params.getIntParam("maxReaders", 0);

            // FULL_DESIGNER is registered only with at least one seat. Every demotesFrom entry
            // naming it below is guarded by the same > 0 test.
            if (licensedFullDesigners > 0) {
                // In this offer, every profile built here is given no govern access, designers
                // included.
                LicensedProfile fd = new LicensedProfile("FULL_DESIGNER").withAdminability().withAllCode().withFullAdvancedCoding().withFullVisualML().withFullLLMMesh().withFullProjectAccess().withNoGovernAccess().withReadWriteStoriesAccess().withLimit(licensedFullDesigners);
                ret.licensedProfiles.put(fd.profile, fd);
            }

            // In both versions AAD seats are selectable (the number may be 0)
            LicensedProfile aad = new LicensedProfile("ADVANCED_ANALYTICS_DESIGNER").withAdminability().withAllCode().withNoAdvancedCoding().withBasicVisualML().withBasicLLMMesh().withFullProjectAccess().withNoGovernAccess().withReadWriteStoriesAccess().withLimit(licensedAdvancedAnalyticsDesigners);
            if (licensedFullDesigners > 0) {
                aad.demotesFrom.add("FULL_DESIGNER");
            }
            ret.licensedProfiles.put(aad.profile, aad);

            // DATA_DESIGNER is always registered. It always demotes from
            // ADVANCED_ANALYTICS_DESIGNER, which is itself always present in this offer.
            LicensedProfile dd = new LicensedProfile("DATA_DESIGNER").withAdminability().withSQLCodeOnly().withNoAdvancedCoding().withNoVisualML().withOnlyLLMMeshPoweredRecipesAndAgentReview().withFullProjectAccess().withNoGovernAccess().withReadWriteStoriesAccess().withLimit(licensedDataDesigners);
            dd.demotesFrom.add("ADVANCED_ANALYTICS_DESIGNER");
            if (licensedFullDesigners > 0) {
                dd.demotesFrom.add("FULL_DESIGNER");
            }
            ret.licensedProfiles.put(dd.profile, dd);

            // AI_CONSUMER is always registered in this offer, which lets the fallback rule below
            // pick it even with 0 seats.
            LicensedProfile aic = new LicensedProfile("AI_CONSUMER").withNoAdminability().withoutAnyCode().withNoAdvancedCoding().withNoVisualML().withNoLLMMeshExceptAgentReview().withProjectReadAccessOnly().withNoGovernAccess().withReadWriteStoriesAccess().withLimit(licensedAIConsumers);
            aic.demotesFrom.add("DATA_DESIGNER");
            aic.demotesFrom.add("ADVANCED_ANALYTICS_DESIGNER");
            if (licensedFullDesigners > 0) {
                aic.demotesFrom.add("FULL_DESIGNER");
            }
            ret.licensedProfiles.put(aic.profile, aic);

            // READER is skipped when maxReaders is 0 or absent.
            if (licensedReaders > 0) {
                LicensedProfile rd = new LicensedProfile("READER").withNoAdminability().withoutAnyCode().withNoAdvancedCoding().withNoVisualML().withNoLLMMesh().withProjectReadAccessOnly().withNoGovernAccess().withNoStoriesAccess().withLimit(licensedReaders);
                rd.demotesFrom.add("DATA_DESIGNER");
                rd.demotesFrom.add("ADVANCED_ANALYTICS_DESIGNER");
                rd.demotesFrom.add("AI_CONSUMER");
                if (licensedFullDesigners > 0) {
                    rd.demotesFrom.add("FULL_DESIGNER");
                }
                ret.licensedProfiles.put(rd.profile, rd);
            }

            addAIAccessUserProfile(ret, params);

            // TECHNICAL_ACCOUNT has the same rights as FULL_DESIGNER. It is listed in no
            // demotesFrom list and is never the fallback.
            LicensedProfile ta = new LicensedProfile("TECHNICAL_ACCOUNT").withAdminability().withAllCode().withFullAdvancedCoding().withFullVisualML().withFullLLMMesh().withFullProjectAccess().withNoGovernAccess().withReadWriteStoriesAccess().withLimit(licensedTechnicalAccounts);
            ret.licensedProfiles.put(ta.profile, ta);

            // This test works with the READER guard above. When maxReaders is 0 there is no READER
            // profile, so the always-registered AI_CONSUMER is chosen even with 0 AI consumer
            // seats. Example: maxReaders=5 with maxAIConsumers=0 gives READER, while maxReaders=5
            // with maxAIConsumers=2 gives AI_CONSUMER.
            if(licensedReaders == 0 || licensedAIConsumers > 0) {
                ret.fallbackProfile = "AI_CONSUMER";
            } else {
                ret.fallbackProfile = "READER";
            }
        } else if ("ai-ml-foundation-fy2025-1".equals(standardOffer)  || "ai-ml-fy2025-1".equals(standardOffer)) {
            // "AI & ML Foundation, FY25 version 1"
            // "AI & ML, FY25 version 1"

            int licensedDataDesigners = params.getIntParam("maxDataDesigners", 0);
            // Unlike the data analytics offers, FULL_DESIGNER is always present here, and the two
            // narrower designer profiles are the optional ones.
            int licensedAdvancedAnalyticsDesigners = params.getIntParam("maxAdvancedAnalyticsDesigners", 0);
            int licensedFullDesigners = params.getIntParam("maxFullDesigners", 0);
            int licensedGovernanceManagers = params.getIntParam("maxGovernanceManagers", 0);
            int licensedTechnicalAccounts = params.getIntParam("maxTechnicalAccounts", 0);

            int licensedAIConsumers = params.getIntParam("maxAIConsumers", 0);
            int licensedReaders = params.getIntParam("maxReaders", 0);

            // Full designers are always available (the number may be 0)
            LicensedProfile fd = new LicensedProfile("FULL_DESIGNER").withAdminability().withAllCode().withFullAdvancedCoding().withFullVisualML().withFullLLMMesh().withFullProjectAccess().withReadWriteGovernAccess().withReadWriteStoriesAccess().withLimit(licensedFullDesigners);;
            ret.licensedProfiles.put(fd.profile, fd);

            // AAD and data designer profiles only exist if there are seats (> 0)
            if (licensedAdvancedAnalyticsDesigners > 0) {
                // In this offer, the designer profiles and TECHNICAL_ACCOUNT get read-write govern
                // access but not blueprint creation.
                LicensedProfile aad = new LicensedProfile("ADVANCED_ANALYTICS_DESIGNER").withAdminability().withAllCode().withNoAdvancedCoding().withBasicVisualML().withBasicLLMMesh().withFullProjectAccess().withReadWriteGovernAccess().withReadWriteStoriesAccess().withLimit(licensedAdvancedAnalyticsDesigners);
                aad.demotesFrom.add("FULL_DESIGNER");
                ret.licensedProfiles.put(aad.profile, aad);
            }

            if (licensedDataDesigners > 0) {
                LicensedProfile dd = new LicensedProfile("DATA_DESIGNER").withAdminability().withSQLCodeOnly().withNoAdvancedCoding().withNoVisualML().withOnlyLLMMeshPoweredRecipesAndAgentReview().withFullProjectAccess().withReadWriteGovernAccess().withReadWriteStoriesAccess().withLimit(licensedDataDesigners);;
                // The link to ADVANCED_ANALYTICS_DESIGNER is added only if that profile was
                // registered above.
                if (licensedAdvancedAnalyticsDesigners > 0) {
                    dd.demotesFrom.add("ADVANCED_ANALYTICS_DESIGNER");
                }
                dd.demotesFrom.add("FULL_DESIGNER");
                ret.licensedProfiles.put(dd.profile, dd);
            }

            // GOVERNANCE_MANAGER is always registered, even with 0 seats. It lists FULL_DESIGNER
            // plus whichever narrower designers exist, and no later profile lists it in
            // demotesFrom.
            LicensedProfile gm = new LicensedProfile("GOVERNANCE_MANAGER").withNoAdminability().withoutAnyCode().withNoAdvancedCoding().withNoVisualML().withNoLLMMeshExceptAgentReview().withProjectReadAccessAndDashboardWriteAndWikiWrite().withReadWriteGovernAccess().withReadWriteStoriesAccess().withLimit(licensedGovernanceManagers);
            gm.demotesFrom.add("FULL_DESIGNER");
            if (licensedAdvancedAnalyticsDesigners > 0) {
                gm.demotesFrom.add("ADVANCED_ANALYTICS_DESIGNER");
            }
            if (licensedDataDesigners > 0) {
                gm.demotesFrom.add("DATA_DESIGNER");
            }
            ret.licensedProfiles.put(gm.profile, gm);

            LicensedProfile aic = new LicensedProfile("AI_CONSUMER").withNoAdminability().withoutAnyCode().withNoAdvancedCoding().withNoVisualML().withNoLLMMeshExceptAgentReview().withProjectReadAccessOnly().withNoGovernAccess().withReadWriteStoriesAccess().withLimit(licensedAIConsumers);
            aic.demotesFrom.add("FULL_DESIGNER");
            if (licensedAdvancedAnalyticsDesigners > 0) {
                aic.demotesFrom.add("ADVANCED_ANALYTICS_DESIGNER");
            }
            if (licensedDataDesigners > 0) {
                aic.demotesFrom.add("DATA_DESIGNER");
            }
            ret.licensedProfiles.put(aic.profile, aic);

            // As in the data analytics offers, READER needs a positive maxReaders.
            if (licensedReaders > 0) {
                LicensedProfile rd = new LicensedProfile("READER").withNoAdminability().withoutAnyCode().withNoAdvancedCoding().withNoVisualML().withNoLLMMesh().withProjectReadAccessOnly().withNoGovernAccess().withNoStoriesAccess().withLimit(licensedReaders);
                rd.demotesFrom.add("FULL_DESIGNER");
                if (licensedAdvancedAnalyticsDesigners > 0) {
                    rd.demotesFrom.add("ADVANCED_ANALYTICS_DESIGNER");
                }
                if (licensedDataDesigners > 0) {
                    rd.demotesFrom.add("DATA_DESIGNER");
                }
                rd.demotesFrom.add("AI_CONSUMER");
                ret.licensedProfiles.put(rd.profile, rd);
            }

            addAIAccessUserProfile(ret, params);

            // This plays the same role as in the data analytics offers, here with read-write
            // govern access.
            LicensedProfile ta = new LicensedProfile("TECHNICAL_ACCOUNT").withAdminability().withAllCode().withFullAdvancedCoding().withFullVisualML().withFullLLMMesh().withFullProjectAccess().withReadWriteGovernAccess().withReadWriteStoriesAccess().withLimit(licensedTechnicalAccounts);;
            ret.licensedProfiles.put(ta.profile, ta);

            // This is the same fallback rule as the data analytics offers: READER is chosen only
            // when it was registered and no AI consumer seat is licensed.
            if(licensedReaders == 0  || licensedAIConsumers > 0) {
                ret.fallbackProfile = "AI_CONSUMER";
            } else {
                ret.fallbackProfile = "READER";
            }
        } else if ("enterprise-ai-fy2025-1".equals(standardOffer)) {
            // "Enterprise AI, FY25 version 1"

            int licensedDataDesigners = params.getIntParam("maxDataDesigners", 0);
            // Enterprise AI registers every designer profile and GOVERNANCE_MANAGER regardless of
            // seat count; only READER depends on a positive value.
            int licensedAdvancedAnalyticsDesigners = params.getIntParam("maxAdvancedAnalyticsDesigners", 0);
            int licensedFullDesigners = params.getIntParam("maxFullDesigners", 0);
            int licensedGovernanceManagers = params.getIntParam("maxGovernanceManagers", 0);
            int licensedTechnicalAccounts = params.getIntParam("maxTechnicalAccounts", 0);

            int licensedAIConsumers = params.getIntParam("maxAIConsumers", 0);
            int licensedReaders = params.getIntParam("maxReaders", 0);

            // Full designers are always available (the number may be 0)
            LicensedProfile fd = new LicensedProfile("FULL_DESIGNER").withAdminability().withAllCode().withFullAdvancedCoding().withFullVisualML().withFullLLMMesh().withFullProjectAccess().withFullGovernAccessIncludingBlueprints().withReadWriteStoriesAccess().withLimit(licensedFullDesigners);;
            ret.licensedProfiles.put(fd.profile, fd);

            // Only FULL_DESIGNER and TECHNICAL_ACCOUNT get blueprint creation here. The narrower
            // designers and GOVERNANCE_MANAGER get read-write govern access.
            LicensedProfile aad = new LicensedProfile("ADVANCED_ANALYTICS_DESIGNER").withAdminability().withAllCode().withNoAdvancedCoding().withBasicVisualML().withBasicLLMMesh().withFullProjectAccess().withReadWriteGovernAccess().withReadWriteStoriesAccess().withLimit(licensedAdvancedAnalyticsDesigners);
            aad.demotesFrom.add("FULL_DESIGNER");
            ret.licensedProfiles.put(aad.profile, aad);

            // Because every profile here is always present, the demotesFrom lists need no guards:
            // each profile names every designer above it.
            LicensedProfile dd = new LicensedProfile("DATA_DESIGNER").withAdminability().withSQLCodeOnly().withNoAdvancedCoding().withNoVisualML().withOnlyLLMMeshPoweredRecipesAndAgentReview().withFullProjectAccess().withReadWriteGovernAccess().withReadWriteStoriesAccess().withLimit(licensedDataDesigners);;
            dd.demotesFrom.add("FULL_DESIGNER");
            dd.demotesFrom.add("ADVANCED_ANALYTICS_DESIGNER");
            ret.licensedProfiles.put(dd.profile, dd);

            LicensedProfile gm = new LicensedProfile("GOVERNANCE_MANAGER").withNoAdminability().withoutAnyCode().withNoAdvancedCoding().withNoVisualML().withNoLLMMeshExceptAgentReview().withProjectReadAccessAndDashboardWriteAndWikiWrite().withReadWriteGovernAccess().withReadWriteStoriesAccess().withLimit(licensedGovernanceManagers);
            gm.demotesFrom.add("FULL_DESIGNER");
            gm.demotesFrom.add("ADVANCED_ANALYTICS_DESIGNER");
            gm.demotesFrom.add("DATA_DESIGNER");
            ret.licensedProfiles.put(gm.profile, gm);

            LicensedProfile aic = new LicensedProfile("AI_CONSUMER").withNoAdminability().withoutAnyCode().withNoAdvancedCoding().withNoVisualML().withNoLLMMeshExceptAgentReview().withProjectReadAccessOnly().withNoGovernAccess().withReadWriteStoriesAccess().withLimit(licensedAIConsumers);
            aic.demotesFrom.add("FULL_DESIGNER");
            aic.demotesFrom.add("ADVANCED_ANALYTICS_DESIGNER");
            aic.demotesFrom.add("DATA_DESIGNER");
            ret.licensedProfiles.put(aic.profile, aic);

            // When present, READER lists all three designers and AI_CONSUMER but not
            // GOVERNANCE_MANAGER.
            if (licensedReaders > 0) {
                LicensedProfile rd = new LicensedProfile("READER").withNoAdminability().withoutAnyCode().withNoAdvancedCoding().withNoVisualML().withNoLLMMesh().withProjectReadAccessOnly().withNoGovernAccess().withNoStoriesAccess().withLimit(licensedReaders);
                rd.demotesFrom.add("FULL_DESIGNER");
                rd.demotesFrom.add("ADVANCED_ANALYTICS_DESIGNER");
                rd.demotesFrom.add("DATA_DESIGNER");
                rd.demotesFrom.add("AI_CONSUMER");
                ret.licensedProfiles.put(rd.profile, rd);
            }

            addAIAccessUserProfile(ret, params);

            // As in the other FY25 offers, TECHNICAL_ACCOUNT has FULL_DESIGNER's rights and is
            // registered after AI_ACCESS_USER.
            LicensedProfile ta = new LicensedProfile("TECHNICAL_ACCOUNT").withAdminability().withAllCode().withFullAdvancedCoding().withFullVisualML().withFullLLMMesh().withFullProjectAccess().withFullGovernAccessIncludingBlueprints().withReadWriteStoriesAccess().withLimit(licensedTechnicalAccounts);;
            ret.licensedProfiles.put(ta.profile, ta);

            // This is the same fallback rule as the other FY25 offers.
            if (licensedReaders == 0 || licensedAIConsumers > 0) {
                ret.fallbackProfile = "AI_CONSUMER";
            } else {
                ret.fallbackProfile = "READER";
            }
        } else if ("4".equals(licenseLimitsVersion)) {
            // Flexible profile licenses
            String[] profiles = StringUtils.splitByWholeSeparator(params.getParam("users.profiles"), ",");
            // users.profiles holds a comma-separated list, split on the exact "," string, so
            // spaces around names are kept as part of the profile name. Each name then prefixes
            // its own users.profiles.<name>.* keys. Because the put below is keyed by name, a name
            // listed twice is built twice and the second entry replaces the first.
            for(String profile : profiles) {
                LicensedProfile lp = new LicensedProfile(profile);
                // This key is read with no default, unlike every other key in this loop.
                lp.licensedLimit = params.getIntParam("users.profiles." + profile + ".max");

                // Backward-compatible defaults
                lp.mayAdmin = params.getBoolParam("users.profiles." + profile + ".mayAdmin", false);
                // The four language flags only feed the default of mayRegularCode. An explicit
                // mayRegularCode key overrides them; if it is absent, any one of them being true
                // allows regular code.
                boolean legacyPythonFlag = params.getBoolParam("users.profiles." + profile + ".mayPython", false);
                boolean legacyJuliaFlag = params.getBoolParam("users.profiles." + profile + ".mayJulia", false);
                boolean legacyScalaFlag = params.getBoolParam("users.profiles." + profile + ".mayScala", false);
                boolean legacyRFlag = params.getBoolParam("users.profiles." + profile + ".mayR", false);
                boolean regularCodeAllowedByLegacyFlags = legacyPythonFlag || legacyJuliaFlag || legacyScalaFlag || legacyRFlag;
                lp.mayRegularCode = params.getBoolParam("users.profiles." + profile + ".mayRegularCode", regularCodeAllowedByLegacyFlags);
                lp.maySQL = params.getBoolParam("users.profiles." + profile + ".maySQL", true);
                // These four rights default to mayRegularCode, so it must be assigned before them.
                // For example, a profile with only mayPython=true ends up with Git in project
                // libraries, webapps, code studios and plugin writing all enabled.
                lp.mayGitInProjectLibraries = params.getBoolParam("users.profiles." + profile + ".mayGitInProjectLibraries", lp.mayRegularCode);
                lp.mayWebapps = params.getBoolParam("users.profiles." + profile + ".mayWebapps", lp.mayRegularCode);
                lp.mayCodeStudios = params.getBoolParam("users.profiles." + profile + ".mayCodeStudios", lp.mayRegularCode);
                lp.mayWritePlugins = params.getBoolParam("users.profiles." + profile + ".mayWritePlugins", lp.mayRegularCode);
                lp.mayVisualML = params.getBoolParam("users.profiles." + profile + ".mayVisualML", false);
                // Advanced visual ML and EDA likewise inherit mayVisualML unless they are set
                // explicitly.
                lp.mayAdvancedVisualML = params.getBoolParam("users.profiles." + profile + ".mayAdvancedVisualML", lp.mayVisualML);
                lp.mayEDA = params.getBoolParam("users.profiles." + profile + ".mayEDA", lp.mayVisualML);
                // LLM mesh, agent review, dashboard writing and govern reading default to true.
                // Project, wiki, govern-writing and stories rights default to false.
                lp.mayLLMMeshPoweredRecipes = params.getBoolParam("users.profiles." + profile + ".mayLLMMeshPoweredRecipes", true);
                lp.mayBasicLLMMesh = params.getBoolParam("users.profiles." + profile + ".mayBasicLLMMesh", true);
                lp.mayFullLLMMesh = params.getBoolParam("users.profiles." + profile + ".mayFullLLMMesh", true);
                lp.mayReviewAgent = params.getBoolParam("users.profiles." + profile + ".mayReviewAgent", true);
                lp.mayWriteDashboards = params.getBoolParam("users.profiles." + profile + ".mayWriteDashboards", true);
                lp.mayReadProjectContent = params.getBoolParam("users.profiles." + profile + ".mayReadProjectContent", false);
                lp.mayWriteProjectContent = params.getBoolParam("users.profiles." + profile + ".mayWriteProjectContent", false);
                // Wiki writing follows project writing unless given. Blueprint creation, further
                // down, follows govern writing in the same way.
                lp.mayWriteWiki = params.getBoolParam("users.profiles." + profile + ".mayWriteWiki", lp.mayWriteProjectContent);
                lp.mayReadGovern =  params.getBoolParam("users.profiles." + profile + ".mayReadGovern", true);
                lp.mayWriteGovern = params.getBoolParam("users.profiles." + profile + ".mayWriteGovern", false);
                lp.mayCreateGovernBlueprints = params.getBoolParam("users.profiles." + profile + ".mayCreateGovernBlueprints", lp.mayWriteGovern);
                lp.mayReadStories = params.getBoolParam("users.profiles." + profile + ".mayReadStories", false);
                lp.mayWriteStories = params.getBoolParam("users.profiles." + profile + ".mayWriteStories", false);

                // mayAll is applied last and sets every right to true, overriding any explicit
                // false read above. For example, mayAll=true with mayAdmin=false still yields
                // mayAdmin true.
                if (params.getBoolParam("users.profiles." + profile + ".mayAll", false)) {
                    lp.mayCreateGovernBlueprints = true;
                    lp.mayWriteGovern = true;
                    lp.mayReadGovern = true;
                    lp.mayWriteStories = true;
                    lp.mayReadStories = true;
                    lp.mayWriteWiki = true;
                    lp.mayWriteProjectContent = true;
                    lp.mayReadProjectContent = true;
                    lp.mayWriteDashboards = true;
                    lp.mayReviewAgent = true;
                    lp.mayFullLLMMesh = true;
                    lp.mayBasicLLMMesh = true;
                    lp.mayLLMMeshPoweredRecipes = true;
                    lp.mayEDA = true;
                    lp.mayAdvancedVisualML = true;
                    lp.mayVisualML = true;
                    lp.mayWritePlugins = true;
                    lp.mayCodeStudios = true;
                    lp.mayWebapps = true;
                    lp.mayGitInProjectLibraries = true;
                    lp.maySQL = true;
                    lp.mayRegularCode = true;
                    lp.mayAdmin = true;
                }

                // With no demotesFrom key, the empty default splits to an empty array, so the
                // profile gets an empty list rather than null.
                String df = params.getParam("users.profiles." + profile + ".demotesFrom", "");
                lp.demotesFrom = Lists.newArrayList(StringUtils.splitByWholeSeparator(df, ","));

                // No AI_ACCESS_USER profile is added in version 4 unless the license lists one in
                // users.profiles itself.
                ret.licensedProfiles.put(lp.profile, lp);
            }

            // The fallback is taken directly from the license rather than chosen from seat counts.
            ret.fallbackProfile = params.getParam("users.profiles.fallbackProfile");
        } else {
            // On this path, ret gets no profiles or fallback from this method, although
            // ls.trialsExplicitlyEnabled has already been set.
            logger.warn("Could not parse license profile limits");
        }
    }

    /**
     * Give the NONE profile an unlimited number of seats
     */
    public static void addNoneProfile(LicenseLimitsStatus ls) {
        // The search runs over the profile values rather than the map keys. It skips the add when
        // any profile is named NONE, so calling this twice, or on a version 4 license that defines
        // NONE with its own limit, leaves the existing entry as it is.
        boolean alreadyThere = ls.licensedProfiles.values().stream().anyMatch(p -> "NONE".equals(p.profile));
        if (!alreadyThere) {
            // NONE gets no admin, code, visual ML, project, govern, stories or AI access.
            LicensedProfile none = new LicensedProfile("NONE")
                    .withNoAdminability().withoutAnyCode().withNoAdvancedCoding().withNoVisualML().withNoProjectAccess().withNoGovernAccess().withNoStoriesAccess().withNoAIAccess();
            none.licensedLimit = -1;
            ls.licensedProfiles.put(none.profile, none);
        }
    }

    /**
     * maxAIAccessUsers defaults to 0, so the profile has 0 seats when the key is absent. Its chain
     * grants no admin, code, visual ML, LLM mesh, project, govern or stories access.
     */
    private static LicensedProfile buildAIAccessUserProfile(Params p) {
        int licensedAIAccessUsers = p.getIntParam("maxAIAccessUsers", 0);
        return new LicensedProfile("AI_ACCESS_USER").withNoAdminability().withoutAnyCode().withNoAdvancedCoding().withNoVisualML().withNoLLMMesh().withNoProjectAccess().withNoGovernAccess().withNoStoriesAccess().withLimit(licensedAIAccessUsers);
    }
    private static void addAIAccessUserProfile(LicenseLimitsStatus ls, Params p) {
        // Because the put is keyed by profile name, it replaces any AI_ACCESS_USER entry that ls
        // already held.
        LicensedProfile lp = buildAIAccessUserProfile(p);
        ls.licensedProfiles.put(lp.profile, lp);
    }

    private static final boolean is2021OrFY23OrFY24StandardOffer(String standardOffer) {
        // This is a null-safe substring test, so the markers may sit anywhere in the offer name;
        // for example, "x-fy2024-1" matches. It is only evaluated when none of the earlier
        // branches matched.
        return standardOffer != null && (standardOffer.contains("-2021") || standardOffer.contains("-fy2023") || standardOffer.contains("-fy2024"));
    }

    /**
     * This logger is used only for the warning about unrecognised licenses.
     */
    private static Logger logger = Logger.getLogger("dku.licensing");
}
