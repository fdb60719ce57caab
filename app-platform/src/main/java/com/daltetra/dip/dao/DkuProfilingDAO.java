/*
 * Reads and writes profiler settings stored in profiling.json. The object is read as the
 * subclass's settings class. Reading opens or reuses a read transaction, while saving needs a
 * write transaction already held in TransactionContext.
 */
package com.daltetra.dip.dao;

import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKUProfiler;
import com.daltetra.dss.shadelib.com.google.common.base.Preconditions;
import com.daltetra.j2ts.annotations.UIModel;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class DkuProfilingDAO<T extends DkuProfilingDAO.DkuProfilerSettings>  {

    @Autowired
    TransactionService transactionService;

    private static final RelFile configPath = new RelFile("profiling.json");
    private final Class<T> clazz;

    protected DkuProfilingDAO(Class<T> clazz) {
        this.clazz = clazz;
    }

    public T getProfilerSettings_AutoTXN() throws IOException {
        // Try-with-resources closes the transaction returned by retrieveOrBeginRead.
        try (Transaction t = transactionService.retrieveOrBeginRead()) {
            return t.readObjectDefault(configPath, clazz);
        }
    }

    public void saveProfilerSettings(T settings) throws IOException {
        // A null settings object fails in checkNotNull before anything is written.
        TransactionContext.retrieveWrite().writeObject(configPath, Preconditions.checkNotNull(settings));
    }

    @UIModel
    public static class DkuProfilerSettings {
        public boolean backendProfilingEnabled;
        public int maxSizeMB = 500;
        public DKUProfiler.JFRConfigName jfrConfigName = DKUProfiler.JFRConfigName.DEFAULT;
    }
}
