/*
 * Runs diagnostic checks against an LDAP server described by caller-supplied settings: a bare
 * connection test, and a lookup of one user with their attributes. Both first check that the
 * license allows LDAP. Both then build connection parameters from the settings and the password
 * encryption service, and close the connection in a finally block. Any exception, including a
 * license refusal, is caught and logged, and comes back in the result's connectionError field
 * instead of being thrown.
 */
package com.daltetra.dip.server.services;

import com.daltetra.common.server.SerializedError;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.ldap.LdapSettings;
import com.daltetra.dip.security.ldap.LdapUser;
import com.daltetra.dip.server.services.licensing.DkuLicenseEnforcementService;
import com.daltetra.dip.util.LdapUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;

import java.io.IOException;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class LdapTestService {
	@Autowired
	private DkuLicenseEnforcementService licenseEnforcementService;
	
	@Autowired
	private PasswordEncryptionService cryptoService;

	/**
	 * Non-static inner class, so instances are tied to this service. connectionOK stays false
	 * whenever an exception occurred.
	 */
	public class LdapTestSettingsResult {
		public boolean connectionOK;
		public SerializedError connectionError;
		public String serverInfo;
	}

	public class LdapTestUserResult {
		public boolean connectionOK;
		public SerializedError connectionError;

		public String username;
		public String displayName, email;
		public Set<String> groups;

		public String distinguishedName;
		public String serverInfo;

		/**
		 * False together with connectionOK true means the server answered but had no matching
		 * user.
		 */
		public boolean recordOK;
	}

	public static class LdapRequest {
		public LdapSettings settings = new LdapSettings();
		public String username = "";
	}

	public LdapTestSettingsResult testSettings(LdapSettings settings) throws IOException {
		LdapTestSettingsResult result = new LdapTestSettingsResult();
		try {
			// A license refusal throws into the catch below, so it reaches the caller as a
			// connectionError.
			licenseEnforcementService.checkLdapAllowed();
			
			LdapUtils.ConnectionParams params = new LdapUtils.ConnectionParams(settings, cryptoService);
			LdapUtils.Connection connection = new LdapUtils.Connection(params);
			try {
				result.serverInfo = connection.test().serverInfo;
				result.connectionOK = true;
			} finally {
				// Closing in finally releases the connection even when the test call throws.
				connection.close();
			}
		} catch (Exception e) {
			logger.warn("LDAP test failed", e);
			result.connectionError = new SerializedError(e, false);
		}
		return result;
	}

	public LdapTestUserResult getUserDetails(LdapRequest ldapRequest) throws IOException {
		LdapTestUserResult result = new LdapTestUserResult();
		try {
			logger.info("Testing LDAP user: " + ldapRequest.username);

			licenseEnforcementService.checkLdapAllowed();
			
			LdapSettings settings = ldapRequest.settings;
			LdapUtils.ConnectionParams params = new LdapUtils.ConnectionParams(settings, cryptoService);
			LdapUtils.Connection connection = new LdapUtils.Connection(params);
			try {
				LdapUser ldapUser = connection.lookupUser(ldapRequest.username);
				// Set as soon as the lookup returns, before checking whether a user was found.
				result.connectionOK = true;
				if (ldapUser == null) {
					result.recordOK = false;
					logger.info("User " + ldapRequest.username + " not found");
				} else {
					result.username = ldapUser.username;
					result.displayName = ldapUser.displayName;
					result.email = ldapUser.email;
					result.groups = ldapUser.groups;
					result.distinguishedName = ldapUser.dn.getNormName();
					// A second round trip to the server, done only when the user was found, so a
					// missing user leaves serverInfo null.
					result.serverInfo = connection.test().serverInfo;
					result.recordOK = true;
					logger.info("Found user " + result.username + ": " + JSON.log(result));
				}
			} finally {
				// The connection is closed before the catch block runs, whether the lookup
				// succeeded or not.
				connection.close();
			}
		} catch (Exception e) {
			logger.error("LDAP user test failed", e);
			result.connectionError = new SerializedError(e, false);
		}
		return result;
	}

	private static final DKULogger logger = DKULogger.getLogger("dku.ldap");
}
