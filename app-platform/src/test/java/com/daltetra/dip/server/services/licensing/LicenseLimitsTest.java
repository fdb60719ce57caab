/*
 * Tests the licence classes directly, without the started program. LicenseLimitsParser turns a
 * LicensingStatus's properties into licensed profiles and a fallback profile, and
 * SublicenseEnforcer lowers those limits. LimitsStatusComputer counts seats per profile and lends
 * spare seats between profiles, while LicenseFeaturesStatusBuilder maps a status to feature flags.
 * Licences are built in memory from "k=v;k=v" strings, so each case fits on one line. In the
 * expected limits, -1 marks an unlimited profile, as the comment on DATA_ANALYST in the sublicense
 * test confirms.
 */
package com.daltetra.dip.server.services.licensing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltetra.dip.license.LicenseStatusService.LicensingStatus;
import com.daltetra.dip.server.services.licensing.AbstractLicenseFeaturesStatusBuilder.LicenseFeaturesStatus;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer.LicenseLimitsStatus;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer.LicensedProfile;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer.UsedProfileLimit;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** Licence rules: limits per offer family, seat counting and lending, feature status per edition */
public class LicenseLimitsTest {

    /** A licence with the given "k=v;k=v" properties; "community" gives the unlicensed status */
    static LicensingStatus licence(String props) {
        LicensingStatus ls = new LicensingStatus();
        // The community case returns before hasLicense is set, so it carries no properties at all.
        if ("community".equals(props)) {
            ls.community = true;
            return ls;
        }
        ls.hasLicense = true;
        for (String kv : props.split(";")) {
            // Splitting on the first "=" only keeps any later "=" in the value; commas stay in
            // values too, as in "demotesFrom=A,B".
            String[] p = kv.split("=", 2);
            ls.licenseContent.properties.put(p[0], p[1]);
        }
        return ls;
    }

    /**
     * Fills a fresh status using only the parser, so licensed profiles and the fallback are the
     * only fields set.
     */
    static LicenseLimitsStatus parse(LicensingStatus ls) {
        LicenseLimitsStatus ret = new LicenseLimitsStatus();
        LicenseLimitsParser.parseLicensedProfiles(ls, ret);
        return ret;
    }

