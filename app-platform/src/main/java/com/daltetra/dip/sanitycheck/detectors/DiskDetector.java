/*
 * Checks the disks holding the data directory, its tmp folder and the system temporary directory.
 * It runs df, mount and, on Linux, lsblk, and parses their text output line by line into small
 * parser objects. runAnalysis gathers all df and mount output first, then runs each check whose
 * code is not excluded, and each check call adds at most one message. A failure to run or parse a
 * command, or a mount point missing from the mount output, throws and becomes a fatal message from
 * createFatalMessage. Nothing is checked on Windows.
 */
package com.daltetra.dip.sanitycheck.detectors;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.sanitycheck.SanityCheckDetectorBase;
import com.daltetra.dip.sanitycheck.SanityCheckInfoMessages;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.springframework.stereotype.Component;

@Component
public class DiskDetector implements SanityCheckDetectorBase {

    @Override
    public List<InfoMessage.MessageCode> getCodes() {
        // Exposes every Codes constant; runAnalysis compares their names against the exclusion
        // set.
        return Arrays.asList(Codes.values());
    }

    @Override
    public SanityCheckInfoMessages runAnalysis(Set<String> exclusionList) {
        SanityCheckInfoMessages messages = new SanityCheckInfoMessages();

        // Returns before running any command when all four code names are excluded; with only some
        // excluded, df and mount still run for all three paths.
        if (exclusionList.containsAll(Arrays.stream(Codes.values()).map(InfoMessage.MessageCode::getCode).collect(Collectors.toList()))) {
            return messages;
        }

        if (SystemUtils.IS_OS_WINDOWS) {
            // nothing to do for now on windows
            return messages;
        }
        try {
            // All df and mount calls happen before any check, so a failure in one of them leaves
            // only the fatal message, even for checks that do not need that output.
            DfOutputParser dssTmpDfOutputParser = getDfOutput(DKUApp.getFile("tmp"));
            DfOutputParser dssHomeDfOutputParser = getDfOutput(DKUApp.getBaseFolderF());
            // Uses the TMPDIR environment variable, falling back to /tmp when it is unset.
            String tmpDirPath = System.getenv().getOrDefault("TMPDIR", "/tmp");
            DfOutputParser tmpDfOutputParser = getDfOutput(new File(tmpDirPath));
            MountOutputParser mountOutput = getMountOutput();

            // The full-disk check covers the data directory and its tmp folder but not TMPDIR,
            // whose df output feeds only the noexec check.
            if (!exclusionList.contains(Codes.ERR_MISC_DISK_FULL.getCode())) {
                messages.mergeFrom(checkDiskUsage(dssTmpDfOutputParser));
                messages.mergeFrom(checkDiskUsage(dssHomeDfOutputParser));
            }
            if (!exclusionList.contains(Codes.WARN_MISC_DISK_MOUNT_TYPE.getCode())) {
                messages.mergeFrom(checkFsType(dssHomeDfOutputParser, mountOutput));
            }
            if (!exclusionList.contains(Codes.WARN_MISC_DISK_NOEXEC_FLAG.getCode())) {
                messages.mergeFrom(checkNoexecFlag(tmpDfOutputParser, mountOutput));
            }
            if (SystemUtils.IS_OS_LINUX && !exclusionList.contains(Codes.WARN_MISC_DISK_ROTATIONAL.getCode())) {
                LsblkOutputParser lsblkOutput = getLsblkOutput();
                messages.mergeFrom(checkDSSHomeDiskType(dssHomeDfOutputParser.fsDisk, lsblkOutput));
            }
        } catch(Exception e) {
            // Messages merged before the failure stay in the result, and the fatal message is
            // appended after them.
            logger.error("Disk sanity check failed", e);
            messages.addMessage(createFatalMessage(e));
        }

        return messages;
    }

    private SanityCheckInfoMessages checkNoexecFlag(DfOutputParser dfOutput, MountOutputParser mountOutput) {
        SanityCheckInfoMessages messages = new SanityCheckInfoMessages();

        // A df mount point absent from the parsed mount table throws, and runAnalysis turns that
        // into a fatal message.
        if (!mountOutput.mounts.containsKey(dfOutput.mountPoint)) {
            throw new IllegalStateException(String.format("Could not find %s in mount output", dfOutput.mountPoint));
        }
        MountOutputParser.Mount mount = mountOutput.mounts.get(dfOutput.mountPoint);
        // Matches whole flags only; e.g. flags (rw,nosuid,noexec) parse to [rw, nosuid, noexec]
        // and trigger the warning.
        if (mount.flags.contains("noexec")) {
            messages.withWarningV(Codes.WARN_MISC_DISK_NOEXEC_FLAG, "The 'noexec' flag has been set on the '%s' partition. It may cause issues, especially with code environments.", mount.mount);
        }

        return messages;
    }

