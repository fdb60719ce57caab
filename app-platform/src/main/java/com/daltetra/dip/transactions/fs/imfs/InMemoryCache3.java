/*
 * Caches a read-only file system's tree in memory: every cached path gets a Node in a concurrent
 * map, and each directory node links its cached children in a doubly linked partial listing. Reads
 * look in the map without locking and, on a miss, load from the base file system outside any lock,
 * then store the result under the write lock only if the cache generation has not moved since the
 * load started. Invalidation and journal updates run under the same write lock and bump that
 * generation. Failed loads can trigger extra base lookups that record either a file ancestor or a
 * full listing of the deepest existing ancestor, so later requests for the missing path are
 * answered from the cache. Request and load counters feed reflective gauges registered in a
 * metrics registry.
 */
package com.daltetra.dip.transactions.fs.imfs;

import com.codahale.metrics.CachedGauge;
import com.codahale.metrics.Gauge;
import com.codahale.metrics.Metric;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.MetricSet;
import com.daltetra.dip.transactions.fs.ConcreteRelFileAttribute;
import com.daltetra.dip.transactions.fs.FileContent;
import com.daltetra.dip.transactions.fs.FileContent.StoredBytesStats;
import com.daltetra.dip.transactions.fs.Journal;
import com.daltetra.dip.transactions.fs.Journal.WrittenFile;
import com.daltetra.dip.transactions.fs.ReadOnlyFSBase;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.ifaces.CachedReadFS;
import com.daltetra.dip.transactions.fs.ifaces.ReadOnlyFS;
import com.daltetra.dip.transactions.fs.ifaces.RelFileAttribute;
import com.daltetra.dip.transactions.fs.ifaces.RelFileAttribute.FileType;
import com.daltetra.dip.transactions.fs.utils.AcceptAllFilter;
import com.daltetra.dip.transactions.fs.utils.RelFileFilter;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.output.AppendableWriter;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.LongAdder;
import java.util.concurrent.locks.StampedLock;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * Read-only filesystem cache, invalidated from Journal commits
 * 
 * <p>Maintains a copy of a file system tree in memory: each filesystem object being either {@link FileType#FILE}, {@link FileType#DIRECTORY}
 * or of unknown type.</p>
 * 
 * <p>Optionally accepts attaching a cacheability filter. When the filter evaluates to <code>false</code> for a path, no information
 * will be cached about that path.</p>
 * 
 * <p>When using {@link #updateCache(Journal)}, only the information matching the filter will be cached.</p>
 * 
 * <p>Has an optional negative caching capability: when a path does not exist in the base file system, its ancestors are scanned
 * to find the closest existing one, so that later requests can tell from the cache that the path cannot possibly exist.</p>
 */
public class InMemoryCache3 extends ReadOnlyFSBase implements CachedReadFS {

	/**
	 * Keyed by path; a node's presence means the path is known to exist. Every non-root entry's
	 * parent is also an entry and holds it in its partial listing, so presence is closed under
	 * taking ancestors, which the binary searches over ancestors rely on. Gets happen without any
	 * lock; puts and removes happen only under the write lock.
	 */
	private final ConcurrentHashMap<RelFile, Node> map = new ConcurrentHashMap<>();
	/**
	 * Never replaced: invalidating the root empties the map and puts this same node back, so it
	 * stays a DIRECTORY with placeholder attributes.
	 */
	private final Node root = new Node(RelFile.root());
	/**
	 * Write lock for every structural change; determineIfPathCannotPossiblyExist reads under an
	 * optimistic stamp and falls back to the read lock.
	 */
	private final StampedLock stampedLock = new StampedLock();
	/**
	 * Incremented under the write lock on every invalidation or update, so values loaded from the
	 * base without the lock are stored only if nothing changed meanwhile.
	 */
	private volatile long cacheGeneration;

	/**
	 * When true, mutating helpers assert they hold the write lock and checkInvariants runs at the
	 * end of every write-locked block; the asserts take effect only when the JVM runs with
	 * assertions enabled.
	 */
	private final boolean enableInvariantChecks;
	/**
	 * When true, a failed load of a cacheable path makes extra base calls to record why the path
	 * is missing.
	 */
	private final boolean negativeCachingEnabled;

	private final LongAdder externalRequestCount = new LongAdder(); // client requests
	@VisibleForTesting
	final LongAdder internalRequestCount = new LongAdder(); // base fs access not induced by client access (negative caching evaluation)
	@VisibleForTesting
	final LongAdder removedNodeCount = new LongAdder(); // since the cache was created

	/**
	 * Exactly one of these two counters is incremented per base call made by the three load
	 * methods, so their sum is the miss count in the metrics.
	 */
	private final LongAdder loadSuccessCount = new LongAdder();
	private final LongAdder loadExceptionCount = new LongAdder();

	/**
	 * Not guarded by the lock; setBaseFS swaps it without touching cached entries, the generation
	 * or the counters.
	 */
	private ReadOnlyFS base;
	/**
	 * Asked for every request and journal entry; a rejected path is still loaded from the base but
	 * never stored, and journal entries for it only invalidate.
	 */
	private final RelFileFilter cacheabilityFilter;

	/**
	 * One cached path. Lock-free readers read the volatile fields one at a time, so code copies
	 * each into a local before testing and using it. A null type means the path exists but its
	 * kind is unknown, as for a child learned from its parent's listing.
	 */
	private static class Node {

		@Nullable
		volatile FileType type;
		/**
		 * Set only on directories, and only once every listed child has its own node in the map;
		 * cleared when a child is added or invalidated without a fresh listing.
		 */
		@Nullable
		volatile List<RelFile> fullListing;
		/**
		 * Kept only on FILE nodes; checkInvariants asserts it is null on directories and untyped
		 * nodes.
		 */
		@Nullable
		volatile FileContent content;
		/**
		 * Never null on a directory: either a placeholder with length and last-modified -1, or
		 * attributes from the base.
		 */
		@Nullable
		volatile RelFileAttribute attributes;

		// threading data structure for partial listings
		// reads protected by optimistic read lock or read lock
		// writes protected by write lock
		final RelFile path;
		/**
		 * Head of this node's cached children, newest first; the list may hold fewer children than
		 * the directory really has.
		 */
		@Nullable
		Node partialListingHead;
		/**
		 * The head's previous link is null while the node is live, which lets
		 * removeNodeDescendants reuse it as a stack pointer on nodes being discarded.
		 */
		@Nullable
		Node partialListingNextSibling;
		@Nullable
		Node partialListingPrevSibling;

		Node(RelFile path) {
			this.path = path;
		}

	}

	/**
	 * Caches every path, with negative caching on and invariant checks off.
	 */
	public InMemoryCache3(ReadOnlyFS base) {
		this(base, new AcceptAllFilter(), true);
	}

	public InMemoryCache3(ReadOnlyFS base, RelFileFilter cacheabilityFilter, boolean negativeCachingEnabled) {
		this(base, cacheabilityFilter, negativeCachingEnabled, false);
	}

	/**
	 * The root is set up under the write lock so that, with invariant checks on, the checks
	 * already run on the initial state.
	 */
	public InMemoryCache3(ReadOnlyFS base, RelFileFilter cacheabilityFilter, boolean negativeCachingEnabled, boolean enableInvariantChecks) {
		this.base = base;
		this.cacheabilityFilter = cacheabilityFilter;
		this.negativeCachingEnabled = negativeCachingEnabled;
		this.enableInvariantChecks = enableInvariantChecks;

		withWriteLock(() -> {
			root.type = FileType.DIRECTORY;
			root.attributes = new ConcreteRelFileAttribute(RelFile.root(), FileType.DIRECTORY, -1, -1);
			map.put(root.path, root);
		});
	}

	/**
	 * Takes the write lock, so an in-flight load that read the generation before this call drops
	 * its result.
	 */
	@Override
	public void invalidate(RelFile path) {
		withWriteLock(() -> {
			invalidateInternal(path);
		});
	}

	/**
	 * Caller holds the write lock. The generation is bumped first so every load started earlier
	 * discards what it read.
	 */
	private void invalidateInternal(RelFile path) {
		assert !enableInvariantChecks || stampedLock.isWriteLocked();
		cacheGeneration++;
		// The root cannot be removed, so the map is emptied and root put back with its listing and
		// child links reset; the removed count includes the root entry itself.
		if (path.isRoot()) {
			root.fullListing = null;
			root.partialListingHead = null;
			removedNodeCount.add(map.size());
			map.clear();
			map.put(root.path, root);
		} else {
			// When the node is cached its parent is too, so the closest ancestor found below is
			// its parent and removeNode can unlink it from that parent's list.
			Node node = map.get(path);
			Node closestAncestor = getClosestAncestor(path);
			if (node != null) {
				removeNode(closestAncestor, node);
			}
			// Whether or not the path was cached, the nearest cached ancestor is now stale: a
			// directory loses its full listing, and a file ancestor becomes untyped since
			// something now lies beneath it.
			FileType closestAncestorType = closestAncestor.type;
			if (closestAncestorType == FileType.DIRECTORY) {
				closestAncestor.fullListing = null;
			} else if (closestAncestorType == FileType.FILE) {
				closestAncestor.content = null;
				closestAncestor.attributes = null;
				closestAncestor.type = null;
			}
		}

	}

	public void setBaseFS(ReadOnlyFS base) {
		this.base = base;
	}

	/**
	 * Applies a committed journal in one write-locked block, so readers never see part of it.
	 * Deletions run before creations, so a path appearing in both ends up cached as created.
	 */
	@Override
	public void updateCache(Journal journal) throws IOException {
		withWriteLock(() -> {
			// Bumped even for an empty journal, so loads that started before the commit never
			// store pre-commit data.
			cacheGeneration++;
			for (RelFile rf : journal.deletedFiles) {
				invalidateInternal(rf);
			}
			for (RelFile rf : journal.deletedDirectories) {
				invalidateInternal(rf);
			}

			for (RelFile rf : journal.createdDirectories) {
				if (cacheabilityFilter.accept(base, rf)) {
					ensurePathType(rf, FileType.DIRECTORY);
				} else {
					// A rejected path may still be cached from before, so it is dropped instead.
					invalidateInternal(rf);
				}
			}

			for (WrittenFile wf : journal.getWrittenFiles()) {
				if (cacheabilityFilter.accept(base, wf.file)) {
					// ensurePathType keeps existing attributes when the node is already a FILE, so
					// they are cleared below: the written file's length and modification time are
					// not known here.
					Node node = ensurePathType(wf.file, FileType.FILE);
					// Content that might not be held in memory is not kept; the next read loads it
					// from the base.
					boolean canStoreContent = wf.content != null && !wf.content.isPossiblyNotStoredInMemory();
					node.content = canStoreContent ? wf.content : null;
					node.attributes = null;
				} else {
					invalidateInternal(wf.file);
				}
			}
		});
	}

	/**
	 * Writes one tab-separated line per node: kind, path, then what is known, with ? for missing
	 * attributes or listing. Reads the map without locking, each volatile field once into a local;
	 * closing the BufferedWriter flushes the text into out.
	 */
	@Override
	public void inspectionData(Appendable out) throws IOException {
		try (Writer sb = new BufferedWriter(new AppendableWriter(out))) {
			for (Node node : map.values()) {
				FileContent content = node.content;
				RelFile path = node.path;
				RelFileAttribute attributes = node.attributes;
				List<RelFile> fullListing = node.fullListing;
				FileType type = node.type;
				if (type == FileType.FILE) {
					sb.append("FILE\t");
					sb.append(path.toString());
					sb.append("\t");
					if (content != null) {
						sb.append(content.inspectionData());
						sb.append(" ");
					}
					sb.append("attrLastModified=").append(attributes == null ? "?" : String.valueOf(attributes.getLastModified()));
					sb.append(" attrLength=").append(attributes == null ? "?" : String.valueOf(attributes.getLength()));
				} else if (type == FileType.DIRECTORY) {
					sb.append("DIRECTORY\t");
					sb.append(path.toString());
					sb.append("\t");
					sb.append("fullListing=").append(fullListing == null ? "?" : String.valueOf(fullListing.size()));
				} else {
					sb.append("UNKNOWN\t" + path.toString());
				}
				sb.append("\n");
			}
		}

	}

	/**
	 * Answers for one path from the cache alone, never calling the base: content dump first, else
	 * the full listing one path per line, else a description of what the cache knows.
	 */
	@Override
	public String fullDumpItem(String path) {
		RelFile rf = RelFile.fromPath(path);
		Node node = map.get(rf);
		if (node == null) {
			if (determineIfPathCannotPossiblyExist(rf)) {
				return "Cache knows that this path does not exist";
			} else {
				return "Cache does not contain information about this path";
			}
		}
		{
			FileContent content = node.content;
			if (content != null) {
				return content.fullDumpObject();
			}
		}
		{
			List<RelFile> listing = node.fullListing;
			if (listing != null) {
				return listing.stream().map(RelFile::toString).collect(Collectors.joining("\n"));
			}
		}

		return "Cache knows that this path exists, but does not contain any information about it";
	}

	/**
	 * Each field becomes one gauge named after it in getCachedMetrics, so adding or renaming a
	 * field changes the published metrics.
	 */
	private static class Metrics {
		long requestCount;
		long internalRequestCount;
		long externalRequestCount;
		long missCount;
		long loadSuccessCount;
		long loadExceptionCount;
		long hitCount;
		double hitRate;

		long compressedBytes;
		long uncompressedBytes;
		long javaObjectCount;
		long fileContentCount;
		long listingCount;
		long attributeCount;
		long fileNodeCount;
		long directoryNodeCount;
		long untypedNodeCount;
		long nodeCount;
		double bytesCompressionRatio;

		long removedNodeCount;
		long insertedNodeCount;
	}

	/**
	 * Runs without the lock, so the node counts come from a map that may change during the walk.
	 */
	private Metrics computeMetrics() {
		Metrics metrics = new Metrics();
		metrics.requestCount = internalRequestCount.longValue() + externalRequestCount.longValue();
		metrics.internalRequestCount = internalRequestCount.longValue();
		metrics.externalRequestCount = externalRequestCount.longValue();
		// Every base load is a miss, so hits are requests minus loads: with 10 requests and 3
		// loads, hitCount is 7 and hitRate 0.7; zero requests give a rate of 0.
		metrics.missCount = loadExceptionCount.longValue() + loadSuccessCount.longValue();
		metrics.loadSuccessCount = loadSuccessCount.longValue();
		metrics.loadExceptionCount = loadExceptionCount.longValue();
		metrics.hitCount = internalRequestCount.longValue() + externalRequestCount.longValue() - loadExceptionCount.longValue() - loadSuccessCount.longValue();
		metrics.hitRate = metrics.requestCount == 0 ? 0 : (double) metrics.hitCount / metrics.requestCount;

		// iterate on cache content
		for (Node node : map.values()) {
			RelFileAttribute attributes = node.attributes;
			FileContent content = node.content;
			List<RelFile> fullListing = node.fullListing;
			FileType type = node.type;

			if (content != null) {
				StoredBytesStats stats = content.getBytesStatsIfAvailable();
				metrics.compressedBytes += stats == null ? 0L : stats.compressedLength;
				metrics.uncompressedBytes += stats == null ? 0L : stats.uncompressedLength;
				metrics.javaObjectCount += content.hasObject() ? 1L : 0L;
				metrics.fileContentCount += 1L;
			}
			metrics.listingCount += fullListing == null ? 0L : 1L;
			metrics.attributeCount += attributes == null ? 0L : 1L;
			metrics.fileNodeCount += type == FileType.FILE ? 1L : 0L;
			metrics.directoryNodeCount += type == FileType.DIRECTORY ? 1L : 0L;
			metrics.untypedNodeCount += type == null ? 1L : 0L;
			metrics.nodeCount += 1L;
		}

		// Left at 0 when no compressed bytes are stored; for example 1000 uncompressed over 250
		// compressed bytes gives 4.0.
		if (metrics.compressedBytes != 0) {
			metrics.bytesCompressionRatio = (double) metrics.uncompressedBytes / metrics.compressedBytes;
		}

		metrics.removedNodeCount = removedNodeCount.longValue();
		// Nodes ever inserted are the live ones plus those removed since creation.
		metrics.insertedNodeCount = map.size() + metrics.removedNodeCount;
		return metrics;
	}

	/**
	 * Every returned gauge reads its field from one shared CachedGauge, so all see the same
	 * snapshot and computeMetrics runs at most once per refresh interval. A reflection access
	 * failure surfaces as a RuntimeException.
	 */
	public Map<String, Metric> getCachedMetrics(int refreshInternalSeconds) {
		CachedGauge<Metrics> cachedMetrics = new CachedGauge<Metrics>(refreshInternalSeconds, TimeUnit.SECONDS) {
			@Override
			protected Metrics loadValue() {
				return computeMetrics();
			}
		};

		Map<String, Metric> metricsMap = new HashMap<>();
		for (Field f : Metrics.class.getDeclaredFields()) {
			metricsMap.put(f.getName(), (Gauge<Object>) () -> {
				try {
					return (Number) f.get(cachedMetrics.getValue());
				} catch (IllegalAccessException e) {
					throw new RuntimeException(e);
				}
			});
		}
		return metricsMap;
	}

	/**
	 * Registering a MetricSet adds each of its gauges under the given name, a dot and the field
	 * name, refreshed every 10 seconds.
	 */
	@Override
	public void registerMetrics(String name, MetricRegistry registry) {
		registry.register("dku.caches." + name, (MetricSet) () -> getCachedMetrics(10));
	}

	@Override
	public List<RelFile> listFiles(RelFile directory) throws IOException {
		return listFilesUnordered(directory);
	}

	/**
	 * Answers from a cached full listing, or fails at once for a cached file or a path the cache
	 * proves missing; otherwise loads from the base. Each result is a fresh copy, so callers
	 * cannot alter the cached list.
	 */
	@Override
	public List<RelFile> listFilesUnordered(RelFile directoryPath) throws IOException {
		externalRequestCount.increment();

		// cache
		Node node = map.get(directoryPath);
		if (node != null) {
			List<RelFile> fullListing = node.fullListing;
			if (fullListing != null) {
				// hit, return copy of the cached directory listing
				return new ArrayList<>(fullListing);
			}
			// A directory without listing, or an untyped node, falls through to the base.
			FileType nodeType = node.type;
			if (nodeType == FileType.FILE) {
				throw new IOException("Not a directory: " + directoryPath);
			}
		}

		// miss
		boolean cacheable = cacheabilityFilter.accept(base, directoryPath);
		// Negative caching applies only with no node: a cached node means the path was seen to
		// exist.
		if (node == null && cacheable && determineIfPathCannotPossiblyExist(directoryPath)) {
			throw new IOException("Not a directory: " + directoryPath);
		}

		return new ArrayList<>(listFilesUnorderedFromBaseAndUpdateCache(directoryPath, true, cacheable));
	}

	/**
	 * The generation is read before the base call so a concurrent invalidation or journal update
	 * makes this load skip the store. The returned list is the same object stored as the full
	 * listing.
	 */
	@VisibleForTesting
	List<RelFile> listFilesUnorderedFromBaseAndUpdateCache(RelFile directoryPath, boolean scanAncestorsOnCacheMiss, boolean cacheable) throws IOException {
		// load happens outside of lock
		// load happen regardless of cacheability, as it can feed a negative cache entry
		long generation = cacheGeneration;
		List<RelFile> listing;
		HashSet<RelFile> listingSet;
		try {
			listing = base.listFiles(directoryPath);
			for (RelFile childPath : listing) {
				// Entries that are not direct children, or duplicate entries, reject the whole
				// listing so nothing inconsistent is stored.
				if (!directoryPath.isParentOf(childPath)) {
					throw new IOException("Invalid directory entry " + childPath + " (in " + directoryPath + ")");
				}
			}
			// use a HashSet to enable efficient matching and de-duplication
			listingSet = new HashSet<>(listing);
			if (listingSet.size() != listing.size()) {
				throw new IOException("Duplicate entries in directory listing");
			}
			loadSuccessCount.increment();
		} catch (Exception e) {
			loadExceptionCount.increment();
			// Looking up attributes caches the path as a FILE if it is one, or records its absence
			// through the ancestor scan, so the next request can fail without a base call. The
			// original exception is rethrown unless that lookup itself throws.
			if (negativeCachingEnabled && cacheable) {
				// remember why the path cannot possibly exist
				internalRequestCount.increment();
				getAttributesFromBaseAndUpdateCache(directoryPath, scanAncestorsOnCacheMiss, true);
			}
			throw e;
		}

		if (!cacheable) {
			return listing;
		}

		withWriteLock(() -> {
			// Something changed since the load started, so the listing may be stale and is not
			// stored; the caller still receives it.
			if (generation != cacheGeneration) {
				return;
			}
			// removeNode leaves the removed node's own next link intact, so the loop below keeps
			// walking after removing the current child. Example: cached children x and y with a
			// new listing [y, z] removes x and its subtree, keeps y, and inserts z.
			Node dirNode = ensurePathType(directoryPath, FileType.DIRECTORY);
			// browse partial listing to detect no longer relevant nodes
			for (Node childNode = dirNode.partialListingHead; childNode != null; childNode = childNode.partialListingNextSibling) {
				// nodes still in the listing are kept and dropped from the set of nodes to insert
				if (!listingSet.remove(childNode.path)) {
					// remove the node
					removeNode(dirNode, childNode);
				}
			}
			// insert new nodes
			for (RelFile childPath : listingSet) {
				// New children start untyped. Every listed child has a node before the full
				// listing is set just after, which determineIfPathCannotPossiblyExist relies on.
				Node childNode = new Node(childPath);
				insertNode(dirNode, childNode);
			}
			// set full listing
			dirNode.fullListing = listing;
		});

		return listing;
	}

	@Override
	public boolean isFile(RelFile path) throws IOException {
		return pathHasType(path, FileType.FILE);
	}

	@Override
	public boolean isDirectory(RelFile path) throws IOException {
		return pathHasType(path, FileType.DIRECTORY);
	}

	@Override
	public boolean exists(RelFile path) throws IOException {
		return pathHasType(path, null);
	}

	/**
	 * A null testedType asks only whether the path exists. A cached node answers at once when
	 * existence is all that is asked or its type is known; an untyped node, or no node, goes to
	 * the base unless the cache proves the path missing.
	 */
	private boolean pathHasType(RelFile path, @Nullable FileType testedType) throws IOException {
		externalRequestCount.increment();

		Node node = map.get(path);
		if (node != null) {
			if (testedType == null) {
				return true;
			}
			FileType nodeType = node.type;
			if (testedType == nodeType) {
				return true;
			}
			if (nodeType != null) {
				return false;
			}
		}

		boolean cacheable = cacheabilityFilter.accept(base, path);
		if (node == null && cacheable && determineIfPathCannotPossiblyExist(path)) {
			return false;
		}

		RelFileAttribute attrs = getAttributesFromBaseAndUpdateCache(path, true, cacheable);
		// A null result means the base has no such path.
		return attrs != null && (testedType == null || attrs.getFileType() == testedType);
	}

	/**
	 * Returns the cached content object itself. A directory node fails at once; an untyped node,
	 * or a file node without content, loads from the base.
	 */
	@Override
	public FileContent readContentUnsafe(RelFile path) throws IOException {
		externalRequestCount.increment();

		// cache
		Node node = map.get(path);
		if (node != null) {
			FileContent nodeContent = node.content;
			if (nodeContent != null) {
				return nodeContent;
			}
			FileType nodeType = node.type;
			if (nodeType == FileType.DIRECTORY) {
				throw new IOException("Cannot read directory as file: " + path);
			}
		}

		// miss
		boolean cacheable = cacheabilityFilter.accept(base, path);
		if (node == null && cacheable && determineIfPathCannotPossiblyExist(path)) {
			throw new IOException("Not a file: " + path);
		}

		return readContentUnsafeFromBaseAndUpdateCache(path, cacheable);
	}

	/**
	 * A null content from the base counts as a failed load. On failure with negative caching,
	 * attributes are fetched so a missing path or a file ancestor is recorded.
	 */
	@VisibleForTesting
	FileContent readContentUnsafeFromBaseAndUpdateCache(RelFile path, boolean cacheable) throws IOException {
		// load outside of lock
		// load is done regardless of cache eligibility, to fill the negative cache
		long generation = cacheGeneration;
		FileContent content;
		try {
			content = base.readContentUnsafe(path);
			if (content == null) {
				throw new IOException("File content could not be read: " + path);
			}
			loadSuccessCount.increment();
		} catch (Exception e) {
			loadExceptionCount.increment();
			if (negativeCachingEnabled && cacheable) {
				// remember why the path cannot possibly exist
				internalRequestCount.increment();
				getAttributesFromBaseAndUpdateCache(path, true, true);
			}
			throw e;
		}

		if (!cacheable) {
			return content;
		}

		withWriteLock(() -> {
			// Storing content makes the node a FILE, dropping any cached children if it was a
			// directory.
			if (generation == cacheGeneration) {
				Node node = ensurePathType(path, FileType.FILE);
				node.content = content;
			}
		});

		return content;
	}

	/**
	 * Only a cached attributes object counts as a hit; a node without attributes, such as a file
	 * written through the journal, goes to the base. Returns null when the path does not exist.
	 */
	@Override
	@Nullable
	public RelFileAttribute getAttributes(RelFile path) throws IOException {
		externalRequestCount.increment();

		// cache
		Node node = map.get(path);
		if (node != null) {
			RelFileAttribute nodeAttributes = node.attributes;
			if (nodeAttributes != null) {
				return nodeAttributes;
			}
		}

		// miss
		boolean cacheable = cacheabilityFilter.accept(base, path);
		if (node == null && cacheable && determineIfPathCannotPossiblyExist(path)) {
			return null;
		}

		return getAttributesFromBaseAndUpdateCache(path, true, cacheable);
	}

	@Nullable
	@VisibleForTesting
	RelFileAttribute getAttributesFromBaseAndUpdateCache(RelFile path, boolean scanAncestorsOnCacheMiss, boolean cacheable) throws IOException {
		// load happens outside of the lock
		// load happen regardless of cacheability, as it can feed a negative cache entry
		long generation = cacheGeneration;
		RelFileAttribute attrs;
		try {
			attrs = base.getAttributes(path);
			if (attrs != null && (attrs.getFileType() == null || !Objects.equals(attrs.getFile(), path))) {
				throw new IOException("Invalid attributes: " + path);
			}
			loadSuccessCount.increment();
		} catch (Exception e) {
			loadExceptionCount.increment();
			throw e;
		}

		if (!cacheable) {
			return attrs;
		}

		if (attrs == null) {
			// Absence is handled without the generation check: invalidate takes the write lock
			// itself, drops the path and its subtree, and clears the parent's listing or file
			// data.
			invalidate(path);
			if (negativeCachingEnabled && scanAncestorsOnCacheMiss) {
				scanAncestorsToRememberWhyPathDoesNotExist(path);
			}
			return null;
		}

		withWriteLock(() -> {
			if (generation == cacheGeneration) {
				// The type was checked non-null above. For a directory the placeholder set by
				// ensurePathType is replaced by the base attributes.
				Node node = ensurePathType(path, attrs.getFileType());
				node.attributes = attrs;
			}
		});
		return attrs;
	}

	/**
	 * Binary search on the base over the ancestors strictly between root, index 0, and the path,
	 * for the deepest existing one; it works because a path exists only if its ancestors do, and
	 * each probe caches what it finds. Example: for a/b/c/d where only a/b exists, probe 3 misses
	 * so high is 3, probe 2 finds a directory so low is 2, the loop stops and a/b is listed.
	 */
	private void scanAncestorsToRememberWhyPathDoesNotExist(RelFile requestedPath) throws IOException {
		if (requestedPath.isRoot()) {
			return;
		}
		RelFile closestKnownPath = RelFile.root();
		int low = 0;
		int high = requestedPath.length();
		for (int current = high - 1; low + 1 < high; current = (low + high + 1) >>> 1) {
			RelFile currentPath = requestedPath.subPath(current);
			internalRequestCount.increment();
			RelFileAttribute attrs = getAttributesFromBaseAndUpdateCache(currentPath, false, true);
			if (attrs == null) {
				high = current;
			} else if (attrs.getFileType() == FileType.FILE) {
				// The file ancestor is now cached as FILE, which alone proves the path cannot
				// exist.
				return;
			} else {
				low = current;
				closestKnownPath = currentPath;
			}
		}
		internalRequestCount.increment();
		// A full listing of the deepest existing directory shows the next path component is
		// missing; when no ancestor exists, root is listed.
		listFilesUnorderedFromBaseAndUpdateCache(closestKnownPath, false, true);
	}

	/**
	 * Reads only the cache. Since every entry of a full listing has a node, a full listing on the
	 * deepest cached ancestor means the next path component is absent. Example: with a/b listed
	 * and a/b/c uncached, a/b/c/d cannot exist. The supplier may be rerun, so it only reads.
	 */
	private boolean determineIfPathCannotPossiblyExist(RelFile path) {
		if (path.isRoot()) {
			return false;
		}
		return withOptimisticReadLock(() -> {
			Node closestAncestor = getClosestAncestor(path);
			// ancestor is a file : path cannot possibly exist
			return closestAncestor.type == FileType.FILE //
					// or we have a recorded full listing and path doesn't exist
					|| (closestAncestor.fullListing != null && map.get(path) == null);
		});
	}

	/**
	 * @return the deepest cached ancestor of requestedPath found by binary search, or the first cached file met on the way (root if none);
	 * requestedPath must not be root.
	 */
	private Node getClosestAncestor(RelFile requestedPath) {
		assert !requestedPath.isRoot();
		Node closestAncestor = root;
		int low = 0;
		int high = requestedPath.length();
		// Presence in the map is closed under ancestors, so a missing prefix rules out every
		// deeper one. Indices 0 and length, root and the path itself, are never probed. Example:
		// for a/b/c/d with a and a/b cached, probe 3 misses so high is 3, probe 2 hits so low is 2
		// and the loop ends on a/b.
		for (int current = high - 1; low + 1 < high; current = (low + high + 1) >>> 1) {
			Node node = map.get(requestedPath.subPath(current));
			if (node == null) {
				high = current;
			} else if (node.type == FileType.FILE) {
				// cannot descend into a file
				return node;
			} else {
				low = current;
				closestAncestor = node;
			}
		}
		return closestAncestor;
	}

	/**
	 * Caller holds the write lock. The same type leaves the node untouched, keeping attributes and
	 * content. An untyped node has no children, listing or content, so only a typed node needs
	 * clearing.
	 */
	private void ensureNodeType(Node node, FileType typeToEnsure) {
		assert !enableInvariantChecks || stampedLock.isWriteLocked();
		FileType nodeType = node.type;
		if (nodeType == typeToEnsure) {
			return;
		}

		if (nodeType != null) {
			// type change: drop the previous descendants, listing and content
			removeNodeDescendants(node);
			node.fullListing = null;
			node.content = null;
		}
		// transition to unknown, FILE, or DIRECTORY
		node.attributes = typeToEnsure == FileType.DIRECTORY ? new ConcreteRelFileAttribute(node.path, typeToEnsure, -1, -1) : null;
		node.type = typeToEnsure;
	}

	/**
	 * Pushes a fresh node at the head of the parent's children in constant time; the node must not
	 * already be linked or in the map.
	 */
	private void insertNode(Node parentNode, Node node) {
		assert !enableInvariantChecks || stampedLock.isWriteLocked();
		// add node to parent node partial listing
		if (parentNode.partialListingHead != null) {
			parentNode.partialListingHead.partialListingPrevSibling = node;
			node.partialListingNextSibling = parentNode.partialListingHead;
		}
		parentNode.partialListingHead = node;
		// add node to cache
		map.put(node.path, node);
	}

	/**
	 * Unlinks in constant time through the prev and next links; removedNodeCount counts the node
	 * plus its whole subtree.
	 */
	private void removeNode(Node parentNode, Node node) {
		assert !enableInvariantChecks || stampedLock.isWriteLocked();
		// remove node from cache
		map.remove(node.path);
		removedNodeCount.increment();
		// remove node descendants from cache
		removeNodeDescendants(node);
		// remove node in parent partial listing
		Node prev = node.partialListingPrevSibling;
		Node next = node.partialListingNextSibling;
		if (prev != null) {
			prev.partialListingNextSibling = next;
		} else {
			// The node was the head, so the parent's head moves to the next sibling.
			parentNode.partialListingHead = next;
		}
		if (next != null) {
			next.partialListingPrevSibling = prev;
		}
	}

	/**
	 * Avoids recursion, so tree depth does not grow the call stack. Example: a node with children
	 * x and y, where x has child x1: visiting x pushes x1's list, x and y are removed, then x1,
	 * and removed ends at 3.
	 */
	private void removeNodeDescendants(Node node) {
		assert !enableInvariantChecks || stampedLock.isWriteLocked();

		// iterative traversal: sibling lists still to visit are chained as a stack through the prev pointer of their head
		Node stack = node.partialListingHead;
		// The node itself stays in the map; only its subtree goes.
		node.partialListingHead = null;
		long removed = 0;
		while (stack != null) {
			Node current = stack;
			stack = stack.partialListingPrevSibling;
			while (current != null) {
				if (current.partialListingHead != null) {
					current.partialListingHead.partialListingPrevSibling = stack;
					stack = current.partialListingHead;
				}
				map.remove(current.path);
				current = current.partialListingNextSibling;
				removed++;
			}
		}
		removedNodeCount.add(removed);
	}

	/**
	 * Scan ancestors from target node and adjust their type if needed
	 * 
	 * @param path path for which the type must be known
	 * @param typeToEnsure the known type of path, it must be not null
	 * @return requested file node
	 * @throws IOException if path is root and typeToEnsure is not a directory
	 */
	private Node ensurePathType(RelFile path, FileType typeToEnsure) throws IOException {
		// Caller holds the write lock. The upward walk always ends because root is in the map.
		// Example: for a/b/c as FILE with root and a cached, a/b/c and a/b are created as a
		// one-child chain, a is made a DIRECTORY, and a/b is linked at the head of a's children.
		assert !enableInvariantChecks || stampedLock.isWriteLocked();

		if (path.isRoot()) {
			if (typeToEnsure != FileType.DIRECTORY) {
				throw new IOException("Root is a directory");
			}
			return root;
		}

		// walk up the tree to find the first existing ancestor
		Node lastNodeCreated = null;
		Node existingNode = null;
		Node requestedNode = null;
		for (RelFile currentPath = path;;) {
			Node currentNode = map.get(currentPath);
			if (currentNode == null) {
				currentNode = new Node(currentPath);
				map.put(currentPath, currentNode);
				// build the partial listing list as we go
				currentNode.partialListingHead = lastNodeCreated;
				lastNodeCreated = currentNode;
			} else {
				existingNode = currentNode;
			}
			// True on the first iteration, where currentPath is the argument itself.
			boolean isRequestedNode = currentPath == path;
			if (isRequestedNode) {
				requestedNode = currentNode;
			}
			// Ancestors must be directories; turning a cached file ancestor into one drops its
			// content.
			ensureNodeType(currentNode, isRequestedNode ? typeToEnsure : FileType.DIRECTORY);
			if (existingNode != null) {
				break;
			}
			currentPath = currentPath.getParent();
		}

		// With nothing created, the requested node already existed and its links stay as they are.
		if (lastNodeCreated != null) {
			// add the partial listing from last node created to the found existing ancestor
			if (existingNode.partialListingHead != null) {
				existingNode.partialListingHead.partialListingPrevSibling = lastNodeCreated;
				lastNodeCreated.partialListingNextSibling = existingNode.partialListingHead;
			}
			existingNode.partialListingHead = lastNodeCreated;
			// the ancestor has a new descendant, invalidate complete listing
			existingNode.fullListing = null;
		}

		return requestedNode;
	}

	/**
	 * Every check is an assert statement, so it does nothing without assertions enabled. Besides
	 * root and key checks, it compares the request counters against the load counters.
	 */
	@VisibleForTesting
	void checkInvariants() {

		// root exists and is a folder
		Node rootNode = map.get(RelFile.root());
		assert rootNode != null;
		assert rootNode == root;
		assert rootNode.path.isRoot();
		assert rootNode.type == FileType.DIRECTORY;
		assert rootNode.partialListingPrevSibling == null;
		assert rootNode.partialListingNextSibling == null;

		// loop on all nodes
		for (Entry<RelFile, Node> entry : map.entrySet()) {
			RelFile path = entry.getKey();
			Node node = entry.getValue();
			assert path.equals(node.path);

			checkInvariants(node);
		}

		assert internalRequestCount.longValue() + externalRequestCount.longValue() >= loadExceptionCount.longValue() + loadSuccessCount.longValue();
	}

	private void checkInvariants(Node node) {
		assert node.path != null;
		RelFileAttribute nodeAttributes = node.attributes;
		List<RelFile> nodeFullListing = node.fullListing;

		if (node.partialListingNextSibling != null) {
			Node nextSiblingNode = map.get(node.partialListingNextSibling.path);
			assert nextSiblingNode != null && nextSiblingNode == node.partialListingNextSibling;
			assert node.path.getParent().equals(nextSiblingNode.path.getParent());
		}
		if (node.partialListingPrevSibling != null) {
			Node prevSiblingNode = map.get(node.partialListingPrevSibling.path);
			assert prevSiblingNode != null && prevSiblingNode == node.partialListingPrevSibling;
			assert node.path.getParent().equals(prevSiblingNode.path.getParent());
		}

		if (node.type == FileType.DIRECTORY) {
			assert node.content == null;
			List<RelFile> collectedPartialListing = new ArrayList<>();
			for (Node childNode = node.partialListingHead, prevChildNode = null; childNode != null; prevChildNode = childNode, childNode = childNode.partialListingNextSibling) {
				assert childNode.partialListingPrevSibling == prevChildNode;
				Node childNodeFromMap = map.get(childNode.path);
				assert childNodeFromMap == childNode;
				assert childNode.path.getParent().equals(node.path);

				collectedPartialListing.add(childNode.path);
			}

			// The stored listing is compared as is with the sorted child paths, so with checks on
			// a full listing must come sorted from the base and match the cached children exactly.
			if (nodeFullListing != null) {// full listing
				List<RelFile> sortedPartialListing = Lists.newArrayList(collectedPartialListing).stream().sorted().collect(Collectors.toList());
				assert Lists.newArrayList(nodeFullListing).equals(sortedPartialListing);
			}

			assert nodeAttributes != null;
			assert nodeAttributes.getFileType() == FileType.DIRECTORY;
			assert nodeAttributes.getFile().equals(node.path);
			assert nodeAttributes.getLength() == -1;
			assert nodeAttributes.getLastModified() == -1;
		} else if (node.type == FileType.FILE) {
			assert nodeFullListing == null;
			assert node.partialListingHead == null;
			if (nodeAttributes != null) {
				// File attributes from the base never carry -1 as length, unlike the directory
				// placeholder.
				assert nodeAttributes.getLength() != -1;
				assert nodeAttributes.getFileType() == FileType.FILE;
				assert nodeAttributes.getFile().equals(node.path);
			}
		} else if (node.type == null) {
			assert nodeFullListing == null;
			assert node.partialListingHead == null;
			assert node.content == null;
			assert node.attributes == null;
		} else {
			assert false;
		}

		// Each non-root node must be reachable from its parent's head, so this check scans the
		// whole sibling list for every node.
		if (!node.path.isRoot()) {
			Node parentNode = map.get(node.path.getParent());
			assert parentNode != null;
			Node childNode = parentNode.partialListingHead;
			while (childNode != null && childNode != node) {
				childNode = childNode.partialListingNextSibling;
			}
			assert childNode == node;
		}
	}

	/**
	 * An optimistic stamp is 0 while the write lock is held, so the operation is skipped and the
	 * read lock taken. The operation may see a changing tree and is then rerun under the read
	 * lock, where validate succeeds, so it runs at most twice. Only a real read-lock stamp is
	 * released.
	 */
	private <T> T withOptimisticReadLock(Supplier<T> readOperation) {
		long read = stampedLock.tryOptimisticRead();
		try {
			while (true) {
				if (read != 0) {
					T result = readOperation.get();
					if (stampedLock.validate(read)) {
						return result;
					}
				}
				// optimistic read not validated, fall back to a read lock
				read = stampedLock.readLock();
			}
		} finally {
			if (StampedLock.isReadLockStamp(read)) {
				stampedLock.unlockRead(read);
			}
		}
	}

	/**
	 * The generic exception type lets one helper run blocks that throw IOException or nothing.
	 * Invariant checks run in the finally block before unlocking, so they see the state left by
	 * the block even when it throws.
	 */
	private <E extends Exception> void withWriteLock(ExceptionUtils.ThrowingRunnable<E> writeOperation) throws E {
		long write = stampedLock.writeLock();
		try {
			writeOperation.run();
		} finally {
			if (enableInvariantChecks) {
				checkInvariants();
			}
			stampedLock.unlockWrite(write);
		}
	}

}
