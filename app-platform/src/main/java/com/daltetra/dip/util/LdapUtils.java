/*
 * Connects to an LDAP directory to read users and groups and to check user passwords.
 * ConnectionParams checks LdapSettings once and turns them into host, port, transport, bind
 * credentials and search filters. Connection takes those params, opens a network connection and
 * binds with the configured credentials before any query. Lookups put an escaped username or user
 * DN in place of the placeholders in the configured filters, search, and map the matching entries
 * to LdapUser or LdapGroup objects. A password check rebinds the same connection as the user, so
 * the shared adminLogged flag tells later queries to bind with the configured credentials again
 * first.
 */
package com.daltetra.dip.util;

import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.auth.UserNotFoundException;
import com.daltetra.dip.security.ldap.LdapGroup;
import com.daltetra.dip.security.ldap.LdapSettings;
import com.daltetra.dip.security.ldap.LdapUser;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;

import java.io.Closeable;
import java.io.IOException;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.directory.api.ldap.model.cursor.CursorException;
import org.apache.directory.api.ldap.model.cursor.EntryCursor;
import org.apache.directory.api.ldap.model.entry.Attribute;
import org.apache.directory.api.ldap.model.entry.Entry;
import org.apache.directory.api.ldap.model.exception.LdapAuthenticationException;
import org.apache.directory.api.ldap.model.exception.LdapException;
import org.apache.directory.api.ldap.model.exception.LdapInvalidAttributeValueException;
import org.apache.directory.api.ldap.model.exception.LdapURLEncodingException;
import org.apache.directory.api.ldap.model.filter.FilterEncoder;
import org.apache.directory.api.ldap.model.filter.FilterParser;
import org.apache.directory.api.ldap.model.message.LdapResult;
import org.apache.directory.api.ldap.model.message.ResultCodeEnum;
import org.apache.directory.api.ldap.model.message.SearchResultDone;
import org.apache.directory.api.ldap.model.message.SearchScope;
import org.apache.directory.api.ldap.model.name.Dn;
import org.apache.directory.api.ldap.model.url.LdapUrl;
import org.apache.directory.ldap.client.api.LdapConnection;
import org.apache.directory.ldap.client.api.LdapConnectionConfig;
import org.apache.directory.ldap.client.api.LdapNetworkConnection;

public class LdapUtils {

    private static DKULogger logger = DKULogger.getLogger("dku.ldap");

    /**
     * Connection and search settings checked and filled by the constructor. Field initializers are
     * only defaults, and most are overwritten. groupSearchFilter and groupNameAttribute keep their
     * defaults when groups are disabled, but groupSearchBase then stays null.
     */
    public static class ConnectionParams {
        String host;
        /**
         * -1 means the URL gave no port, and Connection then uses the library's default LDAP or
         * LDAPS port.
         */
        int port = -1;
        boolean useSsl = false;
        boolean useTls = false;
        boolean trustAllCertificates = true;
        
        String bindDN;
        String bindPassword;

        String userSearchBase;
        String userSearchFilter = "(&(objectClass=posixAccount)(uid=" + USERNAME_PLACEHOLDER + "))";
        SearchScope userSearchScope = SearchScope.SUBTREE;
        
        String groupSearchBase;
        String groupSearchFilter = "(&(objectClass=posixGroup)(memberUid=" + USERNAME_PLACEHOLDER + "))";
        SearchScope groupSearchScope = SearchScope.SUBTREE;

        String groupNameAttribute = "cn";
        
        String displayNameAttribute = "cn";
        
        String emailAttribute = "mail";
        
        String userProfile;
        
        List<String> authorizedGroups;

        String usernameAttribute;
        
        String groupMembershipAttribute;
        
        String allGroupsFilter;
        
        String allUsersFilter;

        /**
         * Markers inside the configured filters. Each lookup replaces them with a filter-escaped
         * username or user DN before searching.
         */
        public static final String USERNAME_PLACEHOLDER = "{USERNAME}";
        public static final String MAIL_PLACEHOLDER = "{MAIL}";
        public static final String USERDN_PLACEHOLDER = "{USERDN}";
        /**
         * Passed to LdapNetworkConnection.setTimeOut as the per-operation timeout, which is 10000
         * ms.
         */
        public final long timeout = 10 * 1000; // ms 

