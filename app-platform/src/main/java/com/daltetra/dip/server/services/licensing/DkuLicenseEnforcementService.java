/*
 * Declares the license checks for a user login's quota, LDAP use and permission changes, each
 * throwing LicenseLimitException, and exposes the current limits status.
 */
package com.daltetra.dip.server.services.licensing;

public interface DkuLicenseEnforcementService {

	public void checkUsersOverQuota(String login) throws LimitsStatusComputer.LicenseLimitException;
	public void checkLdapAllowed() throws LimitsStatusComputer.LicenseLimitException;
	public LimitsStatusComputer.LicenseLimitsStatus getLimitsStatus();
	public void checkPermissionChangeIsValid() throws LimitsStatusComputer.LicenseLimitException;
}
