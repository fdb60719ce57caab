/*
 * Sets up log4j and java.util.logging for one process type, and separately loads log clipping
 * limits from dip.properties. configure first applies the base log4j properties. It then loads up
 * to four log4j files and up to four JUL files, each set in a fixed order: shipped general, user
 * general, shipped per-process, user per-process. configureLimits never throws and reports every
 * error as a warning.
 */
package com.daltetra.dip.logging;

import com.daltetra.dip.DKUApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.LogManager;

import org.apache.log4j.Logger;

public class MainLoggingConfigurator extends MainLoggingConfiguratorBase {
    /**
     * The lowercased name picks the per-process files, e.g. BACKEND reads
     * dku-backend-log4j.properties and dku-backend-log-jul.properties.
     */
    public static enum ProcessType {
        BACKEND,
        JEK,
        FEK,
        CAK,
        DKU,
        EVENTSERVER,
        APIMAIN,
        FM,
        GOVERN,
        CDE,
        UNKNOWN
    }
    
    public static void configure(ProcessType processType) {
        loadMainLog4JProperties();
        
        Logger logger = Logger.getLogger("dku.logging");
        logger.info("Loading logging settings");
        loadFile(DKUApp.getResourceFile("logging", "dku-log4j.properties"));
        loadFile(DKUApp.getUserResourceFile("logging", "dku-log4j.properties"));
        loadFile(DKUApp.getResourceFile("logging", "dku-" + processType.toString().toLowerCase() + "-log4j.properties"));
        loadFile(DKUApp.getUserResourceFile("logging", "dku-" + processType.toString().toLowerCase() + "-log4j.properties"));
        
        try {
            // The classpath log-jul.properties is read only when present; readConfiguration resets
            // JUL before the dip JUL files are loaded.
            InputStream julConfig =  MainLoggingConfigurator.class.getClassLoader().getResourceAsStream("log-jul.properties");
            if (julConfig != null) {
                LogManager.getLogManager().readConfiguration(julConfig);
            }
            loadJULFile(DKUApp.getResourceFile("logging", "dku-log-jul.properties"));
            loadJULFile(DKUApp.getUserResourceFile("logging", "dku-log-jul.properties"));
            loadJULFile(DKUApp.getResourceFile("logging", "dku-" + processType.toString().toLowerCase() + "-log-jul.properties"));
            loadJULFile(DKUApp.getUserResourceFile("logging", "dku-" + processType.toString().toLowerCase() + "-log-jul.properties"));

        } catch (Exception e) {
            // A JUL failure is only warned about, so the log4j setup done above stays in place.
            logger.warn("failed to configure JUL logging", e);
        }
    }
    
    public static void configureLimits() {
        try {
            File f = DKUApp.getFile("config/dip.properties");
            // A missing file is turned into an exception so the catch below reports it with the
            // same warning as a read failure.
            if (!f.exists()) {
                throw new FileNotFoundException("config/dip.properties not found");
            }

            Properties config = new Properties();
            FileInputStream fis = new FileInputStream(f);
            config.load(fis);
            fis.close();
            LimitedLogFactory.configure(config);
        } catch (Throwable e) {
            Logger.getLogger("dku.logging").warn("Cannot load dip.properties for log clipping", e);
        }
    }
}