        /**
         * Fails fast through ErrorContext.iae on any disabled, missing or inconsistent setting, so
         * a constructed instance always has a host, a user search base and a parsable user filter
         * containing {USERNAME}.
         */
        public ConnectionParams(LdapSettings settings, PasswordEncryptionService cryptoService) {
            if (!settings.enabled) {
                throw ErrorContext.iae("LDAP authentication not enabled");
            }

            if (StringUtils.isBlank(settings.url)) {
                throw ErrorContext.iae("Missing LDAP url");
            }
            LdapUrl url;
            try {
                url = new LdapUrl(settings.url);
            } catch (LdapURLEncodingException e) {
                throw ErrorContext.iae("Invalid LDAP url", e);
            }
            // The base DN of the URL serves below as both the user and the group search base.
            host = url.getHost();
            port = url.getPort();
            // The scheme string includes the "://", so only an ldaps URL matches and turns SSL on.
            useSsl = url.getScheme().equalsIgnoreCase("ldaps://");
            	
            if (url.getDn() == null) {
                throw ErrorContext.iae("Invalid LDAP url: missing base DN");
            }

            useTls = settings.useTls;
            // StartTLS and LDAPS are two ways to encrypt the same link, so asking for both is
            // rejected.
            if (useTls && useSsl) {
                throw ErrorContext.iae("Cannot use TLS on a LDAPS url");
            }
            trustAllCertificates = settings.trustAllCertificates;

            // A bind DN may come without a password, but a password without a DN is an error.
            // decryptFields is called on the settings before the password is copied from them.
            if (!StringUtils.isBlank(settings.bindDN)) {
                    bindDN = settings.bindDN;
                    if (!StringUtils.isBlank(settings.bindPassword)) {
                        settings.decryptFields(cryptoService);
                        bindPassword = settings.bindPassword;
                    }
            } else if (!StringUtils.isBlank(settings.bindPassword)) {
                throw ErrorContext.iae("bind password without bind DN");
            }
            
            userSearchBase = url.getDn().toString();
            if (StringUtils.isBlank(settings.userFilter)) {
                throw ErrorContext.iae("missing user filter");
            }
            userSearchFilter = settings.userFilter;
            if (!userSearchFilter.contains(USERNAME_PLACEHOLDER)) {
                throw ErrorContext.iae("missing " + USERNAME_PLACEHOLDER + " in user filter");
            }
            try {
                // The placeholder braces are not valid filter syntax, so a sample username goes in
                // first. For example, "(&(objectClass=posixAccount)(uid={USERNAME}))" is parsed as
                // "(&(objectClass=posixAccount)(uid=dkutest))", and a ParseException becomes a
                // configuration error.
                FilterParser.parse( userSearchFilter.replace(USERNAME_PLACEHOLDER, "dkutest"), true);
            } catch (ParseException e) {
                throw ErrorContext.iae("invalid user filter: " + e.getMessage());
            }

            // A blank attribute name becomes null. The lookups then neither request nor map that
            // attribute.
            displayNameAttribute = StringUtils.isBlank(settings.displayNameAttribute) ? null : settings.displayNameAttribute;
            emailAttribute = StringUtils.isBlank(settings.emailAttribute) ? null : settings.emailAttribute;

            // With groups disabled, groupSearchBase stays null, and lookupUser reads that as "skip
            // group lookup".
            if (settings.enableGroups) {
                groupSearchBase = url.getDn().toString();
                if (StringUtils.isBlank(settings.groupFilter)) {
                    throw ErrorContext.iae("missing group filter");
                }
                groupSearchFilter = settings.groupFilter;
                // Either placeholder is enough. A filter can match groups by member uid or by
                // member DN.
                if (!groupSearchFilter.contains(USERNAME_PLACEHOLDER) && !groupSearchFilter.contains(USERDN_PLACEHOLDER)) {
                    throw ErrorContext.iae("missing " + USERNAME_PLACEHOLDER + " or " + USERDN_PLACEHOLDER + " in group filter");
                }
                try {
                    // Both placeholders get sample values so that the filter parses whichever one
                    // it uses.
                    FilterParser.parse( groupSearchFilter.replace(USERNAME_PLACEHOLDER, "dkutest").replace(USERDN_PLACEHOLDER, "cn=dkutest,dc=dkutest"), true);
                } catch (ParseException e) {
                    throw ErrorContext.iae("invalid group filter: " + e.getMessage());
                }
                if (StringUtils.isBlank(settings.groupNameAttribute)) {
                    throw ErrorContext.iae("missing group name attribute");
                }
                groupNameAttribute = settings.groupNameAttribute;
                
                // These two are copied without checks. getAllGroups validates them when it is
                // called.
                allGroupsFilter =settings.allGroupsFilter;
                groupMembershipAttribute = settings.groupMembershipAttribute;
            }
            // Copied whether or not groups are enabled and not validated here. getAllUsers relies
            // on them.
            allUsersFilter = settings.allUsersFilter;
            usernameAttribute = settings.usernameAttribute;
        }
        
    }

