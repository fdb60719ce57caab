package com.daltetra.dip.transactions.fs.imfs;

import com.codahale.metrics.CachedGauge;
import com.codahale.metrics.Meter;
import com.codahale.metrics.Metric;
import com.codahale.metrics.MetricRegistry;
import com.daltetra.dip.transactions.fs.ConcreteRelFileAttribute;
import com.daltetra.dip.transactions.fs.FileContent;
import com.daltetra.dip.transactions.fs.Journal;
import com.daltetra.dip.transactions.fs.ReadOnlyFSBase;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.ifaces.CachedReadFS;
import com.daltetra.dip.transactions.fs.ifaces.ReadOnlyFS;
import com.daltetra.dip.transactions.fs.ifaces.RelFileAttribute;
import com.daltetra.dip.transactions.fs.utils.AcceptAllFilter;
import com.daltetra.dip.transactions.fs.utils.RelFileFilter;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.GuavaCacheMetrics;
import com.daltetra.dip.utils.Pair;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

/**
 * Implementation of a cache adding several caching strategies among them:
 * <ul>
 *     <li>listing: keep all the files and directories under a listing in memory</li>
 *     <li>attributes: information about existence and type of a file or a directory</li>
 *     <li>file contents: content of a file</li>
 *
 * </ul>
 *
 * This cache is read-only.
 */
public class InMemoryCache extends ReadOnlyFSBase implements CachedReadFS {

    /**
     * Shared logger for all cache instances.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.transactions.inmemorycache");

    /**
     * Directory to the set of its direct entries, as returned by the base listing.
     */
    private final TreeMap<RelFile, Set<RelFile>> cachedListings = new TreeMap<>();
    private final TreeMap<RelFile, RelFileAttribute> cachedAttributes = new TreeMap<>();
    /**
     * Files known to exist; sorted so that any child of a directory is found with ceiling().
     */
    private final TreeSet<RelFile> cachedFilePresences = new TreeSet<>();
    /**
     * Guava cache of file contents; its keys are also in cachedFilePresences, and invalidate
     * relies on that to evict them.
     */
    private final Cache<RelFile, FileContent> cachedContents;
    /**
     * Incremented under the instance lock on every invalidation or update, so values loaded from
     * the base without the lock are stored only if nothing changed meanwhile. Volatile so it can be
     * read without the lock.
     */
    private volatile long cacheGeneration;

    /**
     * Paths rejected by this filter bypass the cache and go straight to the base file system.
     */
    private final RelFileFilter cacheabilityFilter;
    private ReadOnlyFS base;

    /**
     * When true, a missing path causes the nearest existing ancestor to be listed, so later
     * lookups under it are answered from memory.
     */
    private final boolean negativeCachingEnabled;

    public InMemoryCache(ReadOnlyFS base) {
        // Caches every path, with negative caching on.
        this(base, new AcceptAllFilter(), true);
    }

    public InMemoryCache(ReadOnlyFS base, RelFileFilter cacheabilityFilter, boolean negativeCachingEnabled) {
        this.cacheabilityFilter = cacheabilityFilter;
        this.negativeCachingEnabled = negativeCachingEnabled;
        this.base = base;

        Cache<RelFile, FileContent> cache;
        try {
            // recordStats is needed for the hit and miss metrics; a NoSuchMethodError means the
            // Guava on the classpath lacks it.
            cache = CacheBuilder.newBuilder().recordStats().build();
        } catch (NoSuchMethodError e) {
            logger.warn("Failed to create cache with stats recording, retrying without: " + ExceptionUtils.getMessageWithCauses(e));
            cache = CacheBuilder.newBuilder().build();
        }
        this.cachedContents = cache;
    }

    /**
     * Meters and gauges for one cache instance.
     */
    private class Metrics {
        Meter fileInvalidationMeter = new Meter();
        Meter cacheUpdateMeter = new Meter();

