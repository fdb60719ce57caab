/*
 * Read-only file system contract with cache control: evicting a path, applying a written Journal,
 * dumping cached entries for inspection, and registering metrics under a prefix.
 */
package com.daltetra.dip.transactions.fs.ifaces;

import com.codahale.metrics.MetricRegistry;
import com.daltetra.dip.transactions.fs.Journal;
import com.daltetra.dip.transactions.fs.RelFile;

import java.io.IOException;

public interface CachedReadFS extends ReadOnlyFS{
	void invalidate(RelFile keyToEvict);
	void updateCache(Journal journal) throws IOException;
	void inspectionData(Appendable sb) throws IOException ;
	String fullDumpItem(String itemKey);
	void registerMetrics(String prefix, MetricRegistry metricRegistry);
}