    /**
     * One bound LDAP connection for each instance. The constructor binds, and close releases the
     * network connection, so callers should use try-with-resources.
     */
    public static class Connection implements Closeable {
        ConnectionParams params;
        LdapConnection connection;
        /**
         * True while the connection is bound with the configured credentials. validatePassword
         * clears it, and each query method rebinds before searching when it is false.
         */
        boolean adminLogged;
        
        /**
         * On any bind failure the connection is closed before an IOException is thrown, so a
         * caller never receives an unbound, open Connection.
         */
        public Connection(ConnectionParams params) throws IOException {
            this.params = params;
            logger.info("Connecting to server");
            LdapConnectionConfig config = new LdapConnectionConfig();
            config.setLdapHost( params.host );
            config.setUseSsl(params.useSsl);
            config.setUseTls(params.useTls);
            // When enabled, the installed trust manager's checks never throw, so the TLS handshake
            // accepts any certificate chain.
            if (params.trustAllCertificates) {
                config.setTrustManagers(new TrustManager[] { new X509TrustManager() {

                    @Override
                    public X509Certificate[] getAcceptedIssuers() {
                        return null;
                    }

                    @Override
                    public void checkClientTrusted(X509Certificate[] certs, String authType) {
                        // don't throw
                    }

                    @Override
                    public void checkServerTrusted(X509Certificate[] certs, String authType) {
                        // don't throw
                    }
                }});
            }
            if (params.port != -1) {
                config.setLdapPort(params.port);
            } else {
                config.setLdapPort(params.useSsl ? config.getDefaultLdapsPort() : config.getDefaultLdapPort());
            }
            
            // With no bind DN, no name or credentials are set, and bind() uses whatever the
            // library does without them.
            if (params.bindDN != null) {
                config.setName( params.bindDN );
                if (params.bindPassword != null) {
                    config.setCredentials( params.bindPassword );
                }
            }
            
            connection = new LdapNetworkConnection( config );
            connection.setTimeOut(params.timeout);
            try {
                // Both catch branches close and wrap in the same way. Only the log and message
                // text tell an authentication failure apart from other bind errors.
                connection.bind();
            } catch (LdapAuthenticationException e) {
                logger.warn("LDAP authentication failed", e);
                connection.close();
                throw new IOException("LDAP authentication failed: " + e.getMessage(), e);
            } catch (LdapException e) {
                logger.warn("error binding to the LDAP server", e);
                connection.close();
                throw new IOException("error binding to the LDAP server: " + e.getMessage(), e);
            }
            adminLogged = true;
        }
        
        @Override
        public void close() throws IOException {
            connection.close();
        }