        void registerOn(String prefix, MetricRegistry registry) {
            final Map<String, Metric> metricsToRegister = new HashMap<>();
            metricsToRegister.put(prefix + ".fileInvalidation", fileInvalidationMeter);
            metricsToRegister.put(prefix + ".cacheUpdate", cacheUpdateMeter);
            // Sums sizes in KB per entry, so each entry is rounded down; 1500 bytes counts as 1.
            // The value is recomputed at most every 5 minutes.
            metricsToRegister.put(prefix + ".bytesWeightKB", new CachedGauge<Long>(5, TimeUnit.MINUTES) {
                @Override
                public Long loadValue() {
                    long total = 0;
                    // Holds the instance lock so the totals are not read while the cache is
                    // changing.
                    synchronized (InMemoryCache.this) {
                        for(Map.Entry<RelFile, FileContent> entry: cachedContents.asMap().entrySet()) {
                            FileContent ce = entry.getValue();
                            total += ce.getInMemoryLength() / 1024;
                        }
                    }
                    return total;
                }
            });
            metricsToRegister.put(prefix + ".nbListings", new CachedGauge<Long>(5, TimeUnit.MINUTES) {
                @Override
                public Long loadValue() {
                    synchronized (InMemoryCache.this) {
                        return (long) cachedListings.size();
                    }
                }
            });
            metricsToRegister.put(prefix + ".nbAttributes", new CachedGauge<Long>(5, TimeUnit.MINUTES) {
                @Override
                public Long loadValue() {
                    synchronized (InMemoryCache.this) {
                        return (long) cachedAttributes.size();
                    }
                }
            });
            metricsToRegister.put(prefix + ".nbFilePresences", new CachedGauge<Long>(5, TimeUnit.MINUTES) {
                @Override
                public Long loadValue() {
                    synchronized (InMemoryCache.this) {
                        return (long) cachedFilePresences.size();
                    }
                }
            });

            metricsToRegister.putAll(GuavaCacheMetrics.cacheMetricsSet(prefix, cachedContents).getMetrics());

            // Removes metrics already registered under these names, so registering with a reused
            // prefix does not fail on duplicates.
            registry.removeMatching((name, metric) -> metricsToRegister.containsKey(name));
            registry.registerAll(() -> metricsToRegister);
        }
    }
    @Nullable
    private Metrics metrics;

    // Metrics are only registered once per cache instance
    @Override
    public synchronized void registerMetrics(String prefix, MetricRegistry metricRegistry) {
        // Only the first call registers; later prefixes and registries are ignored.
        if (metrics == null) {
            Metrics initMetrics = new Metrics();
            initMetrics.registerOn(prefix, metricRegistry);
            metrics = initMetrics;
        }
    }

    @VisibleForTesting
    synchronized void setBaseFS(ReadOnlyFS base) {
        this.base = base;
    }

    @Override
    public List<RelFile> listFilesUnordered(RelFile directory) throws IOException {
        // Uncacheable directories are always listed from the base.
        if (!cacheabilityFilter.accept(this, directory)) {
            return base.listFilesUnordered(directory);
        }
        Set<RelFile> listing;
        long listingGeneration;
        synchronized (this) {
            // The base is called outside the lock so slow I/O does not block other readers; two
            // threads may both list and the last put wins.
            listing = cachedListings.get(directory);
            listingGeneration = cacheGeneration;
        }
        if (listing == null) {
            listing = new HashSet<>(base.listFilesUnordered(directory));
            synchronized (this) {
                if (listingGeneration == cacheGeneration) {
                    cachedListings.put(directory, listing);
                }
            }
        }
        // A copy is returned so callers cannot change the cached set; order is not kept.
        return new ArrayList<>(listing);
    }

    @Override
    public FileContent readContentUnsafe(RelFile file) throws IOException {
        if (!cacheabilityFilter.accept(this, file)) {
            // Uncacheable files are always read from the base.
            return base.readContentUnsafe(file);
        }
        FileContent ce;
        long readGeneration;
        synchronized (this) {
            ce = cachedContents.getIfPresent(file);
            readGeneration = cacheGeneration;
        }
        if (ce == null) {
            ce = base.readContentUnsafe(file);
            synchronized (this) {
                if (readGeneration == cacheGeneration) {
                    // Records the file as present so parent directories can be inferred as existing.
                    cachedFilePresences.add(file);
                    cachedContents.put(file, ce);
                }
            }
        }
        return ce;
    }

    /**
     * @return the deepest ancestor of key (or key itself) whose parent is in files, or null if no such ancestor
     */
    @Nullable
    private static RelFile longestPrefixChild(final Set<RelFile> files, RelFile key) {
        if (key.isRoot()){
            return null;
        }
        do{
            if(files.contains(key.getParent())) {
                return key;
            }
            key = key.getParent();
        } while(!key.isRoot());
        return null;
    }

    /**
     * @param file the file path to check
     * @return null if the file cannot be found in the cache. Returns the cached value otherwise
     */
    @Nullable
    private RelFileAttribute getCachedAttributes(RelFile file) {
        // Must be called with the instance lock held, since it reads the tree maps.
        RelFileAttribute attributes = cachedAttributes.get(file);
        if (attributes != null) {
            return attributes;
        }

        // If we know we have a listing in the subdirectory, then it must be a directory
        if (cachedListings.containsKey(file)) {
            return new ConcreteRelFileAttribute(file, RelFileAttribute.FileType.DIRECTORY, -1, -1);
        }

        // If we have knowledge that one or more children of this directory exists in the filesystem,
        // then it must be a directory
        RelFile potentialFileInsideDirectory = cachedFilePresences.ceiling(file);
        if (potentialFileInsideDirectory != null && potentialFileInsideDirectory.isStrictChildOf(file)) {
            return new ConcreteRelFileAttribute(file, RelFileAttribute.FileType.DIRECTORY, -1, -1);
        }

        return null;
    }

