package com.daltetra.dip.logging;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.LogManager;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * Loading of log4j (1.x API) properties files and java.util.logging files; missing files are
 * skipped.
 */
public abstract class MainLoggingConfiguratorBase {
    /** Starts from a clean log4j configuration that logs to the console until files are loaded */
    protected static void loadMainLog4JProperties() {
        org.apache.log4j.LogManager.resetConfiguration();
        BasicConfigurator.configure();
    }

    protected static void loadFile(File log4jPropertiesFile) {
        // A missing path or a directory is skipped silently. An unreadable file only logs a
        // warning and leaves the current log4j configuration as it was.
        if (!log4jPropertiesFile.isFile()) return;
        Properties props = new Properties();
        try (InputStream is = new FileInputStream(log4jPropertiesFile)) {
            props.load(is);
        } catch (IOException e) {
            Logger.getLogger("dku.logging").warn("Failed to read " + log4jPropertiesFile, e);
            return;
        }
        PropertyConfigurator.configure(props);
    }

    /** Merges the file into the current JUL configuration, its keys taking the new values */
    protected static void loadJULFile(File julPropertiesFile) throws IOException {
        // Unlike loadFile, read errors here propagate to the caller.
        if (!julPropertiesFile.isFile()) return;
        try (InputStream is = new FileInputStream(julPropertiesFile)) {
            // Keys present only in the current configuration keep their old value, since returning
            // null from the remapper would remove them.
            LogManager.getLogManager().updateConfiguration(is, k -> (o, n) -> n != null ? n : o);
        }
    }
}