        /**
         * Searches the user base with allUsersFilter, requesting only the display name, email and
         * username attributes that are configured. Each entry maps to an LdapUser with its DN and
         * an empty group set, because groups are not queried here. Referral entries are skipped,
         * and LDAP or cursor errors surface as IOException.
         */
        public Set<LdapUser> getAllUsers() throws IOException {
    	        try {
	        	if (!adminLogged) { // was changed by one of validatePassword call
	                    connection.bind();
	                    adminLogged = true;
	        		}
		        logger.info("Getting all users ");

		        ArrayList<String> fields = new ArrayList<String>();
		        if (params.displayNameAttribute != null) {
		            fields.add(params.displayNameAttribute);
		        }
		        if (params.emailAttribute != null) {
		            fields.add(params.emailAttribute);
		        }
		        if (params.usernameAttribute != null) {
		            fields.add(params.usernameAttribute);
		        }
		        
		        List<Entry> entries = new ArrayList<>();
			// try-with-resources closes the cursor even when an exception is thrown.
			try (EntryCursor cursor = connection.search(params.userSearchBase, params.allUsersFilter, params.userSearchScope, fields.toArray(new String[0]) ); ) {
				while (cursor.next()) {
					try {
						Entry u = cursor.get();
						// A null entry ends the enumeration and keeps the entries collected so
						// far.
						if (u == null)
							break;
						entries.add(u);
					} catch (org.apache.directory.api.ldap.model.cursor.CursorLdapReferralException e) {
						logger.debug("Ignoring user referral: " + e.getReferralInfo());
					}
				}
			} catch (CursorException e) {
				logger.warn("Error retrieving users", e);
				throw new IOException(e);
			}
	
			Set<LdapUser> ldapUsers = new HashSet<>();
			
			for (Entry entry : entries) {
				LdapUser ldapUser = new LdapUser();
				
				// username stays unset when the attribute is absent or not readable as text.
				Attribute username = entry.get(params.usernameAttribute);
				if (username != null && username.isHumanReadable()) {
					ldapUser.username = username.getString();
				}
				ldapUser.dn = entry.getDn();
			        if (params.displayNameAttribute != null) {
			            Attribute attr = entry.get(params.displayNameAttribute);
			            if (attr != null && attr.isHumanReadable()) {
			                ldapUser.displayName  = attr.getString();
			            }
			        }
			        if (params.emailAttribute != null) {
			            Attribute attr = entry.get(params.emailAttribute);
			            if (attr != null && attr.isHumanReadable()) {
			                ldapUser.email  = attr.getString();
			            }
			        }
			        // Every user gets a non-null, empty group set, unlike lookupUser, which fills
			        // groups.
			        ldapUser.groups = new HashSet<String>();
			        ldapUsers.add(ldapUser);
			}
	
			return ldapUsers;
		} catch (LdapException | IOException e) {
			logger.warn("Error retrieving users", e);
			throw new IOException(e);
		}
	}

        /**
         * Validate checks the group settings before any network call and throws at once when one
         * is missing. The method then returns one LdapGroup for each entry with a readable name,
         * holding every value of the membership attribute. Entries without a name are skipped.
         * Entries whose membership values are not strings, or that LdapGroup rejects, are logged
         * and skipped. Referral entries are skipped too.
         */
        public Set<LdapGroup> getAllGroups() throws IOException {
            Validate.notBlank(params.groupSearchBase, "LDAP server URL is not set");
            Validate.notBlank(params.allGroupsFilter, "LDAP all groups filter is not set");
            Validate.notNull(params.groupSearchScope);
            Validate.notBlank(params.groupNameAttribute, "LDAP group name attribute is not set");
            Validate.notBlank(params.groupMembershipAttribute, "LDAP group membership attribute is not set");
            try {
                if (!adminLogged) { // was changed by one of validatePassword call
                    connection.bind();
                    adminLogged = true;
                    }
                logger.info("Querying all groups");

                // Only the name and membership attributes are requested, which keeps each returned
                // entry small.
                try (EntryCursor cursor = connection.search(params.groupSearchBase, params.allGroupsFilter, params.groupSearchScope, params.groupNameAttribute, params.groupMembershipAttribute ); ) {
                    Set<LdapGroup> ldapGroups = new HashSet<>();
                    while (cursor.next()) {
                        try {
                            Entry entry = cursor.get();
                            if (entry == null) {
                                continue;
                            }
                            try {
                                Attribute groupName = entry.get(params.groupNameAttribute);
                                if (groupName == null || ! groupName.isHumanReadable()) {
                                   continue;
                                }
                                Set<String> members = new HashSet<>();
                                Attribute membership = entry.get(params.groupMembershipAttribute);
                                if (membership != null) {
                                    // A multi-valued membership attribute adds every value. A
                                    // non-string value throws LdapInvalidAttributeValueException,
                                    // and the whole group is then skipped below.
                                    membership.forEach(v -> members.add(v.getString()));
                                }
                                ldapGroups.add(new LdapGroup(groupName.getString(), members));
                            }  catch (LdapInvalidAttributeValueException e) {
                                logger.errorV("Attribute '%s' of '%s' entry is not a String",params.groupMembershipAttribute, entry.getDn());
                            } catch (IllegalArgumentException e) {
                                logger.error("Could not create LDAP group", e);
                            }
                        } catch (org.apache.directory.api.ldap.model.cursor.CursorLdapReferralException e) {
                            logger.debug("Ignoring group referral: " + e.getReferralInfo());
                        }
                    }
                    // Called after the loop so that the final search result is available. A
                    // non-success code is only logged, and the groups collected so far are still
                    // returned.
                    warnIfLdapOperationError(cursor);
                    return ldapGroups;
                } catch (CursorException e) {
                    logger.warn("Error retrieving groups ", e);
                    throw new IOException(e);
                }
             }  catch (LdapException e) {
                throw new IOException(e);
            }

        }

