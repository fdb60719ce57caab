/*
 * Keeps file contents from a wrapped read-only filesystem in an in-memory cache keyed by relative
 * file, with no time-based expiry. Each read goes through getFromCache, which fetches the file's
 * current attributes from the wrapped filesystem. It reuses a cached entry only when the entry's
 * modification time and in-memory length still match; otherwise it reads the file again and stores
 * the result if the cacheability filter accepts the file. Listing and attribute queries pass
 * straight through. After a transaction, updateCache(Journal) drops entries under deleted paths
 * and stores or drops written contents. Meters only count once registerMetrics has been called.
 */
package com.daltetra.dip.transactions.fs;

import com.codahale.metrics.CachedGauge;
import com.codahale.metrics.Meter;
import com.codahale.metrics.Metric;
import com.codahale.metrics.MetricRegistry;
import com.daltetra.dip.transactions.fs.ifaces.CachedReadFS;
import com.daltetra.dip.transactions.fs.ifaces.ReadOnlyFS;
import com.daltetra.dip.transactions.fs.ifaces.RelFileAttribute;
import com.daltetra.dip.transactions.fs.utils.AcceptAllFilter;
import com.daltetra.dip.transactions.fs.utils.RelFileFilter;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.GuavaCacheMetrics;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

public class LegacyCache extends ReadOnlyFSBase implements CachedReadFS {

    private final ReadOnlyFS fs;
    private final RelFileFilter cacheabilityFilter;
    /**
     * Built with no size limit or expiry, so entries leave only through invalidate and
     * updateCache; a stale entry is overwritten only when the filter accepts the file.
     */
    private final Cache<RelFile, CacheEntry> cache;
    /**
     * Stays null until registerMetrics runs; every marking site checks for null, so the cache
     * works without metrics.
     */
    @Nullable
    private Metrics metrics;

    private static final class CacheEntry {
        /**
         * Modification time the wrapped filesystem reported when the entry was built; getFromCache
         * compares it with the current value.
         */
        public final long lastModified;
        public final FileContent content;

        public CacheEntry(FileContent content, long lastModified) {
            this.lastModified = lastModified;
            this.content = content;
        }
    }

    private class Metrics {
        Meter fullMissMeter = new Meter();
        Meter realHitMeter = new Meter();
        Meter staleHitMeter = new Meter();
        Meter fileInvalidationMeter = new Meter();
        Meter cacheUpdateMeter = new Meter();

        /**
         * Gathers the five meters, the Guava statistics for the cache and a weight gauge under the
         * prefix. Any metrics already registered under those names are removed first, because
         * registerAll fails on a duplicate name.
         */
        void registerOn(String prefix, MetricRegistry registry) {
            Map<String, Metric> metricsToRegister = new HashMap<>();
            metricsToRegister.put(prefix + ".fullMiss", fullMissMeter);
            metricsToRegister.put(prefix + ".realHit", realHitMeter);
            metricsToRegister.put(prefix + ".staleHit", staleHitMeter);
            metricsToRegister.put(prefix + ".fileInvalidation", fileInvalidationMeter);
            metricsToRegister.put(prefix + ".cacheUpdate", cacheUpdateMeter);
            metricsToRegister.putAll(
                    GuavaCacheMetrics.cacheMetricsSet("" + prefix, cache).getMetrics());
            // Each entry's length is divided by 1024 before summing, so entries under 1 KB add
            // nothing: three 600-byte entries give 0, not 1. The value is recomputed at most every
            // five minutes.
            metricsToRegister.put(prefix + ".bytesWeightKB",
                    new CachedGauge<Long>(5, TimeUnit.MINUTES) {
                        @Override
                        public Long loadValue() {
                            long total = 0;
                            for (Map.Entry<RelFile, CacheEntry> entry : cache.asMap()
                                    .entrySet()) {
                                CacheEntry ce = entry.getValue();
                                if (ce != null && ce.content != null) {
                                    total += ce.content.getInMemoryLength() / 1024;
                                }
                            }
                            return total;
                        }
                    });
            registry.removeMatching((name, metric) -> metricsToRegister.containsKey(name));
            registry.registerAll(() -> metricsToRegister);
        }
    }

    @Override
    public void registerMetrics(String prefix, MetricRegistry registry) {
        // Only the first call registers; later calls with another prefix or registry are ignored.
        if (metrics == null) {
            Metrics metrics = new Metrics();
            metrics.registerOn(prefix, registry);
            this.metrics = metrics;
        }
    }

    public LegacyCache(ReadOnlyFS fs) {
        this(fs, new AcceptAllFilter());
    }

    public LegacyCache(ReadOnlyFS fs, RelFileFilter cacheabilityFilter) {
        this.cacheabilityFilter = cacheabilityFilter;
        Cache<RelFile, CacheEntry> builtCache;
        try {
            // Fall back to a cache without stats when recordStats() is unavailable
            builtCache = CacheBuilder.newBuilder().recordStats().build();
        } catch (NoSuchMethodError e) {
            logger.warn("Failed to create cache with stats recording, retrying without: "
                    + ExceptionUtils.getMessageWithCauses(e));
            builtCache = CacheBuilder.newBuilder().build();
        }
        cache = builtCache;
        this.fs = fs;
    }