    private InfoMessage.InfoMessages checkFsType(DfOutputParser dfOutput, MountOutputParser mountOutput) {
        InfoMessage.InfoMessages infoMessages = new InfoMessage.InfoMessages();
        if(SystemUtils.IS_OS_LINUX) {
            if (!mountOutput.mounts.containsKey(dfOutput.mountPoint)) {
                throw new IllegalStateException(String.format("Could not find %s in mount output", dfOutput.mountPoint));
            }
            MountOutputParser.Mount mount = mountOutput.mounts.get(dfOutput.mountPoint);
            // Skips mounts whose line had no type part; the comparison ignores case, so EXT4 or
            // XFS passes.
            if (mount.fsType != null && !Arrays.asList("ext4", "xfs").contains(mount.fsType.toLowerCase())) {
                infoMessages.withWarningV(Codes.WARN_MISC_DISK_MOUNT_TYPE, "The type of the filesystem '%s' mounted on '%s' is '%s'. The recommended filesystems are ext4 and XFS.", dfOutput.fsDisk, dfOutput.mountPoint, mount.fsType);
            }
        }

        return infoMessages;
    }

    private InfoMessage.InfoMessages checkDiskUsage(DfOutputParser dfOutputParser) {
        InfoMessage.InfoMessages infoMessages = new InfoMessage.InfoMessages();
        // Reports when usage reaches the threshold from dku.sanitycheck.diskusage.threshold,
        // default 90; e.g. 90% triggers and 89% does not. The %% prints a literal percent sign
        // after the number.
        if (dfOutputParser.capacity >= DKUApp.getParams().getIntParam("dku.sanitycheck.diskusage.threshold", 90)) {
            infoMessages.withErrorV(Codes.ERR_MISC_DISK_FULL, "Filesystem '%s' mounted on '%s' is filled at %s%%, %s left.", dfOutputParser.fsDisk, dfOutputParser.mountPoint, dfOutputParser.capacity, dfOutputParser.availableSpace);
        }
        return infoMessages;
    }

    private InfoMessage.InfoMessages checkDSSHomeDiskType(String fsPath, LsblkOutputParser lsblkOutputParser) {
        SanityCheckInfoMessages infoMessages = new SanityCheckInfoMessages();
        // Looks the drive up by the exact device name df reported; lsblk runs with -p, so names
        // are full paths such as /dev/sda1. When no entry has that name, no warning is added.
        LsblkOutputParser.Drive drive = lsblkOutputParser.drives.get(fsPath);
        if (drive != null && drive.isRotational) {
            // The template goes in unescaped, while the drive name and the vendor/model suffix are
            // escaped. The suffix is empty when vendor and model are both empty; otherwise a
            // missing one shows as unknown, e.g. " (vendor: <vendor>, model: unknown)".
            infoMessages.withTrustedHTMLV(InfoMessage.Severity.WARNING, Codes.WARN_MISC_DISK_ROTATIONAL, "<p>The hard drive '%s'%s on which your DATA_DIR is located seems to be a rotational hard drive. " +
                    "Performance will be impacted. It is highly recommended to run DSS on SSD drives.</p>" +
                    "<p><i class=\"icon-info-sign\"></i> Note that virtualization (such as RAID) may show a rotational hard drive while the underlying drive is a SSD.</p>",
                    drive.name, !(StringUtils.isNotEmpty(drive.vendor) || StringUtils.isNotEmpty(drive.model)) ? "" :
                            String.format(" (vendor: %s, model: %s)", StringUtils.defaultIfEmpty(drive.vendor, "unknown"), StringUtils.defaultIfEmpty(drive.model, "unknown")));
        }
        return infoMessages;
    }

    private DfOutputParser getDfOutput(File path) throws Exception {
        DfOutputParser dfOutputParser = new DfOutputParser();
        CommandErrorConsumer commandErrorConsumer = new CommandErrorConsumer();
        // -P forces one line per filesystem in a fixed column layout, and -h prints sizes in
        // human-readable units, which availableSpace keeps as text.
        int dfReturnCode = new DKUtils.ExecBuilder()
                .withArgs(Arrays.asList("df", "-P", "-h", path.getAbsolutePath()))
                .withOutputConsumer(dfOutputParser)
                .withErrorConsumer(commandErrorConsumer)
                .exec();
        // Checks run in order: any stderr line fails first, then a parse failure, then a nonzero
        // exit code.
        if (StringUtils.isNotBlank(commandErrorConsumer.failureMessage)) {
            throw new IllegalStateException(commandErrorConsumer.failureMessage);
        }

        if (StringUtils.isNotBlank(dfOutputParser.failureMessage)) {
            throw new IllegalStateException(dfOutputParser.failureMessage);
        }
        if (dfReturnCode != 0) {
            throw new IllegalStateException("df returned a non zero status code");
        }

        return dfOutputParser;
    }