        /**
         * Logs the result code and diagnostic message when the search ended with anything other
         * than SUCCESS, for example SIZE_LIMIT_EXCEEDED. Nothing is logged when no final result is
         * available.
         */
        private static void warnIfLdapOperationError(EntryCursor cursor) {
            SearchResultDone resultDone = cursor.getSearchResultDone();
            if (resultDone != null) {
                LdapResult ldapResult = resultDone.getLdapResult();
                ResultCodeEnum code = ldapResult.getResultCode();
                if (code != ResultCodeEnum.SUCCESS) {
                    logger.warn("LDAP search returned code " + code + " message " + ldapResult.getDiagnosticMessage() + "\n" + ldapResult);
                }
            }
        }

        public class LDAPTestResult {
            public String serverInfo = "";
        }

        /**
         * Reads vendor and host attributes from the root DSE. Each readable one adds a line such
         * as "vendorName: X\n" to serverInfo, and absent or binary attributes are left out.
         */
        public LDAPTestResult test() throws IOException {
            String[] attributes = new String[] { "vendorName","vendorVersion", "dnsHostName", "dsaName" };
            LDAPTestResult result = new LDAPTestResult();
            try {
                Entry e = connection.getRootDse(attributes);
                for (String s : attributes) {
                    Attribute attr = e.get(s);
                    if (attr != null && attr.isHumanReadable()) {
                        result.serverInfo += s + ": " + attr.getString() + "\n";
                    }
                }
                return result;
            } catch (LdapException e) {
                logger.warn("error querying the LDAP server", e);
                throw new IOException(e);
            }
        }

        /**
         * Returns null when no entry matches or when authorizedGroups excludes the user. Otherwise
         * the LdapUser carries the given username, the entry's DN, the user's groups and any
         * configured display name and email. Only the first non-referral entry is used.
         */
        public LdapUser lookupUser(String username) throws IOException {
            try {
                if (!adminLogged) { // was changed by one of validatePassword call
                    connection.bind();
                    adminLogged = true;
                }
                logger.info("Searching user " + username );

                ArrayList<String> fields = new ArrayList<String>();
                if (params.displayNameAttribute != null) {
                    fields.add(params.displayNameAttribute);
                }
                if (params.emailAttribute != null) {
                    fields.add(params.emailAttribute);
                }
                
                // encodeFilterValue escapes the filter metacharacters in the username. For example
                // "a*b" becomes "a\2ab", so the username matches only the literal text and cannot
                // change the filter. This cursor is closed in the finally below.
                EntryCursor cursor = connection.search(params.userSearchBase, params.userSearchFilter.replace(ConnectionParams.USERNAME_PLACEHOLDER, FilterEncoder.encodeFilterValue(username)), params.userSearchScope, fields.toArray(new String[0]) );

                Entry u = null;
                try {
                    while (cursor.next()) {
                        try {
                            u = cursor.get();
                            // Stops at the first real entry, so any further matches for the same
                            // filter are ignored.
                            break;
                        } catch (org.apache.directory.api.ldap.model.cursor.CursorLdapReferralException e) {
                            logger.debug("Ignoring user referral: " + e.getReferralInfo());
                        }
                    }
                    if (u == null) {
                        // An empty result may come from a failed search, so the result code is
                        // logged before returning null.
                        warnIfLdapOperationError(cursor);
                        logger.info("User " + username + " not found" );
                        return null;
                    }
                } catch (CursorException e) {
                    logger.warn("Error retrieving user " + username, e);
                    throw new IOException(e);
                } finally {
                    cursor.close();
                }

                assert u != null;
                LdapUser result = new LdapUser();
                // The username is copied from the argument, not read from the entry.
                result.username = username;
                result.dn = u.getDn();
                if (params.groupSearchBase != null) {
                    result.groups = getUserGroups(username, u.getDn());
                    logger.info("Fetched groups " + JSON.log(result.groups));
                    // When authorizedGroups is null, every user found is accepted. Otherwise the
                    // user must share at least one group name with the list.
                    if (params.authorizedGroups != null) {
                        boolean authorized = false;
                        for (String g : params.authorizedGroups) {
                            if (result.groups.contains(g)) {
                                authorized = true;
                                break;
                            }
                        }
                        if (!authorized) {
                            logger.info("User " + username + " is not authorized to connect. User groups='" + JSON.log(result.groups) + "' vs authorized groups='" + JSON.log(params.authorizedGroups) + "'");
                            return null;
                        }
                    }
                } else {
                    // An empty set rather than null when groups are disabled, so callers can
                    // always iterate groups.
                    result.groups = new HashSet<String>();
                }
                
                if (params.displayNameAttribute != null) {
                    Attribute attr = u.get(params.displayNameAttribute);
                    if (attr != null && attr.isHumanReadable()) {
                        result.displayName  = attr.getString();
                    }
                }

                if (params.emailAttribute != null) {
                    Attribute attr = u.get(params.emailAttribute);
                    if (attr != null && attr.isHumanReadable()) {
                        result.email  = attr.getString();
                    }
                }
                
                return result;
            } catch (LdapException e) {
                logger.warn("Error retrieving user " + username, e);
                throw new IOException(e);
            }
        }
                
