/*
 * Keeps a single Graphite reporter for the DSSMetrics registry in step with settings that
 * subclasses load. After construction it checks the settings once inside a read transaction.
 * restartReporterIfNeeded can be called again later and only acts when the prefix, URL or delay
 * differ from the cached values. When they differ, it stops any running reporter and starts a new
 * one, but only if a URL is set and the delay is positive. getUrl and getPrefix turn the raw
 * settings into a host/port pair and a metric name prefix.
 */
package com.daltetra.dip.server.services;

import com.codahale.metrics.MetricFilter;
import com.codahale.metrics.graphite.Graphite;
import com.codahale.metrics.graphite.GraphiteReporter;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.Pair;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javax.annotation.Nullable;
import javax.annotation.PostConstruct;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class DkuGraphiteReportingService {

    @Autowired
    TransactionService transactionService;

    /**
     * Null when reporting is off or the URL did not parse. The three fields after it cache the
     * last applied settings. They start as blank strings and zero, so a first load with no URL and
     * a zero delay changes nothing and returns early.
     */
    private GraphiteReporter reporter  = null;
    private String graphiteServerUrl = "";
    private String graphiteMetricPrefix = "";
    private int graphiteReportingDelay = 0;

    @PostConstruct
    private void start() {
        logger.debug("Init Graphite service");
        // Settings are loaded inside a read transaction that is closed right after the check. An
        // IOException is only logged, so bean creation still succeeds without reporting.
        try (Transaction t = transactionService.beginRead()) {
            restartReporterIfNeeded();
        } catch (IOException e) {
            logger.warn("Could not start Graphite reporting", e);
        }
        logger.debug("Done init Graphite service");
    }

    /**
     * Snapshot of the settings handed over by a subclass. A null URL or prefix is allowed and is
     * treated as blank.
     */
    protected static class GraphiteSettings {
        @Nullable
        private final String graphiteServerUrl;
        @Nullable
        private final String graphiteMetricPrefix;
        private final int graphiteReportingDelay;

        public GraphiteSettings(@Nullable String graphiteServerUrl, @Nullable String graphiteMetricPrefix, int graphiteReportingDelay) {
            this.graphiteServerUrl = graphiteServerUrl;
            this.graphiteMetricPrefix = graphiteMetricPrefix;
            this.graphiteReportingDelay = graphiteReportingDelay;
        }
    }

    protected abstract GraphiteSettings loadGraphiteSettings() throws IOException;

    public void restartReporterIfNeeded() throws IOException {
        logger.info("Check if Graphite reporting needs to be (re)started");
        GraphiteSettings graphiteSettings = this.loadGraphiteSettings();


        String newGraphiteServerUrl = graphiteSettings.graphiteServerUrl;
        String newGraphiteMetricPrefix = graphiteSettings.graphiteMetricPrefix;
        // Null and blank values both collapse to "", so the comparison below works on plain
        // strings and never calls equals on null.
        if(StringUtils.isBlank(newGraphiteServerUrl)) {
            newGraphiteServerUrl = "";
        }
        if(StringUtils.isBlank(newGraphiteMetricPrefix)) {
            newGraphiteMetricPrefix = "";
        }

        // The cache is updated before the new reporter is built. A URL that fails to parse is
        // therefore not retried until some setting changes again.
        if(!newGraphiteMetricPrefix.equals(graphiteMetricPrefix) || !newGraphiteServerUrl.equals(graphiteServerUrl) || graphiteSettings.graphiteReportingDelay != graphiteReportingDelay) {

            graphiteMetricPrefix = newGraphiteMetricPrefix;
            graphiteServerUrl = newGraphiteServerUrl;
            graphiteReportingDelay = graphiteSettings.graphiteReportingDelay;
        } else {
            return;
        }

        // Any change stops the old reporter, even when the new settings turn reporting off.
        if(reporter != null) {
            logger.info("Stop current Graphite reporter");
            reporter.stop();
            reporter = null;
        }

        // A blank URL or a delay of zero or less leaves reporting off.
        if(StringUtils.isNotBlank(graphiteServerUrl) && graphiteReportingDelay > 0) {
            logger.info("Start reporting to Graphite on " + graphiteServerUrl + " every " + graphiteReportingDelay + "min");
            String graphitePrefix = getPrefix(graphiteMetricPrefix);
            Pair<String, Integer> hostPort = getUrl(graphiteServerUrl);

            // getUrl returns a null host when the URL is malformed, which lands in the warning
            // branch.
            if(StringUtils.isNotBlank(hostPort.first)) {
                Graphite graphite = new Graphite(hostPort.first, hostPort.second);
                // Metrics are named under "<prefix>.server"; with a blank prefix this becomes
                // "dss.<instance id>.server". Rates are per second, durations are in milliseconds,
                // and every metric is sent.
                reporter = GraphiteReporter.forRegistry(DSSMetrics.registry())
                        .prefixedWith(graphitePrefix + ".server")
                        .convertRatesTo(TimeUnit.SECONDS)
                        .convertDurationsTo(TimeUnit.MILLISECONDS)
                        .filter(MetricFilter.ALL).build(graphite);
                // The delay from the settings is read as minutes.
                reporter.start(graphiteReportingDelay, TimeUnit.MINUTES);
            } else {
                logger.warn("Impossible to parse Graphite url: " + graphiteServerUrl);
            }
        }
    }

    /**
     * Parse the graphite url
     * @return a pair with:
     *   - null if the graphite server url is malformed, or the host name if it is correct
     *   - the port, 2003 if not defined, -1 if the url is malformed
     */
    public static Pair<String, Integer> getUrl(String graphiteUrl) {
        // These values are returned unchanged if parsing throws: a null host and port -1.
        int port = -1;
        String host = null;

        try {
            if(!Pattern.matches("[a-zA-Z0-9]+\\:\\/\\/.*", graphiteUrl)) {
                graphiteUrl = "http://" + graphiteUrl;
            }
            URL url = new URL(graphiteUrl);
            port = url.getPort();
            host = url.getHost();
            if(port < 0) {
                port = 2003;
            }
        } catch (MalformedURLException e) {
            logger.warn("Incorrect url to Graphite server : " + graphiteUrl, e);
        }

        return new Pair<String, Integer>(host, port);
    }

    /**
     * A blank prefix falls back to "dss." plus the instance id. One trailing dot is removed, so
     * "metrics." becomes "metrics" and the ".server" added later does not produce a double dot.
     */
    public static String getPrefix(String graphitePrefix) {
        if(StringUtils.isBlank(graphitePrefix)) {
            graphitePrefix = "dss." + DKUApp.dipInstanceId();
        }
        if(graphitePrefix.endsWith(".")) {
            graphitePrefix = graphitePrefix.substring(0, graphitePrefix.length() - 1);
        }
        return graphitePrefix;
    }

    private static DKULogger logger = DKULogger.getLogger("dku.graphite.report");
}
