/*
 * Holds process-wide static configuration: the base and install folders, properties read from
 * config/dip.properties under the base folder, values from install.ini, and helpers for deployment
 * mode and instance identity. setBaseFolder or configureNoConfig must run first, because most
 * folder and file getters throw Error while a folder is null. The property getters are
 * synchronized and go through loadProperties, which re-reads dip.properties when its modification
 * time changes but checks at most once a second after the first load. install.ini is re-read by
 * modification time in the same way, while install id, node id and node type are cached after
 * their first lookup. Security flags, process type and the license instance id are plain static
 * state that callers set.
 */
package com.daltetra.dip;

import com.daltetra.dip.license.LicenseStatusService;
import com.daltetra.dip.logging.MainLoggingConfigurator;
import com.daltetra.dip.module.ModuleUtils;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.CloudStacksCloud;
import com.daltetra.dip.server.services.DeploymentMode;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.Params;
import com.daltetra.dss.shadelib.com.google.common.util.concurrent.RateLimiter;
import com.daltetra.dss.shadelib.org.apache.commons.configuration2.INIConfiguration;
import com.daltetra.dss.shadelib.org.apache.commons.configuration2.builder.BuilderParameters;
import com.daltetra.dss.shadelib.org.apache.commons.configuration2.builder.FileBasedConfigurationBuilder;
import com.daltetra.dss.shadelib.org.apache.commons.configuration2.builder.fluent.INIBuilderParameters;
import com.daltetra.dss.shadelib.org.apache.commons.configuration2.builder.fluent.Parameters;
import com.daltetra.dss.shadelib.org.apache.commons.configuration2.ex.ConfigurationException;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.UUID;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public abstract class DKUApp {
    protected static Logger logger = Logger.getLogger(DKUApp.class);

    /**
     * True after configureNoConfig: loadProperties then yields an empty Params and never reads
     * dip.properties, and loadIni seeds an empty INIConfiguration when none is cached.
     */
    private static boolean runsWithoutConfig = false;

    public static final String JAVA_COMPILER_TARGET_VERSION = "17";

    /**
     * Only a java.version beginning with "11." is rejected; any other runtime passes, and
     * ModuleUtils then opens all modules.
     */
    protected static void ensureCorrectJavaVersionForDev() {
        String javaVersion = System.getProperty("java.version");

        if (javaVersion.startsWith("11.")) {
            throw new IllegalArgumentException(String.format("Detected runtime java version '%s', requires java %s+", javaVersion, JAVA_COMPILER_TARGET_VERSION));
        }
        ModuleUtils.openAllModules();
    }

    /**
     * Leaves no-config mode and loads dip.properties at once, so a missing file throws
     * RuntimeException here rather than on the first property read.
     */
    public static void setBaseFolder(String baseFolder, String installFolder) {
        DKUApp.baseFolderF = new File(baseFolder);
        DKUApp.installFolderF = new File(installFolder);
        DKUApp.runsWithoutConfig = false;
        loadProperties();
    }

    /** To use when there is no config: sets the folders without loading any properties */
    public static void configureNoConfig(String baseFolder, String installFolder) {
        DKUApp.baseFolderF = new File(baseFolder);
        DKUApp.installFolderF = new File(installFolder);
        DKUApp.runsWithoutConfig = true;
    }

    /**
     * Only the base folder is checked, so the install folder may still be null when this returns
     * true.
     */
    public static boolean isConfigured() {
        return baseFolderF != null;
    }

    /**
     * These resolve paths through DKUFileUtils.getWithin under "resources", in the install folder
     * or in the base folder; an unset folder throws Error.
     */
    public static File getResourceFile(String path) { return DKUFileUtils.getWithin(new File(getInstallFolder(), "resources"), path); }
    public static File getResourceFile(String... chunks) { return DKUFileUtils.getWithin(new File(getInstallFolder(), "resources"), chunks); }
    public static File getUserResourceFile(String... chunks) { return DKUFileUtils.getWithin(new File(getBaseFolder(), "resources"), chunks); }

    /**
     * Forces the next property read to re-read dip.properties: with paramsTS at -1 the rate-limit
     * shortcut is skipped, and the file's modification time differs from -1.
     */
    public static void touchProperties() {
        paramsTS = -1;
    }
    /**
     * Replaces the Params for every caller; outside no-config mode the next loadProperties can
     * still overwrite it from dip.properties when the file's time differs from paramsTS.
     */
    public static synchronized void setForcedParams(Params p) { // WARNING, this is global
        params = p;
    }

    /**
     * One permit per second, consulted only once params is loaded with a real timestamp, so the
     * first load is never throttled.
     */
    private static final RateLimiter dipPropertiesRateLimiter = RateLimiter.create(1.0);

    /**
     * Example: with paramsTS equal to the file's time, a call within a second of the last check
     * returns early; a later call compares lastModified and reloads only if the time has moved.
     */
    private static void loadProperties() {
        if (runsWithoutConfig) {
            if (params == null)
                params = new Params();
            return;
        }

        try {
            if (params != null && paramsTS != -1L && !dipPropertiesRateLimiter.tryAcquire()) {
                // Already loaded: check the file for changes at most once per second
                return;
            }

            File f = new File(baseFolderF, "config/dip.properties");
            // The file must also exist on reloads, so deleting dip.properties after startup makes
            // each unthrottled property read throw.
            if (!f.exists())
                throw new RuntimeException("DIP properties config file does not exist");
            if (f.lastModified() != paramsTS) {
                logger.info("Loading DIP properties from " + f.getAbsolutePath());
                Properties config = new Properties();
                FileInputStream fis = new FileInputStream(f);
                config.load(fis);
                fis.close();
                // The new Params is fully built before the field is replaced, and dip.home is
                // added from the base folder after the file's keys are copied.
                params = new Params(Maps.fromProperties(config));
                params.add("dip.home", baseFolderF.getAbsolutePath());
                // Set only after a successful load, so a failed load leaves paramsTS unchanged and
                // a later call tries again.
                paramsTS = f.lastModified();
            }
        } catch (IOException e) {
            throw new RuntimeException("Failed to load DIP properties", e);
        }
    }

    public static boolean debugEnabled() {
        String val = System.getenv("DKU_DEBUG_MODE");
        // True only when DKU_DEBUG_MODE equals "debug" in any case; an unset variable means false.
        return val != null && val.toLowerCase().equals("debug");
    }
    /**
     * Set once in getDaltetraApplicationStringF under double-checked locking; volatile lets other
     * threads see the published File without taking the lock.
     */
    private static volatile File daltetraApplicationStringF;
    /**
     * These flags are filled only by setSecurityFlags, and the getters below return them directly.
     */
    private static Boolean hideLogs_,  secureCookies_, sameSiteNoneCookies_;
    private static boolean hideErrorStacks_, hideLogTails_;

    public static String getBaseFolder() {
        // Throws Error rather than an Exception, so callers that catch Exception do not swallow an
        // uninitialized configuration.
        if (baseFolderF == null) throw new Error("DIP configuration not initialized, look for previous error");
        return baseFolderF.getAbsolutePath();
    }

    public static File getBaseFolderF() {
        if (baseFolderF == null) throw new Error("DIP configuration not initialized, look for previous error");
        assert(baseFolderF != null);
        return baseFolderF;
    }

    public static String getInstallFolder() {
        // Same rule as the base folder getters: an unset install folder throws Error.
        if (installFolderF == null) throw new Error("DIP installation not initialized, look for previous error");
        return installFolderF.getAbsolutePath();
    }

    public static File getInstallFolderF() {
        if (installFolderF == null) throw new Error("DIP installation not initialized, look for previous error");
        assert(installFolderF != null);
        return installFolderF;
    }

    public static boolean exists(String x) {
        return DKUFileUtils.exists(getBaseFolderF(), x);
    }

    public static File getFile(String x) {
        return DKUFileUtils.getWithin(getBaseFolderF(), x);
    }

    public static File getFile(String... pathChunks) {
        return DKUFileUtils.getWithin(getBaseFolderF(), pathChunks);
    }

    public static File getFile(File base, String... pathChunks) {
        return DKUFileUtils.getWithin(base, pathChunks);
    }

    public static File getInstallFile(String... pathChunks) {
        return DKUFileUtils.getWithin(new File(getInstallFolder()), pathChunks);
    }

    /**
     * Removes the first occurrence of the canonical base path from the file's canonical path.
     * Example: base /data and file /data/projects/x give "/projects/x"; a path that does not
     * contain the base comes back whole.
     */
    public static String getRelativePath(File f) throws IOException {
        return StringUtils.replaceOnce(f.getCanonicalPath(), getBaseFolderF().getCanonicalPath(), "");
    }

    /**
     * Set together by setBaseFolder or configureNoConfig; isConfigured looks only at the base
     * folder.
     */
    static File baseFolderF, installFolderF;
    static Params params;
    /**
     * Modification time of the loaded dip.properties; -1 means it has not been loaded or a reload
     * is forced.
     */
    static long paramsTS = -1;

    public static synchronized Params getParams() {
        // Unlike the other property getters, this checks the base folder first and throws Error
        // when it is unset.
        if (baseFolderF == null) throw new Error("DIP configuration not initialized, look for previous error");
        loadProperties();
        return params;
    }

    public static synchronized String getMandatoryProperty(String key) {
        loadProperties();
        return params.getNonEmptyMandParam(key);
    }

    public static synchronized String getProperty(String key, String defaultValue) {
        loadProperties();
        return params.getParam(key, defaultValue);
    }

    public static synchronized int getProperty(String key, int defaultValue) {
        // The typed overloads go through the String getter with the default written as text, so a
        // non-numeric stored value throws NumberFormatException; for booleans any value other than
        // "true" in any case reads as false.
        return Integer.parseInt(getProperty(key, String.valueOf(defaultValue)));
    }

    public static synchronized long getProperty(String key, long defaultValue) {
        return Long.parseLong(getProperty(key, String.valueOf(defaultValue)));
    }

    public static synchronized boolean getProperty(String key, boolean defaultValue) {
        return Boolean.parseBoolean(getProperty(key, String.valueOf(defaultValue)));
    }

    @UIModel
    public static class DSSVersion {
        public String conf_version;
        public String product_version;
        /** Commit ID of product_version */
        String product_commitid;
    }
    public static DSSVersion getDSSVersion() {
        try {
            return JSON.parseFile(getDSSVersionF(), DSSVersion.class);
        } catch (IOException e) {
            // An IOException while reading or parsing gives a DSSVersion with product_version
            // "Unknown" and the other fields null, instead of propagating.
            DSSVersion ret = new DSSVersion();
            ret.product_version = "Unknown";
            return ret;
        }
    }

    /** @return a string tag for the version, usable in filename or urls */
    public static String getDSSVersionTag() {
        // Example: "12.3/beta" becomes "12.3_beta", and the fallback "Unknown" becomes "unknown".
        return getDSSVersion().product_version.replace('/', '_').toLowerCase();
    }

    public static File getDSSVersionF() {
        return getFile("dss-version.json");
    }

    /**
     * Writes the application string once to tmp/application-version/<md5 of the
     * string>/daltetra-app-str.txt under the base folder and caches that File.
     */
    public static File getDaltetraApplicationStringF() throws IOException {
        if (daltetraApplicationStringF == null) {
            synchronized (DKUApp.class) {
                if (daltetraApplicationStringF == null) {
                    String applicationString = getDaltetraApplicationString();
                    File versionFolder = getFile("tmp", "application-version", DigestUtils.md5Hex(applicationString));
                    File applicationStringF = getFile(versionFolder, "daltetra-app-str.txt");
                    if (!applicationStringF.exists()) {
                        // The content goes first into a uniquely named file and is then renamed,
                        // so the target never holds a partly written string.
                        File tmpFile = getFile(versionFolder, UUID.randomUUID().toString());
                        DKUFileUtils.writeFileUTF8(tmpFile, applicationString, true);
                        if (!tmpFile.renameTo(applicationStringF)) {
                            // A failed rename is accepted when the target already exists; the
                            // leftover temporary file is then deleted, and a failure to delete it
                            // only logs a warning.
                            if (!applicationStringF.exists()) {
                                throw new IOException("Unable to rename temporary file into " + applicationStringF.getName());
                            }
                            if (!tmpFile.delete()) {
                                logger.warn("Unable to delete temporary file " + tmpFile.getAbsolutePath());
                            }
                        }
                    }
                    // Published only after the file exists, so callers outside the lock never get
                    // a path to an unwritten file.
                    daltetraApplicationStringF = applicationStringF;
                }
            }
        }
        return daltetraApplicationStringF;
    }

    public static String getDaltetraApplicationString() {
        return "daltetra_dss";
    }

    public static boolean isDaltetraCloud() {
        // Only the presence of a regular file at /etc/daltetra-cloud counts; its content is not
        // read.
        File f = new File("/etc/daltetra-cloud");
        return f.isFile();
    }

    private static File getCloudStacksF() {
        return new File("/etc/daltetra-cloudstacks");
    }

    private static boolean isCloudStacks() {
        return getCloudStacksF().isFile();
    }

    public static DeploymentMode getDeploymentMode() {
        // CloudStacks is checked before Daltetra Cloud, so a host carrying both marker files
        // reports CLOUDSTACKS.
        if (isCloudStacks()) {
            return DeploymentMode.CLOUDSTACKS;
        } else if (isDaltetraCloud()) {
            return DeploymentMode.CLOUD;
        } else {
            return DeploymentMode.CUSTOM;
        }
    }

    /**
     * The trimmed marker content is matched case-sensitively: "aws", an empty file or a read
     * failure give UNKNOWN, and an absent marker gives NONE.
     */
    public static CloudStacksCloud getCloudStacksCloud() {
        if (!isCloudStacks()) {
            return CloudStacksCloud.NONE;
        }
        try {
            String content = DKUFileUtils.readFileToStringUTF8(getCloudStacksF()).trim();
            CloudStacksCloud cloud;
            switch (content) {
                case "AWS":
                    cloud = CloudStacksCloud.AWS;
                    break;
                case "AZURE":
                    cloud = CloudStacksCloud.AZURE;
                    break;
                case "GCP":
                    cloud = CloudStacksCloud.GCP;
                    break;
                default:
                    cloud = CloudStacksCloud.UNKNOWN;
                    break;
            }
            return cloud;
        } catch (IOException e) {
            logger.error("Failed to read /etc/daltetra-cloudstacks", e);
            return CloudStacksCloud.UNKNOWN;
        }
    }

    public static boolean hideLogs() {
        return hideLogs_;
    }

    public static boolean hideErrorStacks() {
        return hideErrorStacks_;
    }

    public static boolean hideLogTails() {
        return hideLogTails_;
    }

    public static boolean secureCookies() {
        return secureCookies_;
    }

    public static boolean sameSiteNoneCookies() {
        return sameSiteNoneCookies_;
    }

    /**
     * Sets all five flags at once; the shorter overloads pass false for hideLogTails, and the
     * three-argument one also passes false for hideLogs.
     */
    public static void setSecurityFlags(boolean hideLogs, boolean hideErrorStacks, boolean hideLogTails, boolean secureCookies, boolean sameSiteNoneCookies) {
        hideLogs_ = hideLogs;
        hideErrorStacks_ = hideErrorStacks;
        hideLogTails_ = hideLogTails;
        secureCookies_ = secureCookies;
        sameSiteNoneCookies_ = sameSiteNoneCookies;
    }

    public static void setSecurityFlags(boolean hideLogs, boolean hideErrorStacks, boolean secureCookies, boolean sameSiteNoneCookies) {
        setSecurityFlags(hideLogs, hideErrorStacks, false, secureCookies, sameSiteNoneCookies);
    }

    public static void setSecurityFlags(boolean hideErrorStacks, boolean secureCookies, boolean sameSiteNoneCookies) {
        setSecurityFlags(false, hideErrorStacks, false, secureCookies, sameSiteNoneCookies);
    }

    private static volatile String localHostnameCache;
    private static volatile String cachedLicenseInstanceId; // "NOLIC", "OLDLIC", "ERR" or the instance id

    /**
     * LicenseStatusService is fetched through SpringUtils.getBean on each call; only a Throwable
     * raised while reading the status fields becomes "ERR", and failures while fetching the bean
     * or the status propagate.
     */
    private static String licenseInstanceId() {
        LicenseStatusService lss = SpringUtils.getBean(LicenseStatusService.class);
        LicenseStatusService.LicensingStatus status = lss.getLicensingStatus();
        try {
            if (!status.hasLicense) {
                return "NOLIC";
            } else if (status.licenseContent.instanceId == null) {
                return "OLDLIC";
            } else {
                return status.licenseContent.instanceId;
            }
        } catch (Throwable e) {
            return "ERR";
        }
    }

    /**
     * Resolved once and cached: on macOS from the trimmed output of the hostname command,
     * elsewhere from InetAddress; any failure caches "unknown".
     */
    private static String getLocalHostnameCached() {
        if (localHostnameCache != null) return localHostnameCache;
        try {
            String osName = System.getProperty("os.name");
            if ("Mac OS X".equals(osName)) {
                // On macOS, use the output of the "hostname" command
                byte[] raw = DKUtils.execAndGetOutput(new String[]{"hostname"}, null);
                String s = new String(raw, StandardCharsets.UTF_8);
                localHostnameCache = s.trim();
            } else {
                localHostnameCache = InetAddress.getLocalHost().getHostName();
            }
        } catch (Throwable e) {
            logger.info("Failed to resolve local hostname", e);
            localHostnameCache = "unknown";
        }
        logger.info("Computed local hostname: " + localHostnameCache);
        return localHostnameCache;
    }

    /**
     * Clears the cache so the next dipInstanceId call asks the license service again.
     */
    public static void invalidateCachedLicenseInstanceId() {
        cachedLicenseInstanceId = null;
    }

    /** Identifies the running instance: license instance id, hash of the hostname and hash of the base folder */
    public static String dipInstanceId() {
        // When DKU_INSTANCE_ID is set, its value replaces the whole composite id.
        if (System.getenv("DKU_INSTANCE_ID") != null) {
            return System.getenv("DKU_INSTANCE_ID");
        }
        if (cachedLicenseInstanceId == null) {
            logger.info("Computing license instance id");
            cachedLicenseInstanceId = licenseInstanceId();
            logger.info("Computed license instance id: " + cachedLicenseInstanceId);
        }
        // Both parts are md5 hex strings, so the id reads like "NOLIC-<32 hex>-<32 hex>"; two
        // installs on one host differ by homeHash.
        String hostHash = DigestUtils.md5Hex(getLocalHostnameCached());
        String homeHash = DigestUtils.md5Hex(getBaseFolder());
        return cachedLicenseInstanceId + "-" + hostHash + "-" + homeHash;
    }

    /**
     * Cached install.ini and the modification time it was read at; loadIni replaces both when the
     * file's time changes.
     */
    private static INIConfiguration cachedIni;
    private static long cachedIniTS;

    /**
     * Re-reads install.ini from the base folder whenever its modification time differs from
     * cachedIniTS, with no rate limit. The file must exist even in no-config mode; the empty
     * configuration seeded there is replaced once the file's time differs from the clock value
     * stored with it.
     */
    private static void loadIni() throws IOException, ConfigurationException {
        if (runsWithoutConfig && cachedIni == null) {
            cachedIni = new INIConfiguration();
            cachedIniTS = System.currentTimeMillis();
        }

        File f = getFile("install.ini");
        if (!f.exists()) {
            throw new FileNotFoundException("install.ini file does not exist");
        }
        if (f.lastModified() != cachedIniTS) {
            logger.info("Reading " + f.getAbsolutePath());
            // This local holds INI builder settings and is separate from the static Params field
            // of the same name.
            INIBuilderParameters params = new Parameters()
                .ini()
                .setFileName(f.getAbsolutePath());

            FileBasedConfigurationBuilder<INIConfiguration> builder =
                new FileBasedConfigurationBuilder<INIConfiguration>(INIConfiguration.class).configure(params);
            cachedIni = builder.getConfiguration();
            cachedIniTS = f.lastModified();
        }
    }

    /**
     * Install id, node id and node type are each cached after their first successful or
     * error-valued lookup, and no method here clears the cache, so later edits to install.ini are
     * not seen.
     */
    private static volatile boolean hasCachedInstallId;
    private static volatile String cachedInstallId;
    /**
     * @return installation id, "notattributed" if not set, "error" if install.ini cannot be read.
     */
    public static String getInstallId() {
        if (!hasCachedInstallId) {
            // A missing key gives "notattributed"; any failure reading install.ini gives "error",
            // and that value is cached too.
            cachedInstallId = getIniValue("general", "installid", "notattributed", "error");
            hasCachedInstallId = true;
        }
        return cachedInstallId;
    }

    /** The node id, or null if not set or if install.ini cannot be read */
    private static volatile boolean hasCachedNodeId;
    private static volatile String cachedNodeId;
    public static String getNodeId() {
        if (!hasCachedNodeId) {
            // Default and error value are both null, so a null result is cached and the separate
            // flag stops later lookups.
            cachedNodeId = getIniValue("general", "nodeid", null, null);
            hasCachedNodeId = true;
        }
        return cachedNodeId;
    }

    /**
     * The node type from install.ini, "design" if not set
     */
    private static volatile boolean hasCachedInstallNodeType;
    private static volatile String cachedInstallNodeType;
    public static String getInstallNodeType() {
        if (!hasCachedInstallNodeType) {
            // These lookups have no error value, so an unreadable install.ini throws
            // RuntimeException and nothing is cached.
            cachedInstallNodeType = getIniValue("general", "nodetype", "design");
            // An automation node without the projects module is treated as a deployer
            if ("automation".equals(cachedInstallNodeType) && "false".equals(getIniValue("modules", "projects"))) {
                cachedInstallNodeType = "deployer";
            }
            hasCachedInstallNodeType = true;
        }
        return cachedInstallNodeType;
    }

    public static String getIniValue(String s, String key){
    	return getIniValue(s,key,null);
    }

    public static String getIniValue(String section, String key, String defaultValue) {
        try {
            loadIni();
            // Dots inside names are doubled because the configuration's key syntax uses a single
            // dot as separator. Example: section "a.b" and key "c" become "a..b.c".
            String configurationKey = String.format("%s.%s", section.replace(".", ".."), key.replace(".", ".."));
            return cachedIni.getString(configurationKey, defaultValue);
        } catch (Exception e) {
            // Any failure, including a missing install.ini, reaches the caller wrapped in
            // RuntimeException.
            throw new RuntimeException("Failed to read install.ini file", e);
        }
    }

    /**
     * Returns errValue for any Exception from the lookup; defaultValue still applies when the file
     * reads but the key is absent.
     */
    public static String getIniValue(String s, String key, String defaultValue, String errValue){
        try {
            return getIniValue(s, key, defaultValue);
        } catch (Exception e ) {

    	    return errValue;
        }
    }

	/**
	 * @return the first classpath entry ending with the given name, or null
	 */
	public static String findJar(String str) {
		// The context class loader must be a URLClassLoader or the cast throws ClassCastException.
		// Only the suffix is compared, so "foo.jar" also matches ".../barfoo.jar".
		URLClassLoader urlClass = (URLClassLoader) Thread.currentThread().getContextClassLoader();
		for (URL url : urlClass.getURLs()){
			String currentFile = url.getFile();
			if (currentFile.endsWith(str))
				return currentFile;
		}
		return null;
	}

	@UIModel
	public static enum LicensingMode {
		NONE, SAAS, ON_PREMISE_CONNECTED, ON_PREMISE_DISCONNECTED
	}

	public static LicensingMode getLicensingMode() {
		// The stored value must match a constant name exactly; any other text makes valueOf throw
		// IllegalArgumentException.
		String mode = getProperty("licensingMode", "ON_PREMISE_DISCONNECTED");
		LicensingMode licensingMode = LicensingMode.valueOf(mode);
		return licensingMode;
	}

	public static boolean isSAASLicensing() {
		return getLicensingMode() == LicensingMode.SAAS;
	}

	public static boolean isSAASAuth() {
		// Needs SAAS licensing and saasAuth set to exactly "true", compared case-sensitively,
		// unlike the boolean getProperty.
		return getLicensingMode() == LicensingMode.SAAS && getProperty("saasAuth", "false").equals("true");
	}

	public static MainLoggingConfigurator.ProcessType getProcessType() {
		return processType;
	}

	public static void setProcessType(MainLoggingConfigurator.ProcessType processType) {
		DKUApp.processType = processType;
	}

    /**
     * Stays UNKNOWN until setProcessType is called.
     */
    private static MainLoggingConfigurator.ProcessType processType = MainLoggingConfigurator.ProcessType.UNKNOWN;

	public static final String DALTETRA_PREFIX = "DKU";
	public static final String LICENSE = "LICENSE";

	public static boolean getRunsWithoutConfig() {
		return runsWithoutConfig;
	}

	public static String getContainerUIDGID() {
		// Example: no uid set and gid "1000" give "500:1000"; with no gid only the uid is
		// returned, such as "500".
		String uid = getParams().getParam("dku.container.daltetra.uid", "500");
		String gid = getParams().getParam("dku.container.daltetra.gid", null);
		return gid != null ? String.format("%s:%s", uid, gid) : uid;
	}

}
