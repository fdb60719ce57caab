/*
 * Message codes for user and admin actions. Each carries a display title and a fixability
 * category, and its code string is the constant's name.
 */
package com.daltetra.dip.server.services;

import com.daltetra.dip.coremodel.InfoMessage.FixabilityCategory;
import com.daltetra.dip.coremodel.InfoMessage.MessageCode;

public enum UserCodes implements MessageCode {

	/**
	 * These two share a title and differ only in name, project versus global, which is the code
	 * that callers see.
	 */
	INFO_USER_PROJECT_HDFS_ACL_RESYNC_REQUIRED("You might need to resynchronize HDFS ACLs", FixabilityCategory.ADMIN_TROUBLESHOOTING),
	INFO_USER_GLOBAL_HDFS_ACL_RESYNC_REQUIRED("You might need to resynchronize HDFS ACLs", FixabilityCategory.ADMIN_TROUBLESHOOTING),

	WARN_USER_REMOVING_LAST_ADMIN("You are about to remove the last enabled admin user", FixabilityCategory.IRRELEVANT),
	WARN_USER_DELETING_OWN_ACCOUNT("You are about to delete your own user acccount", FixabilityCategory.IRRELEVANT),
	WARN_USER_REVOKING_OWN_ADMIN("You are about to revoke your own admin rights", FixabilityCategory.IRRELEVANT),
	WARN_USER_DISABLING_OWN_ADMIN("You are about to disable your own user", FixabilityCategory.IRRELEVANT),
	WARN_CANNOT_START_TRIAL("Failed to start a trial", FixabilityCategory.IRRELEVANT),

	ERR_USER_ACTION_FORBIDDEN_BY_PROFILE("Your user profile does not allow you to perform this action", FixabilityCategory.ADMIN_SETTINGS_USER_PROFILE),
	ERR_USER_ACTION_FORBIDDEN_MUST_BE_ADMIN("You must be an administrator to perform this action", FixabilityCategory.ADMIN_SETTINGS_USER_PROFILE),

	/**
	 * The lone semicolon ends the constant list, so new constants can be added after the trailing
	 * comma.
	 */
	;

	private final String title;
	private final FixabilityCategory fixability;

	private UserCodes(String title, FixabilityCategory fixability) {
		this.title = title;
		this.fixability = fixability;
	}

	@Override
	public String getCode() {
		// The code comes from name(), so renaming a constant changes the code sent out for it.
		return name();
	}

	@Override
	public String getCodeTitle() {
		return title;
	}

	@Override
	public FixabilityCategory getFixability() {
		return fixability;
	}
}
