package com.daltetra.dip.security.audit;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.security.audit.model.AuditTrailSettings;
import com.daltetra.dip.utils.JSON;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.springframework.stereotype.Service;

/**
 * Reads the audit settings from config/audit-trail.json in the data folder; without that file
 * there are no audit targets.
 */
@Service
public class FileAuditTrailSettingsProvider implements AuditTrailSettingsProvider {
    @Override
    public AuditTrailSettings get() {
        // The file is looked up on every call, so an edit takes effect on the next get.
        File f = DKUApp.getFile("config", "audit-trail.json");
        if (!f.exists()) {
            // A missing file gives default, empty settings.
            return new AuditTrailSettings();
        }
        try {
            return JSON.parseFile(f, AuditTrailSettings.class);
        } catch (IOException e) {
            // A file that exists but cannot be read or parsed throws rather than falling back to
            // defaults.
            throw new UncheckedIOException("Failed to read audit settings " + f, e);
        }
    }
}
