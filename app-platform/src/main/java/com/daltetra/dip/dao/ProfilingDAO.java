package com.daltetra.dip.dao;

import org.springframework.stereotype.Service;

/**
 * The backend profiler's settings, in profiling.json at the root of the config store.
 */
@Service
public class ProfilingDAO extends DkuProfilingDAO<DkuProfilingDAO.DkuProfilerSettings> {
    /**
     * The settings class is passed in because the type argument is erased at runtime.
     */
    public ProfilingDAO() {
        super(DkuProfilerSettings.class);
    }
}
