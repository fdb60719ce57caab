/*
 * Generates, hashes and checks API key secrets, and judges the age of in-memory keys against
 * limits read once from app parameters when the class loads. The static useHashedApiKeys flag,
 * true unless setUseHashedApiKeys changes it, decides whether secrets are hashed before storage
 * and how stored values are compared.
 */
package com.daltetra.dip.util;

import com.daltetra.common.server.APIKeyBase;
import com.daltetra.dip.DKUApp;

public class ApiKeyUtils {

	public static String generateApiKeySecret() {
		return SECURE_API_KEY_PREFIX + SecretKeyGenerator.generate(32);
	}

	private static boolean useHashedApiKeys = true;

	private static final String SECURE_API_KEY_PREFIX = "dkuaps-";

	public static boolean useHashedApiKeys() {
		return useHashedApiKeys;
	}

	public static String hashIfNecessary(String myKeySecret) {
		String usedKey;
		if (useHashedApiKeys) {
			usedKey = HashUtils.sha256WithSalt(myKeySecret);
		} else {
			usedKey = myKeySecret;
		}
		return usedKey;
	}

	public static boolean compareKeySecret(String incomingKeySecret, String validKeySecret) {
		// A stored value starting with 'sha256:' is checked as a hash even when hashing is turned
		// off; validKeySecret must be non-null.
		if (useHashedApiKeys || validKeySecret.startsWith("sha256:")) {
			return HashUtils.verifySha256(incomingKeySecret, validKeySecret);
		} else {
			// compatibility with unhashed api keys
			return validKeySecret.equals(incomingKeySecret);
		}
	}
	
	
    public static void setUseHashedApiKeys(boolean value) {
    	useHashedApiKeys = value;
    }
    
    // In-memory API keys
    
    public static final String IN_MEMORY_KEY_SECRET_PREFIX = SECURE_API_KEY_PREFIX + "im-";
    public static final String IN_MEMORY_KEY_ID_PREFIX = "dkuimk-";
    
    public static String generateInMemoryApiKeyId() {
    	return IN_MEMORY_KEY_ID_PREFIX + SecretKeyGenerator.generate(16);
    }
    
    public static String generateInMemoryApiKeySecret() {
    	return IN_MEMORY_KEY_SECRET_PREFIX + SecretKeyGenerator.generate(32);
    }
    
    /**
     * Days converted to milliseconds: the default of 7 gives 604,800,000; a value of 0 turns off
     * both age checks below.
     */
    private static long IN_MEMORY_KEY_MAX_AGE = DKUApp.getParams().getIntParam("dku.apikeys.inMemoryKeys.maxAgeInDays", 7) * 24 * 60 * 60 * 1000l;

	public static boolean isInMemoryKeyExpired(APIKeyBase key) {
		if (IN_MEMORY_KEY_MAX_AGE != 0 && key.createdOn + IN_MEMORY_KEY_MAX_AGE < System.currentTimeMillis()) {
			return true;
		}
		return false;
	}

	private static long IN_MEMORY_KEY_MIN_REMAINING_TIME = DKUApp.getParams().getIntParam("dku.apikeys.inMemoryKeys.minRemainingTimeInDays", 1) * 24 * 60 * 60 * 1000l;

	public static boolean isInMemoryKeyValid(APIKeyBase key) {
		// Valid only while more than the minimum remaining time is left: with the defaults a key
		// is valid for its first 6 days, expired after 7, and neither valid nor expired in
		// between.
		if (IN_MEMORY_KEY_MAX_AGE == 0 || key.createdOn + IN_MEMORY_KEY_MAX_AGE - IN_MEMORY_KEY_MIN_REMAINING_TIME > System.currentTimeMillis()) {
			return true;
		}
		return false;
	}
    
	
}
