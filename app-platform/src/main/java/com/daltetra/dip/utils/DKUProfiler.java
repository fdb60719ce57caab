/*
 * Controls a Java Flight Recorder recording for the current process and manages the .jfr files it
 * writes into a configured directory. setEnabled starts or stops the single recording.
 * setConfiguration swaps settings and restarts an active recording when they change. listProfiles,
 * getProfileFile and deleteProfile work on the files in the directory. All public instance methods
 * are synchronized, so the recording, the configuration and the active-file marker change
 * together.
 */
package com.daltetra.dip.utils;

import com.daltetra.dip.DKUApp;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.daltetra.dss.shadelib.org.joda.time.Instant;
import com.daltetra.dss.shadelib.org.joda.time.format.DateTimeFormat;
import com.daltetra.dss.shadelib.org.joda.time.format.DateTimeFormatter;
import com.daltetra.j2ts.annotations.UIModel;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jdk.jfr.Configuration;
import jdk.jfr.Recording;

public class DKUProfiler {
    /**
     * Accepts names beginning with eight digits, a dash and six digits, followed by anything and
     * ending in ".jfr", which is the form setEnabled produces from DATE_TIME_FORMATTER.
     */
    private static final Pattern FILE_NAME_PATTERN = Pattern.compile("(\\d{8}-\\d{6}).*\\.jfr");
    private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormat.forPattern("yyyyMMdd-HHmmss");

    /**
     * Starts with every field unset, so the directory is null until setConfiguration is called.
     */
    private ProfilerConfiguration currentConfiguration = new ProfilerConfiguration();
    private Recording recording;
    /**
     * Set only while a recording is running, and used to flag which listed profile is active.
     */
    private File currentProfileFile;

    @UIModel
    public static class PerformanceProfile {
        public String id;
        public long size;
        public long date;
        public boolean active;
    }

    public synchronized File getProfileFile(String profileId) {
        if (currentConfiguration.directory == null) {
            throw new IllegalStateException("Profiler directory is not set");
        }
        // Resolves the id against the configured directory through DKUFileUtils.getWithin.
        return DKUFileUtils.getWithin(currentConfiguration.directory, profileId);
    }

    public synchronized File getProfilesDirectory() {
        return currentConfiguration.directory;
    }

    /**
     * Does nothing when no directory is configured; the boolean result of delete is ignored, so a
     * missing file raises no error.
     */
    public synchronized void deleteProfile(String profileId) throws IOException {
        logger.info("Deleting profile " + profileId);
        File profilesDirectory = currentConfiguration.directory;
        if (profilesDirectory != null) {
            File profileFile = DKUFileUtils.getWithin(profilesDirectory, profileId);
            profileFile.delete();
        }
    }

    public synchronized List<PerformanceProfile> listProfiles() {
        File directory = currentConfiguration.directory;
        List<PerformanceProfile> profiles = new ArrayList<>();
        // Returns an empty list when the directory is unset, missing or cannot be listed. Files
        // are included only if their names match FILE_NAME_PATTERN.
        if (directory != null && directory.isDirectory()) {
            File[] profileFiles = directory.listFiles();
            if (profileFiles != null) {
                for (File file : profileFiles) {
                    if (file.isFile() && file.getName().endsWith(".jfr")) {
                        Matcher matcher = FILE_NAME_PATTERN.matcher(file.getName());
                        if (matcher.matches()) {
                            PerformanceProfile profile = new PerformanceProfile();
                            profile.id = file.getName();
                            profile.size = file.length();
                            profile.date = file.lastModified();
                            profile.active = Objects.equals(file, currentProfileFile);
                            profiles.add(profile);
                        }
                    }
                }
            }
        }
        // Negating the modification time sorts the newest profile first.
        profiles.sort(Comparator.comparingLong(p->-p.date));
        return profiles;
    }

    @UIModel
    public enum JFRConfigName {
        PROFILE,
        DEFAULT;
    }

    public static class ProfilerConfiguration extends ValueObject {
        public File directory;
        public int maxSizeMB;
        public JFRConfigName jfrConfigName;
    }

   /**
    * Runs the current runtime's jcmd against this process to raise the JFR stack depth to 384
    * frames before a recording starts.
    */
   private static void increaseJFRStackDepth() throws IOException, InterruptedException {
        long pid = ProcessHandle.current().pid();
        File javaHome = new File(System.getProperty("java.home"));
        String jcmdPath = new File(new File(javaHome, "bin"), "jcmd").getAbsolutePath();
        String[] configJFRCmd = {jcmdPath, "" + pid, "JFR.configure", "stackdepth=384"};
        logger.info("Configuring JFR stackdepth: " + String.join(" ", configJFRCmd));
        DKUtils.execAndLogThrows(configJFRCmd, new HashMap<>(), new DKUtils.SmartLogTailBuilder());
    }

    public synchronized void setEnabled(boolean enable) {
        // Enabling while a recording already exists, or disabling when none exists, does nothing.
        if (enable && recording == null) {
            try {
                logger.info("Starting profiler...");
                increaseJFRStackDepth();
                long pid = ProcessHandle.current().pid();
                String now = Instant.now().toString(DATE_TIME_FORMATTER);
                String processType = DKUApp.getProcessType().toString().toLowerCase();
                String filename = now + "-" + pid + "-" + processType + ".jfr";

                File destinationFile = new File(currentConfiguration.directory, filename).getAbsoluteFile();
                FileUtils.forceMkdir(currentConfiguration.directory);

                // A null config name falls back to DEFAULT. Lowercasing yields "profile" or
                // "default", the names of the predefined JFR configurations.
                JFRConfigName jfrConfig = currentConfiguration.jfrConfigName == null ? JFRConfigName.DEFAULT : currentConfiguration.jfrConfigName;
                recording = new Recording(Configuration.getConfiguration(jfrConfig.name().toLowerCase()));
                recording.setDestination(destinationFile.toPath());
                // The long cast comes first so that large sizes do not overflow int. For example,
                // 4096 MB would reach 2^32 bytes.
                recording.setMaxSize((long)currentConfiguration.maxSizeMB * 1024 * 1024);
                recording.setName(filename);
                recording.setDumpOnExit(true);
                recording.setToDisk(true);
                recording.start();

                currentProfileFile = destinationFile;
                logger.info("Started profiling into " + destinationFile);
            } catch (Throwable e) {
                logger.error("Failed to start profiler", e);
                if (recording != null) {
                    IOUtils.closeQuietly(recording);
                }
                recording = null;
                currentProfileFile = null;
            }
        } else if (!enable && recording != null) {
            try {
                logger.info("Stopping profiler...");
                // Cleared before stopping, so the file is no longer reported as active even if
                // stop or close throws.
                currentProfileFile = null;
                recording.stop();
                recording.close();
                recording = null;
                logger.info("Stopped recording");
            } catch (Throwable e) {
                logger.error("Failed to stop profiler", e);
                if (recording != null) {
                    IOUtils.closeQuietly(recording);
                }
                recording = null;
            }
        }
    }

    public synchronized void setConfiguration(ProfilerConfiguration configuration) throws IOException {
        // Restarts only when a recording is running and the new configuration differs by
        // Objects.equals. The restart writes to a new timestamped file rather than the previous
        // one.
        if (recording != null && !Objects.equals(currentConfiguration, configuration)) {
            setEnabled(false);
            currentConfiguration = configuration;
            setEnabled(true);
        } else {
            currentConfiguration = configuration;
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.profiler");
}
