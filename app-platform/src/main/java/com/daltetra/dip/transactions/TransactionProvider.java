/*
 * Opens transactions over one root data directory. Construction optionally takes an exclusive
 * process lock and cleans leftovers, then builds an atomic writer, an optional commit queues
 * manager and one shared cached read filesystem whose kind is picked by a property. Read
 * transactions use that cache, or a private layer over it. Write transactions get an in-memory
 * journalized filesystem over the cache plus a handle on one shared upgradable read-write lock.
 * That lock is taken in write mode by the background expiry task, by direct commits and by close,
 * which nulls it to mark the provider closed; each thread's latest transaction is kept for reuse.
 */
package com.daltetra.dip.transactions;

import com.codahale.metrics.MetricRegistry;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.transactions.fs.AtomicWriter;
import com.daltetra.dip.transactions.fs.FileContentCompressor;
import com.daltetra.dip.transactions.fs.FileContentFactory;
import com.daltetra.dip.transactions.fs.InMemoryFS;
import com.daltetra.dip.transactions.fs.LegacyCache;
import com.daltetra.dip.transactions.fs.MonitoredReadFS;
import com.daltetra.dip.transactions.fs.NativeFS;
import com.daltetra.dip.transactions.fs.ProtectedFiles;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.ifaces.CachedReadFS;
import com.daltetra.dip.transactions.fs.ifaces.JournalizedFS;
import com.daltetra.dip.transactions.fs.ifaces.ReadOnlyFS;
import com.daltetra.dip.transactions.fs.imfs.InMemoryCache;
import com.daltetra.dip.transactions.fs.imfs.InMemoryCache3;
import com.daltetra.dip.transactions.fs.utils.FSLock;
import com.daltetra.dip.transactions.fs.utils.RelFileFilter;
import com.daltetra.dip.transactions.git.CommitDef;
import com.daltetra.dip.transactions.git.CommitQueuesManager;
import com.daltetra.dip.transactions.git.ICommitBehavior;
import com.daltetra.dip.transactions.git.IGitManager;
import com.daltetra.dip.transactions.ifaces.IsolationLevel;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.transactions.impl.CloseShieldTransaction;
import com.daltetra.dip.transactions.impl.RWTransactionImpl;
import com.daltetra.dip.transactions.impl.TransactionImpl;
import com.daltetra.dip.transactions.impl.YOLOTransactionImpl;
import com.daltetra.dip.transactions.utils.ReadWriteUpgradableLock;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

/**
 * Transaction provider. Has a root data directory.
 * 
 */
public class TransactionProvider implements AutoCloseable {



    /**
     * Values fixed at construction; subclasses supply how git commit queues and per-transaction
     * commit behavior are built.
     */
    public abstract static class TransactionProviderSettings {
        private final boolean useMainExclusiveLock;
        private final boolean forceCacheV1;
        protected final boolean gitSupport;
        private final FileContentCompressor compressor;
        /**
         * Directory that will be used to store large tempfiles from RW transactions
         */
        @Nullable
        private final File largeFileTempDir;

        /**
         * Read only by the constructor to size the AtomicWriter, so changing it on settings
         * already used by a provider has no effect.
         */
        public int nbWriteThreads = 1; // number of threads available for writing. Must be set before building the instance
        /**
         * Passed to the AtomicWriter at construction; later changes are not seen.
         */
        public boolean enableCRC32Check = true;
        
        public TransactionProviderSettings(boolean useMainExclusiveLock, boolean forceCacheV1, boolean gitSupport,
                FileContentCompressor compressor, @Nullable File largeFileTempDir) {
            this.useMainExclusiveLock = useMainExclusiveLock;
            this.forceCacheV1 = forceCacheV1;
            this.gitSupport = gitSupport;
            this.compressor = compressor;
            this.largeFileTempDir = largeFileTempDir;
        }
        public boolean isUsingMainExclusiveLock() {
            return useMainExclusiveLock;
        }

        public boolean isForcingCacheV1() {
            return forceCacheV1;
        }

