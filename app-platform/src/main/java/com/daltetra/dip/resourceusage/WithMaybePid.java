package com.daltetra.dip.resourceusage;

/**
 * Lets the monitor poll for a pid that may not exist yet.
 */
public interface WithMaybePid {
    // return positive integer or 0
    int getPidIfAvailable();
}