    @Override
    public RelFileAttribute getAttributes(RelFile file) throws IOException {
        return getAttributes(file, false);
    }

    /**
     * @param file the file path to check
     * @param skipCache skip the cache lookup and query the base file system directly
     * @return null if the file does not exist or the file attributes
     */
    private RelFileAttribute getAttributes(RelFile file, boolean skipCache) throws IOException {
        if (!cacheabilityFilter.accept(this, file)) {
            return base.getAttributes(file);
        }
        RelFileAttribute attributes = null;
        long attributesGeneration = cacheGeneration;
        if (!skipCache) {
            synchronized (this) {
                Pair<Boolean, RelFileAttribute> cachedValue = getCachedExists(file);
                // A confirmed absence returns at once; an unknown result falls through to the
                // base.
                if (Boolean.FALSE.equals(cachedValue.first)) {
                    return null;
                } else {
                    attributes = cachedValue.second;
                }
            }
        }
        if (attributes == null) {
            // This is a call to the base class implementation. We expect the base class not to call this class
            // which is a recipe for (stack) disaster.
            attributes = base.getAttributes(file);
            if (attributes == null) {
                if (negativeCachingEnabled) {
                    // Negative caching to avoid multiple requests on paths that do not exist:
                    // list the closest existing parent directory so that later lookups
                    // can be answered from the cached listing
                    if (!file.isRoot()) {
                        file = file.getParent();
                    }
                    // The root is never listed here. isDirectory and listFilesUnordered re-enter
                    // this cache, which fills cachedListings.
                    while (!file.isRoot()) {
                        if (isDirectory(file)) {
                            listFilesUnordered(file);
                            break;
                        }
                        file = file.getParent();
                    }
                }
            } else {
                synchronized (this) {
                    // Only existing paths get an attribute entry; missing ones rely on listings.
                    if (attributesGeneration == cacheGeneration) {
                        cachedAttributes.put(file, attributes);
                    }
                }
            }
        }
        return attributes;
    }

    /**
     *
     * @param file the file path to check
     * @return true if file exists, false if it does not exist, null (no cached value) otherwise
     */
    private Pair<Boolean, RelFileAttribute> getCachedExists(RelFile file) {
        // Try to get the file attribute from the cache
        RelFileAttribute attribute = getCachedAttributes(file);
        if (attribute != null) {
            return new Pair<>(true, attribute);
        }

        if (!file.isRoot()) {
            // Check if we have a listing of a parent and no file or subdirectory corresponding to
            // this file was found
            RelFile longestPrefixChild = longestPrefixChild(cachedListings.keySet(), file);
            // Some ancestor's listing is cached but does not contain the next path segment, so the
            // whole branch is absent.
            if (longestPrefixChild != null && !cachedListings.get(longestPrefixChild.getParent()).contains(longestPrefixChild)) {
                return new Pair<>(false, null);
            }

            // Last chance to know: is the file in the listing of its parent ?
            Set<RelFile> listing = cachedListings.get(file.getParent());
            if (listing != null) {
                return new Pair<>(listing.contains(file), null);
            }
        }

        // We could not tell
        return new Pair<>(null, null);
    }

    @Override
    public boolean exists(RelFile file) throws IOException {
        Pair<Boolean, RelFileAttribute> cachedValue;
        synchronized (this) {
            cachedValue = getCachedExists(file);
        }
        if (cachedValue.first == null) {
            // Skips the cache, which was just checked and gave no answer.
            RelFileAttribute attribute = getAttributes(file, true);
            return attribute != null;
        } else {
            return cachedValue.first;
        }
    }

    @Override
    public boolean isFile(RelFile file) throws IOException {
        boolean isPresenceCached;
        synchronized (this) {
            Pair<Boolean, RelFileAttribute> cached = getCachedExists(file);
            if (Boolean.FALSE.equals(cached.first)) {
                return false;
            }
            // Only a path in cachedFilePresences is taken as a file without asking further.
            isPresenceCached = cachedFilePresences.contains(file);
        }
        // Paths not cached as present fall back to the base class check.
        return isPresenceCached || super.isFile(file);
    }

