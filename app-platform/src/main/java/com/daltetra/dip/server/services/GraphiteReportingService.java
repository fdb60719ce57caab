package com.daltetra.dip.server.services;

import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.fs.RelFile;

import java.io.IOException;

import org.springframework.stereotype.Service;

/**
 * Pushes the metrics registry to Graphite with the settings of graphite.json at the root of the config
 * store; without that file (or with a delay of 0) nothing is reported.
 */
@Service
public class GraphiteReportingService extends DkuGraphiteReportingService {
    private static final RelFile SETTINGS_FILE = new RelFile("graphite.json");

    public static class StoredGraphiteSettings {
        public String graphiteServerUrl;
        public String graphiteMetricPrefix;
        public int graphiteReportingDelay; // minutes
    }

    @Override
    protected GraphiteSettings loadGraphiteSettings() throws IOException {
        StoredGraphiteSettings s = TransactionContext.retrieveRead().readObjectDefault(SETTINGS_FILE, StoredGraphiteSettings.class);
        // An absent delay keeps the int default of 0, which the class comment says turns reporting
        // off. The URL and prefix are passed as read and may be null.
        return new GraphiteSettings(s.graphiteServerUrl, s.graphiteMetricPrefix, s.graphiteReportingDelay);
    }
}
