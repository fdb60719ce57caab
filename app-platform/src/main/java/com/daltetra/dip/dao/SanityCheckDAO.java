/*
 * Saves the latest sanity check result as JSON in run/sanity-check.json under the base folder,
 * together with the time it was written, and reads it back. Write and read errors are logged, not
 * thrown: a failed read, like a missing file, yields an empty Optional. Reading goes through a
 * custom Gson deserializer that rebuilds the report as a SanityCheckInfoMessages and keeps extra
 * info on the messages that had it.
 */
package com.daltetra.dip.dao;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.InfoMessage.InfoMessages;
import com.daltetra.dip.coremodel.InfoMessage.Severity;
import com.daltetra.dip.sanitycheck.SanityCheckInfoMessages;
import com.daltetra.dip.transactions.fs.NativeFS;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.ifaces.ReadOnlyFS;
import com.daltetra.dip.transactions.fs.ifaces.ReadWriteFS;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.JsonAdapter;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Optional;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Service;

/**
 * This DAO is not tied to a project, it is tied to the DSS globally
 * The file is stored in `DATADIR/run/sanity-check.json`
 */
@Service
public class SanityCheckDAO {

    private static final Logger logger = Logger.getLogger("dku.sanity_check.last_result.files");

    private static final RelFile dataFile = new RelFile(RelFile.global("run"), "sanity-check.json");

    /**
     * synchronized keeps two writes from this instance from overlapping; the file system handle is
     * built afresh on each call.
     */
    public synchronized void writeResult(InfoMessages messages) {
        try {
            ReadWriteFS writeFS  = NativeFS.from(DKUApp.getBaseFolderF()).build();
            // The timestamp stored is the time of this write, not when the check itself ran.
            writeFS.writeObject(dataFile, new SanityCheckFile(System.currentTimeMillis(), messages));
            logger.info("Successfully written Sanity Check result to file");
        } catch (IOException e) {
            logger.error("Failed to write Sanity Check result to file", e);
        }
    }

    public Optional<SanityCheckFile> readIfExists() {
        try {
            ReadOnlyFS readFS = NativeFS.from(DKUApp.getBaseFolderF()).build();
            // Checked first, so a check that has never run is logged at info level rather than
            // reported as a read error.
            if (!readFS.isFile(dataFile)) {
                logger.info("No sanity check file found to read");
                return Optional.empty();
            }
            return Optional.of(readFS.readObjectUnsafe(dataFile, SanityCheckFile.class));
        } catch (IOException e) {
            logger.error("Failed to read Sanity Check result from file", e);
            return Optional.empty();
        }
    }

    public static class SanityCheckFile {
        public long lastRunTimestamp;
        // use a custom deserializer to restore severities and extra info of the messages
        @JsonAdapter(SanityCheckReportDeserializer.class)
        public InfoMessages report;

        public SanityCheckFile() {
            // Gson can use this constructor, so a file without a report field still yields an
            // empty, non-null report.
            report = new InfoMessages();
        }

        public SanityCheckFile(long lastRunTimestamp, InfoMessages report) {
            this.lastRunTimestamp = lastRunTimestamp;
            this.report = report;
        }

        // severity is deserialized explicitly for each message
        private static class SanityCheckReportDeserializer implements JsonDeserializer<InfoMessages> {
            @Override
            public InfoMessages deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
                if (json == null || json.isJsonNull()) {
                    return new SanityCheckInfoMessages();
                }

                SanityCheckInfoMessages report = new SanityCheckInfoMessages();
                JsonObject root = json.getAsJsonObject();
                if (root.has("messages")) {
                    JsonArray messages = root.getAsJsonArray("messages");
                    for (JsonElement elem : messages) {
                        JsonObject obj = elem.getAsJsonObject();

                        Severity severity = context.deserialize(obj.get("severity"), Severity.class);
                        // Missing or null text fields fall back to "", while the two extra-info
                        // fields fall back to null so that their absence can be detected below.
                        String code = getString(obj, "code", "");
                        String title = getString(obj, "title", "");
                        String details = getString(obj, "details", "");
                        String extraInfoSummary = getString(obj, "extraInfoSummary", null);
                        String extraInfoDetails = getString(obj, "extraInfoDetails", null);

                        // Both extra-info fields must be present; a message with only one of them
                        // is restored as a plain InfoMessage and that field is dropped.
                        if (extraInfoSummary != null && extraInfoDetails != null) {
                            report.addMessage(new SanityCheckInfoMessages.InfoMessageWithExtraInfo(severity, code, title, details, extraInfoSummary, extraInfoDetails));
                        } else {
                            // fall back to original `InfoMessage` approach (with explicit critical if severity is error)
                            report.addMessage(new InfoMessage(severity, severity == Severity.ERROR, title, code, details));
                        }
                    }
                }
                return report;
            }

            private String getString(JsonObject obj, String member, String fallback) {
                // Returns the fallback when the member is absent or JSON null; any other value is
                // read with getAsString.
                return obj.has(member) && !obj.get(member).isJsonNull() ? obj.get(member).getAsString() : fallback;
            }
        }
    }
}
