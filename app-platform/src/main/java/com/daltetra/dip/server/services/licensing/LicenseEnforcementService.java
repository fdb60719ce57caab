package com.daltetra.dip.server.services.licensing;

import com.daltetra.dip.dao.DkuUser;
import com.daltetra.dip.license.LicenseStatusService;
import com.daltetra.dip.server.services.DkuUsersService;
import com.daltetra.dip.server.services.licensing.AbstractLicenseFeaturesStatusBuilder.LicenseFeaturesStatus;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer.LicenseLimitException;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer.LicenseLimitsStatus;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer.UsedProfileLimit;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * Enforces the licence of this instance: profiles and limits from the licence (community limits
 * without one), lowered by the sublicense, against the profiles of the enabled users.
 */
@Service
public class LicenseEnforcementService implements DkuLicenseEnforcementService {
    /**
     * Every status call and every check reads the licensing status from this service again, so
     * nothing is cached between calls.
     */
    private final LicenseStatusService licenseStatusService;
    private final DkuUsersService usersService;

    /** The users service is lazy: it checks its writes through this service */
    @Autowired
    public LicenseEnforcementService(LicenseStatusService licenseStatusService, @Lazy DkuUsersService usersService) {
        this.licenseStatusService = licenseStatusService;
        this.usersService = usersService;
    }

    @Override
    public LicenseLimitsStatus getLimitsStatus() {
        LicenseStatusService.LicensingStatus ls = licenseStatusService.getLicensingStatus();
        LicenseLimitsStatus ret = new LicenseLimitsStatus();
        LicenseLimitsParser.parseLicensedProfiles(ls, ret);
        LicenseLimitsParser.addNoneProfile(ret);
        new SublicenseEnforcer(ls.sublicense).restrict(ret);
        List<String> userProfiles = new ArrayList<>();
        try {
            for (DkuUser u : usersService.listUsers()) {
                if (u.isEnabled()) {
                    userProfiles.add(u.getUserProfile());
                }
            }
        } catch (IOException e) {
            // getLimitsStatus declares no checked exception, so a listing failure is rethrown
            // unchecked.
            throw new UncheckedIOException("Failed to list users", e);
        }
        // This overwrites profileLimits after the sublicense has lowered the licensed profiles, so
        // seats are counted against the lowered limits. Disabled users take no seat. The last
        // argument is passed empty.
        ret.profileLimits = new LimitsStatusComputer().getLimitsStatus(ret.licensedProfiles.values(), ret.fallbackProfile, userProfiles, new ArrayList<>());
        return ret;
    }

    /**
     * Refuses the user when its profile (or the fallback, for a profile the licence does not list)
     * has more users than seats, demotions included. A profile without a computed limit is refused.
     */
    @Override
    public void checkUsersOverQuota(String login) throws LicenseLimitException {
        // Each check recomputes the full status, which lists every user.
        LicenseLimitsStatus status = getLimitsStatus();
        DkuUser user;
        try {
            user = usersService.getUserWithCaseSensitiveRule(login);
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to read user " + login, e);
        }
        if (user == null) {
            throw new LicenseLimitException("Unknown user '" + login + "'");
        }
        // A profile the licence does not list is counted under the fallback. A null fallback gives
        // a null profile, which is refused below without a map lookup.
        String profile = status.licensedProfiles.containsKey(user.getUserProfile()) ? user.getUserProfile() : status.fallbackProfile;
        UsedProfileLimit upl = profile == null ? null : status.profileLimits.get(profile);
        if (upl == null) {
            throw new LicenseLimitException("Profile " + profile + " of user '" + login + "' is not licensed");
        }
        failIfOverQuota(upl);
    }

    private static void failIfOverQuota(UsedProfileLimit upl) throws LicenseLimitException {
        // An overQuota of zero passes. Only a positive count fails.
        if (upl.overQuota > 0) {
            throw new LicenseLimitException(String.format("Licence limit reached for profile %s: %d seats licensed", upl.profile, upl.licensed.licensedLimit));
        }
    }

    @Override
    public void checkLdapAllowed() throws LicenseLimitException {
        LicenseFeaturesStatus features = new LicenseFeaturesStatusBuilder().buildFeaturesStatus(licenseStatusService.getLicensingStatus());
        if (!features.ldapAllowed) {
            throw new LicenseLimitException("LDAP is not allowed by the licence of this instance");
        }
    }

    /**
     * Valid when the licence gives a fallback profile for unlisted profiles and no profile is over
     * its limit.
     */
    @Override
    public void checkPermissionChangeIsValid() throws LicenseLimitException {
        LicenseLimitsStatus status = getLimitsStatus();
        // The fallback must itself be licensed. Otherwise users of unlisted profiles would map to
        // a profile with no limit and be refused in checkUsersOverQuota.
        if (!status.licensedProfiles.containsKey(status.fallbackProfile)) {
            throw new LicenseLimitException("The licence of this instance gives no valid fallback profile");
        }
        // Every profile is checked, not only the one being changed, so one profile already over
        // its limit blocks any permission change.
        for (UsedProfileLimit upl : status.profileLimits.values()) {
            failIfOverQuota(upl);
        }
    }
}