        /**
         * Called at most once per provider, only when gitSupport is true, while the write file
         * lock is held.
         */
        public abstract CommitQueuesManager buildCommitQueuesManager(File rootDir) throws IOException;

        /**
         * Called once for every beginWrite, so each write transaction receives the behavior
         * returned at that moment.
         */
        public abstract ICommitBehavior buildCommitBehavior();

    }

    // Held by the process that has exclusive use of the directory.
    // Allows cleanup at startup.
    public static final String MAIN_FS_LOCK = ".mainlock";
    // Only to write
    public static final String WRITE_FS_LOCK = ".wlock";

    /**
     * Handed to every write transaction at start and closed last in close, after the locks are
     * dropped.
     */
    private final AtomicWriter atomicFS;

    private final File root;
    public DebugTransactionRegistry getDebugRegistry() {
        return debugRegistry;
    }

    /**
     * The same protected-file set is installed on every write transaction's filesystem.
     */
    private final ProtectedFiles protectedFiles = ProtectedFiles.TRANSACTION_PROTECTED_FILES;
    /**
     * One daemon thread: it only runs the git expiry task and does not keep the JVM alive.
     */
    private final ScheduledExecutorService sched = Executors.newSingleThreadScheduledExecutor(
            new ThreadFactoryBuilder().setNameFormat("TransactionProvider-%d").setDaemon(true).build());
    /**
     * Held only for short sections: during construction, around expired or direct commits, and by
     * write transactions it is handed to.
     */
    private final FSLock writeLock; // Lock on the filesystem
    private final CachedReadFS cachedReadFS;
    public final String cacheVersion;
    private final boolean allowPerWriteTransactionCache;
    private final boolean allowPerTransactionCache;
    /**
     * Volatile so that readers see close setting it to null; paths that lock copy it to a local,
     * lock, then check the field again.
     */
    private volatile ReadWriteUpgradableLock rwLock; // null => closed 

    /**
     * Stays null without git support, and close sets it back to null; getGitManager and
     * flushPendingCommits read it without locking and accept null.
     */
    private CommitQueuesManager commitQueuesManager;
    private FSLock mainLock;
    private final DebugTransactionRegistry debugRegistry;
    private final TransactionProviderSettings settings;

    /**
     * Exclude .git folder from the filesystem
     */
    public static final RelFileFilter GIT_EXCLUSION_FILTER = (fs, file) -> {
        for (String element : file.getElements()) {
            if (element.equals(".git")) {
                return false;
            }
        }
        return true;
    };

    /**
     * Yields null when git support is off, after close, or when the manager exposes no queue
     * behavior.
     */
    public IGitManager getGitManager() {
        // unsynchronized read
        CommitQueuesManager.ICommitQueuesBehavior commitQueues = commitQueuesManager != null ? commitQueuesManager.getCommitQueuesBehavior() :null;
        return commitQueues != null ? commitQueues.getGitManager() : null;
    }
    
    public TransactionProvider(File rootDirectory, TransactionProviderSettings settings) throws IOException {
        this(rootDirectory, settings, new AtomicWriter.NiceInjector());
    }

