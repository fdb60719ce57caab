/*
 * Serves profile listing, fetching and deletion from one private DKUProfiler, and stores profiler
 * settings through the injected DAO. Saving only writes the settings. The profiler is reconfigured
 * after the current write transaction commits, by reading the settings back. When the application
 * has started, the same reconfiguration runs once on a new thread. Subclasses choose the settings
 * type T.
 */
package com.daltetra.dip.server.services;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.DSSStartedEvent;
import com.daltetra.dip.dao.DkuProfilingDAO;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUProfiler;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;

public abstract class DkuBackendProfilingService<T extends DkuProfilingDAO.DkuProfilerSettings> implements ApplicationListener<DSSStartedEvent> {
    public DkuBackendProfilingService() {

    }

    @Autowired
    DkuProfilingDAO<T> profilingDAO;

    private final DKUProfiler profiler = new DKUProfiler();

    public List<DKUProfiler.PerformanceProfile> listProfiles() {
        return profiler.listProfiles();
    }

    public File getProfileFile(String profileId) throws IOException {
        return profiler.getProfileFile(profileId);
    }

    public void deleteProfile(String profileId) throws IOException {
        profiler.deleteProfile(profileId);
    }

    public void saveConfig(T settings) throws IOException {
        profilingDAO.saveProfilerSettings(settings);
        // The hook is attached to the current write transaction, so the settings read back in
        // updateProfilerState_NT are the committed ones.
        TransactionContext.retrieveWrite().onPostCommit(this::updateProfilerState_NT);
    }

    public T getConfig() throws IOException {
        return profilingDAO.getProfilerSettings_AutoTXN();
    }

    /* Transactional failure isn't fatal */
    private void updateProfilerState_NT() {
        // The settings are read in their own auto transaction. Any exception is only logged, so
        // the profiler keeps whatever state it had reached before the failure.
        try {
            T profilerSettings = profilingDAO.getProfilerSettings_AutoTXN();
            DKUProfiler.ProfilerConfiguration profilerConfiguration = new DKUProfiler.ProfilerConfiguration();
            // Profiles always go under the app's run/profiles directory. Only the size limit, the
            // JFR config name and the enabled flag come from the settings.
            profilerConfiguration.directory = DKUApp.getFile("run", "profiles");
            profilerConfiguration.maxSizeMB = profilerSettings.maxSizeMB;
            profilerConfiguration.jfrConfigName = profilerSettings.jfrConfigName;
            profiler.setConfiguration(profilerConfiguration);
            // The configuration is applied first, so enabling happens with the new settings in
            // place.
            profiler.setEnabled(profilerSettings.backendProfilingEnabled);
        } catch (Exception e) {
            logger.error("Failed to update profiler state", e);
        }
    }

    @Override
    public void onApplicationEvent(final DSSStartedEvent dssStartedEvent) {
        // A separate thread keeps the startup listener from blocking while the settings are read
        // and applied.
        new Thread(() -> {
            logger.info("Configuring profiler state");
            updateProfilerState_NT();
        }).start();
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.profiler.backend");
}