    @Override
    public List<RelFile> listFilesUnordered(RelFile directory) throws IOException {
        return fs.listFilesUnordered(directory);
    }

    /**
     * Throws for an absent path or a non-file, so reads of directories fail before any cached
     * content is considered.
     */
    private RelFileAttribute getFileAttributes(RelFile file) throws IOException {
        RelFileAttribute fileAttributes = fs.getAttributes(file);
        if (fileAttributes == null || fileAttributes.getFileType() != RelFileAttribute.FileType.FILE) {
            throw new IOException("Not a file: " + file);
        }
        return fileAttributes;
    }

    private CacheEntry getFromCache(RelFile file) throws IOException {
        // A cache entry stores the last modified date of the file when it was cached
        // It is never brutally expired when
        // - accessed
        // - written
        // - on a timeout basis
        // However, each time a cache entry is requested, the current last modified date and length
        // of the file are checked. Only if they match the cached ones is it considered as a cache
        // hit.

        CacheEntry entry = cache.getIfPresent(file);
        // Attributes are fetched even on a miss, because the stored modification time comes from
        // them, and because a missing file then fails here instead of being served from the cache.
        RelFileAttribute fileAttributes = getFileAttributes(file);
        if (entry == null) {
            if (metrics != null)
                metrics.fullMissMeter.mark();
        } else {
            // Example: an entry cached with time 1000 and 20 bytes, while the file now reports
            // time 1000 and 25 bytes, counts as a stale hit and is read again.
            if ((entry.lastModified == fileAttributes.getLastModified())
                    && entry.content.getInMemoryLength() == fileAttributes.getLength()) {
                if (metrics != null)
                    metrics.realHitMeter.mark();

                return entry;
            } else {
                if (metrics != null)
                    metrics.staleHitMeter.mark();
            }
        }
        // The stored time comes from attributes read before the content. If the file changes in
        // between, the entry carries the older time, so the next read sees a mismatch and reads
        // again.
        FileContent content = fs.readContentUnsafe(file);
        entry = new CacheEntry(content, fileAttributes.getLastModified());
        // A rejected file is still returned but not stored, and any older entry for it is left in
        // place.
        if (cacheabilityFilter.accept(this, file)) {
            cache.put(file, entry);
        }
        return entry;
    }

    @Override
    public void invalidate(RelFile file) {
        // Scans every cached key, since the cache has no path index, and collects those for which
        // isAncestorOf returns true before removing them together.
        List<RelFile> toInvalidate = new ArrayList<>();
        for (RelFile rf : cache.asMap().keySet()) {
            if (file.isAncestorOf(rf)) {
                toInvalidate.add(rf);
            }
        }
        if (metrics != null) {
            metrics.fileInvalidationMeter.mark(toInvalidate.size());
        }
        cache.invalidateAll(toInvalidate);
    }

    private void updateCache(RelFile file, FileContent content)
            throws IOException {
        boolean cacheable = cacheabilityFilter.accept(this, file);
        // Content that may not sit in memory, or a file the filter rejects, is dropped from the
        // cache instead of stored.
        if (content.isPossiblyNotStoredInMemory() || !cacheable) {
            cache.invalidate(file);
        } else {
            // Attributes are read after the write, so the stored time matches the written file;
            // this throws if the path is not a file.
            long lastModified = getFileAttributes(file).getLastModified();
            CacheEntry entry = new CacheEntry(content, lastModified);
            if (metrics != null)
                metrics.cacheUpdateMeter.mark();
            cache.put(file, entry);
        }
    }

    @Override
    public void updateCache(Journal journal) throws IOException {
        // Deletions are applied before writes, so a path deleted and then written in the same
        // journal ends up with its new content cached.
        for (RelFile rf : journal.deletedFiles) {
            invalidate(rf);
        }
        for (RelFile rf : journal.deletedDirectories) {
            invalidate(rf);
        }
        for (Journal.WrittenFile wf : journal.getWrittenFiles()) {
            // Written files with null content keep any existing entry and rely on the staleness
            // check in getFromCache.
            if (wf.content != null)
                updateCache(wf.file, wf.content);
        }
    }

    @Override
    public RelFileAttribute getAttributes(RelFile file) throws IOException {
        return fs.getAttributes(file);
    }

    @Override
    public FileContent readContentUnsafe(RelFile file) throws IOException {
        return getFromCache(file).content;
    }

    @Override
    public void inspectionData(Appendable sb) throws IOException {
        // Writes one line per entry: the path, a tab, then the content's inspection data or
        // no_content.
        for (Map.Entry<RelFile, CacheEntry> entry : cache.asMap().entrySet()) {
            CacheEntry ce = entry.getValue();
            sb.append(entry.getKey().getFullPath()).append("\t");
            if (ce != null && ce.content != null) {
                sb.append(ce.content.inspectionData()).append("\n");
            } else {
                sb.append("no_content\n");
            }
        }
    }

    @Override
    public String fullDumpItem(String path) {
        // Looks only at the cache and never reads the wrapped filesystem; returns null when the
        // path is not cached.
        CacheEntry ce = cache.getIfPresent(RelFile.fromPath(path));
        if (ce != null && ce.content != null) {
            return ce.content.fullDumpObject();
        } else {
            return null;
        }
    }

    private static DKULogger logger = DKULogger.getLogger("dku.transactions.readfs");

}