    /**
     * Cleanup happens only under the main lock, so it runs only when this process has exclusive
     * use of the directory; the write file lock then guards creation of the writer and the commit
     * manager.
     */
    public TransactionProvider(File rootDirectory, TransactionProviderSettings settings, AtomicWriter.FailureInjector failureInjector) throws IOException {
        this.settings = settings;
        try {
            this.root = rootDirectory;
            // Lock the root directory
            if (settings.isUsingMainExclusiveLock()) {
                mainLock = new FSLock(this.root, MAIN_FS_LOCK);
                mainLock.acquireLockOfFail();

                // REMOVE LEFTOVER GIT LOCK
                File gitIndexLock = new File(new File(this.root, ".git"), "index.lock");
                if (gitIndexLock.isFile()) {
                    logger.warn("Found a git index.lock file. Assuming improper stop");
                    DKUFileUtils.forceDelete(gitIndexLock);
                }
                // Large temp files left by earlier runs are wiped, again only while holding the
                // main lock.
                if (settings.largeFileTempDir != null) {
                    if (settings.largeFileTempDir.isDirectory()) {
                        logger.info("Cleanup up txn backing store " + settings.largeFileTempDir);
                        DKUFileUtils.deleteDirectory(settings.largeFileTempDir);
                    }
                }
            }
            
            this.writeLock = new FSLock(this.root, WRITE_FS_LOCK);
            // Waits for the lock; the finally releases it even when building the writer or the
            // commit manager throws.
            this.writeLock.acquireLockWait();
            try {
                this.atomicFS = new AtomicWriter(this.root, failureInjector, settings.nbWriteThreads, settings.enableCRC32Check);
                
                if (settings.gitSupport) {
                    this.commitQueuesManager = settings.buildCommitQueuesManager(this.root); // FIXME not initialized if no Git support
                }
            } finally {
                this.writeLock.releaseLock();
            }
            
            // Built with no temp-dir supplier, unlike the per-write factories from
            // newFileContentFactory, which can ask for a temp directory.
            FileContentFactory globalFileContentFactory = new FileContentFactory(null, settings.compressor);
            ReadOnlyFS nativeReadFS = NativeFS.from(rootDirectory).fileContentFactory(globalFileContentFactory).build();
            // Wraps the native reader only when the dku.core.fs.monitor param is true; the default
            // is false.
            if (DKUApp.getParams().getBoolParam("dku.core.fs.monitor", false)) {
                nativeReadFS = MonitoredReadFS.build(nativeReadFS, DKULogger.getLogger("FSMonitor"));
            }
            // Defaults to "v3"; forceCacheV1 overrides the property. Unknown values reach the
            // default branch, so "v9" gives the v2 cache and cacheVersion "v2".
            String cacheVersionSetting = DKUApp.getProperty("dku.core.fs.cache", "v3");
            if (settings.forceCacheV1) {
                cacheVersionSetting = "v1";
            }
            switch (cacheVersionSetting) {
            case "v1":
                this.cachedReadFS = new LegacyCache(nativeReadFS, GIT_EXCLUSION_FILTER);
                this.cacheVersion = "v1";
                break;
            case "v3":
                this.cachedReadFS = new InMemoryCache3(nativeReadFS, GIT_EXCLUSION_FILTER, true);
                this.cacheVersion = "v3";
                break;
            case "v2":
            default:
                this.cachedReadFS = new InMemoryCache(nativeReadFS, GIT_EXCLUSION_FILTER, true);
                this.cacheVersion = "v2";
            }
            // Per-read caches need v1 plus the param, which defaults to true. Per-write caches are
            // allowed for v1 and v2. For example, v2 gives per-read false and per-write true, and
            // v3 gives both false.
            this.allowPerTransactionCache = cacheVersion.equals("v1") && DKUApp.getParams().getBoolParam("dku.core.fs.allowPerTransactionCache", true);
            this.allowPerWriteTransactionCache = !cacheVersion.equals("v3");
            this.rwLock = new ReadWriteUpgradableLock();
            // Both constructor flags receive the same main-lock setting.
            this.debugRegistry = new DebugTransactionRegistry(settings.isUsingMainExclusiveLock(), settings.isUsingMainExclusiveLock());
            if (settings.gitSupport) {
                // Polls every second after a 100 ms delay. It takes the rwLock write lock and then
                // the file write lock, the same order performDirectCommit uses.
                sched.scheduleAtFixedRate(new Runnable() {
                    @Override
                    public void run() {
                        if (commitQueuesManager.hasExpired()) {
                            ReadWriteUpgradableLock rwLockCopy = rwLock;
                            if (rwLockCopy != null) {
                                try (ReadWriteUpgradableLock.LockHandle lh = rwLockCopy.acquireWriteLock()) {
                                    // close nulls rwLock while holding this write lock, so a task
                                    // that waited through close returns here instead of using the
                                    // manager that close also nulled.
                                    if (rwLock == null) {
                                        return;
                                    }
                                    try {
                                        try {
                                            writeLock.acquireLockWait();
                                            commitQueuesManager.commitExpired();
                                        } finally {
                                            writeLock.releaseLock();
                                        }
                                    } catch (IOException e) {
                                        logger.error("Unable to asynchronously commit changes to the Git repository", e);
                                    }
                                }
                            }
                        }
                    }

                }, 100, 1000, TimeUnit.MILLISECONDS);
            }
            logger.info("Transaction provider started (directory=" + rootDirectory + ", cache_compression=" + settings.compressor.name() + ", main_lock=" + settings.useMainExclusiveLock + ", temp_dir=" + settings.largeFileTempDir +", fs_cache=" + cacheVersion
                    + ", git_support=" +settings.gitSupport +", per_read_txn_cache=" + allowPerTransactionCache + ", per_write_txn_cache="+ allowPerWriteTransactionCache +")");
        } catch (Exception e) {
            logger.error("Unable to initialize the transaction provider", e);
            if (mainLock != null) {
                try {
                    mainLock.releaseLock();
                } catch (IOException e2) {
                    logger.error("Cannot release exclusive FS lock", e2);
                }
            }
            if (commitQueuesManager != null) {
                commitQueuesManager.close();
            }
            throw e;
        }
    }