    /**
     * Each row holds the properties, the profiles as profile:limit in the order licensedProfiles
     * yields them, and the fallback, with "null" read as null and '' as an empty string. The
     * expected strings therefore also fix that order. In the third row, READER's 15 matches the 20
     * total users less the 5 set by maxAnalysts.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', nullValues = "null", value = {
        "community | DESIGNER:3 | DESIGNER",
        "licenseLimitsVersion=lite;maxDesigners=5 | DESIGNER:5 | DESIGNER",
        "maxTotalUsers=20;maxAnalysts=5 | DATA_SCIENTIST:5 DATA_ANALYST:0 READER:15 AI_ACCESS_USER:0 | READER",
        "maxTotalUsers=20 | DATA_SCIENTIST:-1 DATA_ANALYST:-1 READER:-1 AI_ACCESS_USER:0 | READER",
        "licenseLimitsVersion=3;maxDataScientists=2;maxAIConsumers=4;maxReaders=10 | DATA_SCIENTIST:2 DATA_ANALYST:-1 AI_CONSUMER:4 READER:10 AI_ACCESS_USER:0 | AI_CONSUMER",
        "licenseLimitsVersion=SAER;maxDataScientists=1;maxExplorers=2;maxAIAccessUsers=7 | DATA_SCIENTIST:1 DATA_ANALYST:-1 EXPLORER:2 AI_CONSUMER:0 READER:-1 AI_ACCESS_USER:7 | READER",
        "licenseLimitsVersion=2018-1;maxDesigners=5;maxVisualDesigners=2;maxReaders=9 | DESIGNER:5 VISUAL_DESIGNER:2 EXPLORER:-1 AI_CONSUMER:0 READER:9 AI_ACCESS_USER:0 | EXPLORER",
        "standardOffer=business-fy2024-1;maxDesigners=5;maxPlatformAdmins=1 | DESIGNER:5 PLATFORM_ADMIN:1 EXPLORER:-1 AI_CONSUMER:0 AI_ACCESS_USER:0 | EXPLORER",
        "standardOffer=data-analytics-fy2025-1;maxDataDesigners=3;maxReaders=5 | ADVANCED_ANALYTICS_DESIGNER:0 DATA_DESIGNER:3 AI_CONSUMER:0 READER:5 AI_ACCESS_USER:0 TECHNICAL_ACCOUNT:0 | READER",
        "standardOffer=ai-ml-fy2025-1;maxFullDesigners=2;maxDataDesigners=1 | FULL_DESIGNER:2 DATA_DESIGNER:1 GOVERNANCE_MANAGER:0 AI_CONSUMER:0 AI_ACCESS_USER:0 TECHNICAL_ACCOUNT:0 | AI_CONSUMER",
        "standardOffer=enterprise-ai-fy2025-1;maxFullDesigners=2;maxAIConsumers=10;maxReaders=4 | FULL_DESIGNER:2 ADVANCED_ANALYTICS_DESIGNER:0 DATA_DESIGNER:0 GOVERNANCE_MANAGER:0 AI_CONSUMER:10 READER:4 AI_ACCESS_USER:0 TECHNICAL_ACCOUNT:0 | AI_CONSUMER",
        "licenseLimitsVersion=4;users.profiles=BOSS,STAFF;users.profiles.BOSS.max=1;users.profiles.STAFF.max=-1;users.profiles.fallbackProfile=STAFF | BOSS:1 STAFF:-1 | STAFF",
        "licenseLimitsVersion=99;maxDesigners=5 | '' | null",
    })
    void eachOfferFamilyGivesItsProfilesLimitsAndFallback(String props, String expectedLimits, String expectedFallback) {
        LicenseLimitsStatus status = parse(licence(props));
        // Joins with single spaces, so a status with no profiles gives the empty string expected
        // by the last row.
        String limits = status.licensedProfiles.values().stream().map(p -> p.profile + ":" + p.licensedLimit).collect(Collectors.joining(" "));
        assertEquals(expectedLimits, limits);
        assertEquals(expectedFallback, status.fallbackProfile);
    }

    @Test
    void flexibleProfilesReadTheirFlagsWithLegacyDefaults() {
        // Only max and mayPython are set for DEV; the remaining flags come from defaults, and
        // demotesFrom is split on commas.
        LicensedProfile lp = parse(licence("licenseLimitsVersion=4;users.profiles=DEV;users.profiles.DEV.max=3;users.profiles.DEV.mayPython=true;users.profiles.DEV.demotesFrom=A,B"))
                .licensedProfiles.get("DEV");
        assertTrue(lp.mayRegularCode && lp.mayWebapps && lp.maySQL);
        assertFalse(lp.mayVisualML || lp.mayAdmin);
        assertEquals(List.of("A", "B"), lp.demotesFrom);
    }

    @Test
    void sublicenseLowersLimitsAndNeverRaisesThem() {
        LicensingStatus ls = licence("licenseLimitsVersion=3;maxDataScientists=5;maxReaders=10");
        // DATA_SCIENTIST drops from 5 to 2 and the unlimited DATA_ANALYST is capped at 10. READER
        // keeps 10 because the sublicense's 50 would raise it.
        ls.sublicense = JSON.parse("{\"profileLimits\":{\"DATA_SCIENTIST\":2,\"DATA_ANALYST\":10,\"READER\":50}}", JsonObject.class);
        LicenseLimitsStatus status = parse(ls);
        new SublicenseEnforcer(ls.sublicense).restrict(status);
        assertEquals(2, status.licensedProfiles.get("DATA_SCIENTIST").licensedLimit);
        assertEquals(10, status.licensedProfiles.get("DATA_ANALYST").licensedLimit); // was unlimited
        assertEquals(10, status.licensedProfiles.get("READER").licensedLimit);
    }

    /** Seats per profile for the given users, with a 2018-1 licence: 2 designers, 1 visual designer, 1 explorer */
    static Map<String, UsedProfileLimit> seats(String... userProfiles) {
        // Profile limits are 2 DESIGNER, 1 VISUAL_DESIGNER, 1 EXPLORER and 0 AI_CONSUMER, with
        // EXPLORER as the 2018-1 fallback per the table above.
        LicenseLimitsStatus status = parse(licence("licenseLimitsVersion=2018-1;maxDesigners=2;maxVisualDesigners=1;maxExplorers=1;maxAIConsumers=0"));
        return new LimitsStatusComputer().getLimitsStatus(status.licensedProfiles.values(), status.fallbackProfile, Arrays.asList(userProfiles), List.of("DESIGNER"));
    }

    @Test
    void seatsAreCountedPerProfileWithUnknownAndMissingProfilesOnTheFallback() {
        // The null and unknown "GHOST" profiles land on the fallback, so EXPLORER counts 1 + 2 =
        // 3; AI_CONSUMER still has an entry with 0.
        Map<String, UsedProfileLimit> seats = seats("DESIGNER", "EXPLORER", null, "GHOST");
        assertEquals(1, seats.get("DESIGNER").directCount);
        assertEquals(1, seats.get("DESIGNER").trials);
        assertEquals(3, seats.get("EXPLORER").directCount);
        assertEquals(0, seats.get("AI_CONSUMER").directCount);
    }

