/*
 * Checks that the started program's Graphite reporter sends its metrics, each under the configured
 * prefix, to the address stored in its config. The test opens a loopback listener on a free port
 * and reads one connection's lines on another thread. It then writes graphite.json pointing at
 * that port through applySettings, forces one report through the private reporter field, and waits
 * for the lines. The finally block stores settings with no URL, no prefix and a zero delay, then
 * restarts again, so the shared backend is not left pointed at the closed listener.
 */
package com.daltetra.dip.server.services;

import static org.junit.jupiter.api.Assertions.*;

import com.codahale.metrics.graphite.GraphiteReporter;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.TestBackend;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * The started program's Graphite reporting, with graphite.json in its config store, against a local
 * TCP listener standing in for Graphite's plaintext protocol.
 */
public class GraphiteReportingServiceTest {
    @Test
    public void listenerReceivesThePrefixedMetrics() throws Exception {
        TestBackend.get();
        GraphiteReportingService graphite = SpringUtils.getBean(GraphiteReportingService.class);
        TransactionService transactions = SpringUtils.getBean(TransactionService.class);
        // Port 0 lets the OS choose a free port, with a backlog of 5, bound to loopback only;
        // getLocalPort later reads the chosen port back for the settings.
        try (ServerSocket listener = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            // accept blocks until the reporter connects, so it runs on a pool thread; lines()
            // reads to end of stream, so the future completes only once the reporter has closed
            // its connection.
            CompletableFuture<List<String>> received = CompletableFuture.supplyAsync(() -> {
                try (Socket s = listener.accept()) {
                    return new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).lines().collect(Collectors.toList());
                } catch (Exception e) {
                    // Checked exceptions cannot leave the supplier, so they are wrapped; get()
                    // then raises them as an ExecutionException and the test fails.
                    throw new RuntimeException(e);
                }
            });
            applySettings(graphite, transactions, "127.0.0.1:" + listener.getLocalPort(), "it.graphite.", 1);
            // The reporter's first push is a minute away: push now
            Field reporter = DkuGraphiteReportingService.class.getDeclaredField("reporter");
            reporter.setAccessible(true);
            ((GraphiteReporter) reporter.get(graphite)).report();

            // Waits at most 10 seconds; a reporter that never connects or never closes makes this
            // throw TimeoutException.
            List<String> lines = received.get(10, TimeUnit.SECONDS);
            // Expects lines of the form name, value, timestamp, with dots escaped so they match
            // literally; the expected name has "server." after the configured prefix
            // "it.graphite.".
            assertTrue(lines.stream().anyMatch(l -> l.matches("it\\.graphite\\.server\\.jvm\\.threads\\.count \\d+ \\d+")), lines.toString());
            // allMatch is true for an empty list, which is why the anyMatch check above must pass
            // first.
            assertTrue(lines.stream().allMatch(l -> l.startsWith("it.graphite.server.")), lines.toString());
        } finally {
            applySettings(graphite, transactions, null, null, 0);
        }
    }

    /**
     * The settings are committed in a write transaction before restartReporterIfNeeded is called,
     * and the restart runs with a read transaction open around it.
     */
    static void applySettings(GraphiteReportingService graphite, TransactionService transactions, String url, String prefix, int delay) throws Exception {
        GraphiteReportingService.StoredGraphiteSettings settings = new GraphiteReportingService.StoredGraphiteSettings();
        settings.graphiteServerUrl = url;
        settings.graphiteMetricPrefix = prefix;
        settings.graphiteReportingDelay = delay;
        try (RWTransaction t = transactions.beginWriteAsDSS()) {
            t.writeObject(new RelFile("graphite.json"), settings);
            t.commit("Graphite settings");
        }
        try (Transaction t = transactions.beginRead()) {
            graphite.restartReporterIfNeeded();
        }
    }
}