    /**
     * Runs one commit with zero delay under the same lock order as the expiry task; once the
     * provider is closed it returns without doing anything.
     */
    public void performDirectCommit(CommitDef def) throws IOException {
        ReadWriteUpgradableLock rwLockCopy = rwLock;
        if (rwLockCopy != null) {
            try (ReadWriteUpgradableLock.LockHandle lh = rwLockCopy.acquireWriteLock()) {
                if (rwLock == null) {
                    return;
                }
                try {
                    writeLock.acquireLockWait();
                    commitQueuesManager.scheduleOrExecCommit(Lists.newArrayList(def), 0);
                } finally {
                    writeLock.releaseLock();
                }
            }
        }
    }

    /**
     * Takes no lock; does nothing when git support is off or the provider is closed.
     */
    public void flushPendingCommits(String projectKey) throws IOException {
        // unsynchronized read
        CommitQueuesManager.ICommitQueuesBehavior commitQueuesBehavior = commitQueuesManager != null ? commitQueuesManager.getCommitQueuesBehavior() : null;
        
        if (commitQueuesBehavior != null) {
            commitQueuesBehavior.flushPendingCommits(projectKey);
        }
    }

    public Transaction beginRead(IsolationLevel isolationLevel) {
        return beginRead(isolationLevel, null);
    }
    /**
     * ISOLATED gets its own InMemoryCache layer over the shared cache only when per-read caching
     * is allowed, which happens only with v1. YOLO always reads the shared cache directly, and any
     * other level throws.
     */
    public Transaction beginRead(IsolationLevel isolationLevel, @Nullable String fakeStack) {
        TransactionDebugInfo debugInfo = new TransactionDebugInfo(fakeStack);
        Transaction transaction;
        switch (isolationLevel) {
        case ISOLATED:
            CachedReadFS perTxnCache = allowPerTransactionCache ? new InMemoryCache(cachedReadFS, GIT_EXCLUSION_FILTER, false) : cachedReadFS;
            transaction = new TransactionImpl(root, debugRegistry, perTxnCache, rwLock, debugInfo);
            break;
        case YOLO:
            transaction = new YOLOTransactionImpl(root, debugRegistry, cachedReadFS, rwLock, debugInfo);
            break;
        default:
            throw new IllegalArgumentException("Unsupported isolation level: " + isolationLevel);
        }
        // Replaces this thread's previous entry; nothing here clears it, so retrieveOrBeginRead
        // checks isAlive instead.
        currentTransactionTL.set(transaction);
        return transaction;
    }

    public Transaction beginRead() {
        return beginRead(IsolationLevel.ISOLATED);
    }

    /**
     * Latest transaction started on each thread by beginRead or beginWrite, which may be a write
     * transaction.
     */
    private ThreadLocal<Transaction> currentTransactionTL = new ThreadLocal<>();
    public Transaction retrieveOrBeginRead() {
        return retrieveOrBeginRead(IsolationLevel.ISOLATED);
    }
    /**
     * A live entry is returned whatever isolationLevel is asked for, even a write transaction; the
     * level matters only when a new read is started.
     */
    public Transaction retrieveOrBeginRead(IsolationLevel isolationLevel) {
        // in case the transaction is alive, return it contained in a shield (so that it can be used in a
        // try-with-resources block)
        if (currentTransactionTL.get() != null && currentTransactionTL.get().isAlive()) {
            return new CloseShieldTransaction(currentTransactionTL.get(), false);
        }
        return beginRead(isolationLevel);
    }