        /**
         * Fills both placeholders with escaped values. For example "(member={USERDN})" with DN
         * "uid=u1,dc=example" becomes "(member=uid=u1,dc=example)". Returns the readable group
         * names of all matching entries, and skips entries with no readable name attribute and
         * referral entries.
         */
        private Set<String> getUserGroups(String username, Dn userDn) throws LdapException, IOException {
            if (!adminLogged) { // was changed by one of validatePassword call
                connection.bind();
                adminLogged = true;
                }

            logger.info("Querying groups for " + userDn);

            EntryCursor cursor = connection.search(params.groupSearchBase, 
                    params.groupSearchFilter.replace(ConnectionParams.USERNAME_PLACEHOLDER, FilterEncoder.encodeFilterValue(username))
                    .replace(ConnectionParams.USERDN_PLACEHOLDER, FilterEncoder.encodeFilterValue(userDn.toString())), 
                    params.groupSearchScope, 
                    params.groupNameAttribute );
            try {
                Set<String> groups = new HashSet<>();
                while (cursor.next()) {
                    try {
                        Entry g = cursor.get();
                        Attribute attr = g.get(params.groupNameAttribute);
                        if (attr != null && attr.isHumanReadable()) {
                            groups.add(attr.getString());
                        }
                    } catch (org.apache.directory.api.ldap.model.cursor.CursorLdapReferralException e) {
                        logger.debug("Ignoring group referral: " + e.getReferralInfo());
                    }                    
                }
                warnIfLdapOperationError(cursor);
                return groups;
            } catch (CursorException e) {
                logger.error("error enumerating groups", e);
                // Cursor failures are rethrown as LdapException, which lookupUser turns into
                // IOException.
                throw new LdapException(e);
            } finally {
                cursor.close();
            }
        }

        /**
         * Returns true only if a bind as the user's DN succeeds, and false for a blank or wrong
         * password. Other LDAP errors become IOException.
         */
        private boolean validatePassword(Dn dn, String password) throws IOException {
            logger.info("Validating password for " + dn);
            // Under RFC 4513 a simple bind with an empty password is an unauthenticated bind,
            // which a server may accept. The check rejects the empty password before any bind.
            if (StringUtils.isBlank(password)) {
                logger.warn("Empty password passed for " + dn + ", password validation rejected");
                return false;
            }
            try {
                // The flag is cleared before the bind because, whether the bind succeeds or fails,
                // the connection is no longer bound with the configured credentials.
                adminLogged = false; // next API call binds as admin again
                connection.bind(dn, password);
                return true;
            } catch (LdapAuthenticationException e) {
                logger.warn("Password validation failed for " + dn);
                return false;
            } catch (LdapException e) {
                logger.warn("Error checking password for user " + dn);
                throw new IOException(e);
            }
        }

        /**
         * Throws UserNotFoundException whenever the lookup returns null, which also covers a user
         * outside authorizedGroups. Returns null for a wrong password. Afterwards the connection
         * is bound as that user until the next query rebinds.
         */
        public LdapUser lookupUser(String username, String password) throws IOException, UserNotFoundException {
            LdapUser user = lookupUser(username);
            if (user == null) {
                throw new UserNotFoundException("User not found");
            }
            if (!validatePassword(user.dn, password)) {
                return null;
            }
            return user;
        }
        
    }

}