    static class DfOutputParser implements DKUtils.LineSubscription {
        /**
         * Captures the first column, skips size and used, then takes available, the integer before
         * %, and the first token of the mount column; e.g. "/dev/sda1 50G 40G 10G 80% /data" gives
         * /dev/sda1, 10G, 80 and /data.
         */
        private static final Pattern dfOutputPattern = Pattern.compile("^(?<fsdisk>[^ ]+) +([^ ]+ +){2}(?<available>[^ ]+) +(?<capacity>\\d+)% +(?<mount>[^ ]+).*$");

        int lineNumber = 0;

        public String fsDisk;
        public int capacity;
        public String availableSpace;
        public String mountPoint;
        public String failureMessage;

        @Override
        public void handle(String line, boolean replace) throws IOException {
            // Skips the header. lineNumber stays 1 afterwards, so every later line is parsed and
            // the last one wins; df -P on a single path prints just one such line.
            if (lineNumber == 0) {
                lineNumber++;
                return;
            } else if (lineNumber == 1) {
                Matcher matcher = dfOutputPattern.matcher(line);
                if (matcher.matches()) {
                    fsDisk = matcher.group("fsdisk");
                    capacity = Integer.parseInt(matcher.group("capacity"));
                    availableSpace = matcher.group("available");
                    mountPoint = matcher.group("mount");
                } else {
                    failureMessage = "Could not parse df output: " + line;
                }
            }
        }

        @Override
        public void close() throws IOException {

        }
    }

    static class CommandErrorConsumer implements DKUtils.LineSubscription {
        public String failureMessage;

        @Override
        public void handle(String line, boolean replace) throws IOException {
            // Keeps only the last stderr line, and any stderr output at all, even a warning, makes
            // the caller throw.
            failureMessage = line;
        }

        @Override
        public void close() throws IOException {

        }
    }

    private MountOutputParser getMountOutput() throws InterruptedException, IOException {
        MountOutputParser mountOutputParser = new MountOutputParser();
        CommandErrorConsumer commandErrorConsumer = new CommandErrorConsumer();
        // mount without arguments lists all mounted filesystems, one per line.
        int mountReturnCode = new DKUtils.ExecBuilder()
                .withArgs(Collections.singletonList("mount"))
                .withOutputConsumer(mountOutputParser)
                .withErrorConsumer(commandErrorConsumer)
                .exec();

        if (StringUtils.isNotBlank(commandErrorConsumer.failureMessage)) {
            throw new IllegalStateException(commandErrorConsumer.failureMessage);
        }

        if (StringUtils.isNotBlank(mountOutputParser.failureMessage)) {
            throw new IllegalStateException(mountOutputParser.failureMessage);
        }
        if (mountReturnCode != 0) {
            throw new IllegalStateException("mount returned a non zero status code");
        }

        return mountOutputParser;
    }

    static class MountOutputParser implements DKUtils.LineSubscription {
        /**
         * Splits "device on mountpoint type fstype (flags)". The type part is optional, and the
         * lazy mount group stops before it; e.g. "/dev/sda1 on /data type ext4 (rw,relatime)"
         * gives mount /data, type ext4 and flags rw and relatime.
         */
        private static final Pattern mountOutputPattern = Pattern.compile("^(?<fsDisk>.+) on (?<mount>.+?) (type (?<fsType>[^ ]+) )?\\((?<flags>.+)\\)$");

        /**
         * Keyed by mount point, so a mount point listed twice keeps its last line.
         */
        public Map<String, Mount> mounts = new HashMap<>();

        public String failureMessage;

        static class Mount {
            public String fsDisk;
            public String mount;
            public String fsType;
            public List<String> flags;
        }