    @Test
    void missingSeatsAreBorrowedInDemotionOrderFromProfilesWithSpareSeatsAndTheRestIsOverQuota() {
        // Explorers: 4 users for 1 seat. VISUAL_DESIGNER (tried first) is full, DESIGNER lends its 1 spare seat.
        Map<String, UsedProfileLimit> seats = seats("DESIGNER", "VISUAL_DESIGNER", "EXPLORER", "EXPLORER", "EXPLORER", "EXPLORER");
        // Four explorers for 1 seat leave 3 missing; DESIGNER has 2 seats with 1 used and lends 1,
        // so 3 - 1 = 2 stay over quota.
        UsedProfileLimit explorer = seats.get("EXPLORER");
        assertEquals(1, explorer.demotedFromOther);
        assertEquals(Set.of("DESIGNER"), explorer.demotedFrom);
        assertEquals(2, explorer.overQuota);
        assertEquals(1, seats.get("DESIGNER").demotedToOther);
        assertEquals(0, seats.get("VISUAL_DESIGNER").demotedToOther);
        assertEquals(0, seats.get("DESIGNER").overQuota);
    }

    static LicenseFeaturesStatus features(LicensingStatus ls) {
        return new LicenseFeaturesStatusBuilder().buildFeaturesStatus(ls);
    }

    @Test
    void unlicensedAndTrialEditionsGetTheFreeEditionFeatures() {
        LicenseFeaturesStatus community = features(licence("community"));
        assertEquals("Free Edition", community.limitedEditionString);
        assertFalse(community.ldapAllowed || community.ssoAllowed || community.userSecurityAllowed || community.bundlesAllowed);
        assertTrue(community.governAllowed);

        LicensingStatus trial = licence("community");
        // The trial flag is set on top of the community status.
        trial.ceEntrepriseTrial = true;
        LicenseFeaturesStatus trialFeatures = features(trial);
        assertEquals("Free Edition (with advanced features trial)", trialFeatures.limitedEditionString);
        assertTrue(trialFeatures.allScenarioTriggersAllowed);
        assertFalse(trialFeatures.userSecurityAllowed);
    }

    @Test
    void standardOffersSetTheirFeaturesThenAddonsAndExplicitFeaturesApply() {
        LicenseFeaturesStatus enterprise = features(licence("standardOffer=enterprise-fy2023-1"));
        assertTrue(enterprise.ldapAllowed && enterprise.ssoAllowed && enterprise.multiUserSecurityAllowed && enterprise.governAllowed && enterprise.modelsExport);
        assertTrue(enterprise.allowedDatasetTypes.containsAll(LicenseFeaturesStatusBuilder.ALL_DATASET_TYPES));

        // The discover offer is combined with the Teradata addon, an explicit SSO feature and a
        // deployer limit of 3.
        LicenseFeaturesStatus discover = features(licence("standardOffer=cloudstacks-discover-fy2023-1;addons.teradata=true;features.security.sso=true;limits.deployerMaxAPIDeployments=3"));
        assertTrue(discover.ldapAllowed && discover.ssoAllowed);
        assertFalse(discover.multiUserSecurityAllowed || discover.bundlesAllowed);
        assertTrue(discover.allowedDatasetTypes.contains("Teradata"));
        // The addon adds only Teradata; other database types, such as Netezza and SAPHANA, stay
        // out.
        assertFalse(discover.allowedDatasetTypes.contains("Netezza") || discover.allowedDatasetTypes.contains("SAPHANA"));
        assertEquals(3, discover.deployerMaxAPIDeployments);
    }

    @Test
    void licencesWithoutOfferTakeEachFeatureFromItsProperty() {
        // With no standardOffer each flag comes from its property. The forbidden list "S3,
        // Netezza" has a space after the comma, yet both types are excluded.
        LicenseFeaturesStatus f = features(licence("features.security.ldap=true;restrictions.forbiddenDatasetTypes=S3, Netezza;features.govern=false"));
        assertTrue(f.ldapAllowed && f.userSecurityAllowed);
        assertFalse(f.ssoAllowed || f.governAllowed);
        // Forbidding the S3 dataset type also removes the EC2 connection type, while Filesystem
        // stays allowed.
        assertFalse(f.allowedDatasetTypes.contains("S3") || f.allowedConnectionTypes.contains("EC2") || f.allowedDatasetTypes.contains("Netezza"));
        assertTrue(f.allowedConnectionTypes.contains("Filesystem"));
    }

    @Test
    void anUnknownOfferIsRefused() {
        // An offer name the builder does not know throws, and the message quotes the name.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> features(licence("standardOffer=platinum-fy2030-1")));
        assertTrue(e.getMessage().contains("Unrecognized standard offer 'platinum-fy2030-1'"));
    }
}
