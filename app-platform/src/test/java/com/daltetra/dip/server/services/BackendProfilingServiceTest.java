package com.daltetra.dip.server.services;

import static org.junit.jupiter.api.Assertions.*;

import com.daltetra.dip.dao.DkuProfilingDAO;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.TestBackend;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.utils.DKUProfiler.PerformanceProfile;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/**
 * JFR profiling of the started program, switched by its settings in the config store.
 */
public class BackendProfilingServiceTest {
    @Test
    public void recordingStartsStopsAndIsListed() throws Exception {
        TestBackend.get();
        BackendProfilingService profiling = SpringUtils.getBean(BackendProfilingService.class);
        TransactionService transactions = SpringUtils.getBean(TransactionService.class);

        setEnabled(profiling, transactions, true);
        PerformanceProfile recording = profiling.listProfiles().stream().filter(p -> p.active).findFirst().orElseThrow();
        assertTrue(recording.id.endsWith("-backend.jfr"), recording.id);
        assertTrue(Files.readString(TestBackend.dipHome.resolve("config/profiling.json")).contains("backendProfilingEnabled"));

        setEnabled(profiling, transactions, false);
        PerformanceProfile stopped = profiling.listProfiles().stream().filter(p -> p.id.equals(recording.id)).findFirst().orElseThrow();
        assertFalse(stopped.active);
        assertTrue(stopped.size > 0);
        profiling.deleteProfile(stopped.id);
    }

    static void setEnabled(BackendProfilingService profiling, TransactionService transactions, boolean enabled) throws Exception {
        try (RWTransaction t = transactions.beginWriteAsDSS()) {
            DkuProfilingDAO.DkuProfilerSettings settings = profiling.getConfig();
            settings.backendProfilingEnabled = enabled;
            profiling.saveConfig(settings);
            t.commit("Backend profiling " + enabled);
        }
    }
}