    /**
     * Each call names a fresh "txn_" plus random-key path under largeFileTempDir; null when no
     * temp dir is configured, and nothing is created here.
     */
    @Nullable
    AutoDelete nextTempDir() {
        if (settings.largeFileTempDir != null) {
            return new AutoDelete(new File(settings.largeFileTempDir, "txn_" + SecretKeyGenerator.generateSmall()));
        } else {
            return null;
        }
    }

    /**
     * Passes nextTempDir as a supplier, so temp directories are requested only when the factory
     * asks for one.
     */
    private FileContentFactory newFileContentFactory() {
        return new FileContentFactory(this::nextTempDir, settings.compressor);
    }
    public RWTransaction beginWrite(AuthCtx usr) {
        return beginWrite(usr, true);
    }
    
    /**
     * A committable transaction takes the upgradable lock so it can later move to write for its
     * commit; otherwise it takes a fair read lock. The lock is taken, and may block, after the
     * filesystem and transaction objects are built and before markStarted.
     */
    public RWTransaction beginWrite(AuthCtx usr, boolean committable) {
        FileContentFactory fileContentFactory = newFileContentFactory();
        TransactionDebugInfo debugInfo = new TransactionDebugInfo(null);
        JournalizedFS newGen = new InMemoryFS(cachedReadFS, allowPerWriteTransactionCache, fileContentFactory);
        newGen.setProtectedFiles(protectedFiles);
        RWTransactionImpl transaction = new RWTransactionImpl(debugRegistry, settings.buildCommitBehavior(), newGen, fileContentFactory, debugInfo, committable);
        ReadWriteUpgradableLock.LockHandle lh = committable ? rwLock.acquireUpgradableLock() : rwLock.acquireFairReadLock();
        transaction.markStarted(lh, atomicFS, commitQueuesManager, writeLock, cachedReadFS, root);
        transaction.setUser(usr);
        currentTransactionTL.set(transaction);
        return transaction;
    }

    public File getRoot() {
        return root;
    }

    /**
     * Invalidating the root path drops the whole cache.
     */
    public void clearCache() {
        logger.info("Clearing transaction provider cache");
        cachedReadFS.invalidate(RelFile.root());
    }
    
    public void invalidateCache(RelFile file) {
        logger.info("Invalidate transaction provider cache for path: " + file);
        cachedReadFS.invalidate(file);
    }

    public CachedReadFS getCache() {
        return this.cachedReadFS;
    }
    
    /**
     * Metric names carry the cache version, so prefix "tx" with v3 becomes "tx.v3".
     */
    public void registerMetrics(String prefix, MetricRegistry registry) {
        cachedReadFS.registerMetrics(prefix + "." + cacheVersion, registry);
    }

    /**
     * The scheduler is shut down first so that no new expiry runs start. The write lock then waits
     * out current lock holders, and nulling rwLock inside it makes waiting tasks and direct
     * commits return. The atomic writer closes last, outside the lock.
     */
    @Override
    public void close() throws IOException {
        sched.shutdown();
        try (ReadWriteUpgradableLock.LockHandle lh = rwLock.acquireWriteLock()) {
            rwLock = null;

            if (mainLock != null) {
                mainLock.releaseLock();
                mainLock = null;
            }
            if (commitQueuesManager != null) {
                commitQueuesManager.close();
                commitQueuesManager = null;
            }
        }
        atomicFS.close();
    }

    public enum TransactionState {
        WAITING_START, RUNNING, WAITING_UPGRADE, COMMITTING;
    }

    /**
     * Shared by the constructor, the expiry task and the cache methods.
     */
    static final DKULogger logger = DKULogger.getLogger("dip.transactions");
}
