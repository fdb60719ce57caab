/*
 * Tests whether a path in a read-only filesystem should be included, and lets filters be chained.
 */
package com.daltetra.dip.transactions.fs.utils;

import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.ifaces.ReadOnlyFS;

import java.io.IOException;

public interface RelFileFilter {
    boolean accept(ReadOnlyFS fs, RelFile file) throws IOException;

    /**
     * Short-circuits: other is not consulted once this filter rejects.
     */
    default RelFileFilter and(RelFileFilter other) {
        return (fs, file) -> accept(fs, file) && other.accept(fs, file);
    }
}
