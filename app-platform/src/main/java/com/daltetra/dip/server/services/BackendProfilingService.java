package com.daltetra.dip.server.services;

import com.daltetra.dip.dao.DkuProfilingDAO;

import org.springframework.stereotype.Service;

/**
 * JFR profiling of the backend into DATA_DIR/run/profiles, with the settings of ProfilingDAO.
 */
@Service
public class BackendProfilingService extends DkuBackendProfilingService<DkuProfilingDAO.DkuProfilerSettings> {
}