    /**
     * Invalidate the cache associated to a key by cleaning up the cache
     *
     * @param filesInCache list of files/directories for which cache is managed in memory
     * @param pathToInvalidate the key to check in the cache
     * @param associatedCacheToClear associated cache information. Use null to remove only the filesInCache data
     * @return number of invalidated elements in the cache
     */
    private int invalidate(final NavigableSet<RelFile> filesInCache, RelFile pathToInvalidate,
                           Cache<RelFile, ?> associatedCacheToClear) {
        int count = 0;
        for (Iterator<RelFile> iterator = filesInCache.tailSet(pathToInvalidate).iterator(); iterator.hasNext(); ) {
            RelFile rf = iterator.next();
            if (!pathToInvalidate.isAncestorOf(rf)) {
                break;
            }
            if (associatedCacheToClear != null) {
                associatedCacheToClear.invalidate(rf);
            }
            iterator.remove();
            count++;
        }
        return count;
    }

    /**
     * Invalidate the cache associated to a key by cleaning up the cache
     *
     *
     * @param pathToInvalidate the key to check in the cache
     */
    @Override
    public synchronized void invalidate(RelFile pathToInvalidate) {
        cacheGeneration++;
        int invalidatedCount = 0;
        invalidatedCount += invalidate(cachedFilePresences, pathToInvalidate, cachedContents);
        invalidatedCount += invalidate(cachedListings.navigableKeySet(), pathToInvalidate, null);
        invalidatedCount += invalidate(cachedAttributes.navigableKeySet(), pathToInvalidate, null);
        // The root has no parent, so the root listing is dropped for top-level paths.
        invalidatedCount += (cachedListings.remove(MoreObjects.firstNonNull(pathToInvalidate.getParent(), RelFile.root())) != null ? 1: 0);
        if (metrics != null) {
            metrics.fileInvalidationMeter.mark(invalidatedCount);
        }
    }

    /**
     * Records a written file. The attribute's modification time is the time of this call, not the
     * time stored in the base.
     */
    private synchronized void updateCache(RelFile file, FileContent content) throws IOException {
        boolean cacheable = cacheabilityFilter.accept(this, file);
        ConcreteRelFileAttribute attributes = new ConcreteRelFileAttribute(file, RelFileAttribute.FileType.FILE,
                        System.currentTimeMillis(), content.getUncompressedLength());
        // Content that may not be held in memory is not cached, and any older cached copy is
        // dropped so it is not served after the write.
        if (!content.isPossiblyNotStoredInMemory() && cacheable) {
            cachedContents.put(file, content);
        } else {
            cachedContents.invalidate(file);
        }
        if (cacheable) {
            cachedFilePresences.add(file);
            cachedAttributes.put(file, attributes);
            // The parent listing may now miss the new file, so it is dropped.
            cachedListings.remove(MoreObjects.firstNonNull(file.getParent(), RelFile.root()));
            if (metrics != null) {
                metrics.cacheUpdateMeter.mark();
            }
        }
    }

    /**
     * Update the cache with the files written in a journal.
     *
     * @param journal the journal whose information is new
     * @throws IOException
     */
    @Override
    public synchronized void updateCache(final Journal journal) throws IOException {
        cacheGeneration++;
        for (RelFile rf : journal.deletedFiles) {
            invalidate(rf);
        }
        for (RelFile rf : journal.deletedDirectories) {
            invalidate(rf);
        }
        for (RelFile rf : journal.createdDirectories) {
            // Invalidate the listing corresponding to the directory's parent
            cachedListings.remove(MoreObjects.firstNonNull(rf.getParent(), RelFile.root()));
        }
        for (Journal.WrittenFile wf : journal.getWrittenFiles()) {
            // Written files with no content are skipped.
            if (wf.content != null) {
                updateCache(wf.file, wf.content);
            }
        }
    }

    @Override
    public void inspectionData(Appendable sb) throws IOException {
        // Reads without the instance lock and relies on the Guava cache map view for concurrent
        // access.
        for(Map.Entry<RelFile, FileContent> entry: cachedContents.asMap().entrySet()) {
            sb.append(entry.getKey().getFullPath()).append("\t");
            sb.append(entry.getValue().inspectionData()).append("\n");
        }
    }

    @Override
    public synchronized String fullDumpItem(String itemKey) {
        // Returns null when the item is not cached.
        FileContent fce = cachedContents.getIfPresent(RelFile.fromPath(itemKey));
        if (fce != null) {
            return fce.fullDumpObject();
        } else {
            return null;
        }
    }

    @Override
    public boolean isDirectory(RelFile file) throws IOException {
        boolean isPresenceCached;
        synchronized (this) {
            Pair<Boolean, RelFileAttribute> cached = getCachedExists(file);
            if (Boolean.FALSE.equals(cached.first)) {
                return false;
            }
            isPresenceCached = cachedFilePresences.contains(file);
        }
        // A path cached as a file present is never a directory; otherwise the base class check
        // decides.
        return !isPresenceCached && super.isDirectory(file);
    }
}