        @Override
        public void handle(String line, boolean replace) throws IOException {
            Matcher matcher = mountOutputPattern.matcher(line);
            if (matcher.matches()) {
                Mount mount = new Mount();
                mount.fsDisk = matcher.group("fsDisk");
                mount.mount = matcher.group("mount");
                mount.fsType = null;
                // The "type xxx" part may be missing from the mount output
                try {
                    mount.fsType = matcher.group("fsType");
                } catch (IllegalArgumentException e) {
                }
                // Flags are split on commas and trimmed, so a list written as "rw, noexec" still
                // matches exactly.
                mount.flags = Arrays.stream(matcher.group("flags").split(",")).map(String::trim).collect(Collectors.toList());

                mounts.put(mount.mount, mount);
            } else {
                // A non-matching line records the failure, but parsing continues; getMountOutput
                // then throws on it.
                failureMessage = "Could not parse mount output: " + line;
            }
        }

        @Override
        public void close() throws IOException {

        }
    }

    private LsblkOutputParser getLsblkOutput() throws Exception {
        LsblkOutputParser lsblkOutputParser = new LsblkOutputParser();
        CommandErrorConsumer commandErrorConsumer = new CommandErrorConsumer();
        // -P prints KEY="value" pairs in the requested column order, which the parser's pattern
        // expects exactly.
        int dfReturnCode = new DKUtils.ExecBuilder()
                .withArgs(Arrays.asList("lsblk", "-p", "-P", "-o", "NAME,ROTA,MODEL,VENDOR"))
                .withOutputConsumer(lsblkOutputParser)
                .withErrorConsumer(commandErrorConsumer)
                .exec();
        if (StringUtils.isNotBlank(commandErrorConsumer.failureMessage)) {
            throw new IllegalStateException(commandErrorConsumer.failureMessage);
        }

        if (StringUtils.isNotBlank(lsblkOutputParser.failureMessage)) {
            throw new IllegalStateException(lsblkOutputParser.failureMessage);
        }
        if (dfReturnCode != 0) {
            throw new IllegalStateException("lsblk returned a non zero status code");
        }

        return lsblkOutputParser;
    }

    static class LsblkOutputParser implements DKUtils.LineSubscription {
        /**
         * Requires the four keys in this order with ROTA as one digit; any other line is a parse
         * failure.
         */
        private static final Pattern lsblkOutputPattern = Pattern.compile("^NAME=\"(?<name>.*)\" ROTA=\"(?<rota>\\d)\" MODEL=\"(?<model>.*)\" VENDOR=\"(?<vendor>.*)\"$");

        public Map<String, Drive> drives = new HashMap<>();

        public String failureMessage;

        static class Drive {
            public String name;
            public boolean isRotational;
            public String model;
            public String vendor;
        }

        public void handle(String line, boolean replace) throws IOException {
            Matcher matcher = lsblkOutputPattern.matcher(line);
            if (matcher.matches()) {
                Drive drive = new Drive();
                drive.name = matcher.group("name");
                // ROTA 1 marks a rotational drive; any other digit counts as not rotational.
                drive.isRotational = "1".equals(matcher.group("rota"));
                // Trimmed so values made only of spaces become empty and fall back to unknown in
                // the warning.
                drive.model = matcher.group("model").trim();
                drive.vendor = matcher.group("vendor").trim();

                // Keyed by full device path, so a repeated name keeps its last line.
                drives.put(drive.name, drive);
            } else {
                failureMessage = "Could not parse lsblk output: " + line;
            }
        }

        @Override
        public void close() throws IOException {

        }
    }

    public enum Codes implements InfoMessage.MessageCode {
        ERR_MISC_DISK_FULL("Disk - Almost full", InfoMessage.FixabilityCategory.ADMIN_TROUBLESHOOTING),
        WARN_MISC_DISK_NOEXEC_FLAG("Disk - noexec flag" , InfoMessage.FixabilityCategory.ADMIN_TROUBLESHOOTING),
        WARN_MISC_DISK_MOUNT_TYPE("Disk - non recommended filesystem type" , InfoMessage.FixabilityCategory.ADMIN_TROUBLESHOOTING),
        WARN_MISC_DISK_ROTATIONAL("Disk - legacy rotational hard drives" , InfoMessage.FixabilityCategory.ADMIN_TROUBLESHOOTING);


        private final String title;
        private final InfoMessage.FixabilityCategory fixability;

        Codes(String title, InfoMessage.FixabilityCategory fixabilityCategory) {
            this.title = title;
            this.fixability = fixabilityCategory;
        }

        /**
         * The enum name is the code matched against the exclusion set; e.g. excluding
         * WARN_MISC_DISK_ROTATIONAL skips the lsblk call.
         */
        @Override public String getCode() {return name();}
        @Override public String getCodeTitle() {return title;}
        @Override public InfoMessage.FixabilityCategory getFixability() {return fixability;}

    }

    public static final DKULogger logger = DKULogger.getLogger("dip.sanitycheck.diskdetector");
}
