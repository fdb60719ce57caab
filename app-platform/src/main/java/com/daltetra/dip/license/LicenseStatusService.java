/*
 * Reports whether this instance is licensed by reading the licence file afresh on every
 * getLicensingStatus call, with no caching. A missing, unreadable or content-less file yields a
 * community status; otherwise the file's content, sublicense and trial flag are copied into the
 * result.
 */
package com.daltetra.dip.license;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * Licence state of this instance, read from config/license.json in the data folder. Without that
 * file the instance has no licence and runs as a community (free) instance.
 */
@Service
public class LicenseStatusService {
    private static final DKULogger logger = DKULogger.getLogger("dku.license");

    public static class LicenseContent {
        public String instanceId;
        public Map<String, String> properties = new HashMap<>();
    }

    /** Shape of config/license.json */
    public static class LicenseFile {
        public LicenseContent content;
        public JsonObject sublicense;
        public boolean ceEntrepriseTrial;
    }

    public static class LicensingStatus {
        public boolean hasLicense;
        public boolean ceEntrepriseTrial;
        public boolean community;
        public boolean trialsExplicitlyEnabled;
        public JsonObject sublicense;
        /**
         * Starts non-null so callers get an empty content object even on the community path.
         */
        public LicenseContent licenseContent = new LicenseContent();
    }

    public LicensingStatus getLicensingStatus() {
        LicensingStatus ret = new LicensingStatus();
        File f = DKUApp.getFile("config", "license.json");
        LicenseFile lf = null;
        if (f.exists()) {
            // A read or parse failure is only logged and is then handled like a missing file.
            try {
                lf = JSON.parseFile(f, LicenseFile.class);
            } catch (IOException e) {
                logger.warn("Failed to read licence file " + f, e);
            }
        }
        // A file that parses but has no content, such as one holding only "ceEntrepriseTrial":
        // true, still gives community true with hasLicense and ceEntrepriseTrial left false.
        if (lf == null || lf.content == null) {
            ret.community = true;
            return ret;
        }
        ret.hasLicense = true;
        ret.licenseContent = lf.content;
        ret.sublicense = lf.sublicense;
        ret.ceEntrepriseTrial = lf.ceEntrepriseTrial;
        return ret;
    }
}
