/*
 * Runs a pool of kernels created through a KernelController: each submitted request is queued
 * under its kernel description hash, dispatched to a READY kernel of that hash, and kernels are
 * started and stopped per hash within per-group, global and reserved-capacity limits. handle
 * registers a QUEUED request and wakes the dispatcher loop, which hands it to the least busy
 * kernel; execution results come back through handleResponse, which completes the caller's future
 * on the completion pool. A fixed-delay maintenance task first runs autoscaleKernelPool and then
 * updateKernelAndRequestStates. Kernels go STARTING, READY, SENTENCED, DYING, DEAD, ending in a
 * bounded graveyard. Requests go QUEUED, DISPATCHED, COMPLETED, and the shared maps are updated
 * while holding the pool instance's monitor.
 */
package com.daltetra.dip.kernel;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.utils.DKUCompletableFuture;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.SmartLogTail;
import com.daltetra.dss.shadelib.com.google.common.cache.Cache;
import com.daltetra.dss.shadelib.com.google.common.cache.CacheBuilder;
import com.daltetra.dss.shadelib.com.google.common.collect.LinkedHashMultimap;
import com.google.common.annotations.VisibleForTesting;

import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiFunction;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import static com.daltetra.dip.kernel.KernelPool.DeathReason.FAIL_RUNNING;
import static com.daltetra.dip.kernel.KernelPool.DeathReason.FAIL_START;
import static com.daltetra.dip.kernel.KernelPool.DeathReason.GLOBAL_MAX_LIMIT;
import static com.daltetra.dip.kernel.KernelPool.DeathReason.OUTDATED;
import static com.daltetra.dip.kernel.KernelPool.DeathReason.PER_KERNEL_MAX_LIMIT;
import static com.daltetra.dip.kernel.KernelPool.DeathReason.ROOM_FOR_REQUEST;
import static com.daltetra.dip.kernel.KernelPool.DeathReason.ROOM_FOR_RESERVED_CAPACITY;
import static com.daltetra.dip.kernel.KernelPool.DeathReason.STRATEGY;
import static com.daltetra.dip.kernel.KernelPool.KernelState.DEAD;
import static com.daltetra.dip.kernel.KernelPool.KernelState.DYING;
import static com.daltetra.dip.kernel.KernelPool.KernelState.READY;
import static com.daltetra.dip.kernel.KernelPool.KernelState.SENTENCED;
import static com.daltetra.dip.kernel.KernelPool.KernelState.STARTING;
import static com.daltetra.dip.kernel.KernelPool.RequestState.COMPLETED;
import static com.daltetra.dip.kernel.KernelPool.RequestState.DISPATCHED;
import static com.daltetra.dip.kernel.KernelPool.RequestState.QUEUED;

/**
 * KernelDescType extends KernelGroupType so that a description can serve as its own group, as the
 * shorter handle overload does. Kernels and requests are keyed by string hashes rather than by the
 * description objects. The description and group objects are only passed on to the controller and
 * the strategy builder.
 */
public class KernelPool<KernelType, KernelGroupType, KernelDescType extends KernelGroupType> {
    /**
     * Runs maintainKernels with a fixed delay, plus the callbacks that follow kill completion and
     * kernel start completion, so those callbacks queue behind maintenance work.
     */
    private final ScheduledExecutorService maintenanceThreadPool;
    /**
     * Hosts the single long-running dispatchForever loop. shutdownNow interrupts that loop's wait,
     * which ends it.
     */
    private final ExecutorService dispatcherThreadPool;
    /**
     * Runs request completion work: handleResponse after execution, the cancel hook on result
     * futures, and the final completion of the caller's future. Callers' dependent stages
     * therefore run on this pool and not on the thread that called handleResponse.
     */
    private final ExecutorService requestCompletionHandlerThreadPool;
    private final KernelController<KernelType, KernelGroupType, KernelDescType> controller;

    /**
     * Lists, for each group hash, the description hashes that currently have at least one kernel.
     * tryScaleUp adds a pair when it registers a kernel, and handleKilledKernel removes it when
     * the last kernel of that description is gone. checkInvariants asserts this pairing, and the
     * group-size sums in tryScaleUp and in the group max fallback depend on it.
     */
    private final LinkedHashMultimap<String /* groupHash to descHash */, String> groupHashToDescHash = LinkedHashMultimap.create();
    /**
     * Holds the kernels of each description hash that have not yet reached DEAD, whether STARTING,
     * READY, SENTENCED or DYING. Once a kill completes, handleKilledKernel moves the handle to the
     * graveyard.
     */
    private final LinkedHashMultimap<String /* descHash */, KernelHandle> kernels = LinkedHashMultimap.create();
    /**
     * Holds the requests of each description hash in arrival order, which dispatch relies on to
     * serve them first in, first out. COMPLETED requests stay here until the next
     * updateKernelAndRequestStates removes them, so dump can still report them in the meantime.
     */
    private final LinkedHashMultimap<String /* descHash */, Request<?>> requests = LinkedHashMultimap.create();
    /**
     * Stores, per description hash, when the last start failed. tryScaleUp refuses to start that
     * hash again for the retry delay, and the entry is cleared as soon as a kernel of the hash
     * becomes READY.
     */
    private final HashMap<String /* descHash */, Instant> lastStartupFailure = new HashMap<>();
    /**
     * Holds DEAD handles in order of death, oldest first, so that dump and log lookups can still
     * reach them. Its size and age are bounded by the graveyard parameters.
     */
    private final LinkedList<KernelHandle> graveyard = new LinkedList<>();
    /**
     * Maps each description hash to its scaling strategy and the values last fed to or reported by
     * that strategy. Entries are created lazily and dropped once the hash has neither requests nor
     * kernels.
     */
    private final Map<String, StrategyAndCurrentParams> scalingStrategies = new HashMap<>();
    private final KernelScalingStrategyBuilder<KernelGroupType, KernelDescType> scalingStrategyBuilder;
    /**
     * Set once by shutdown. After that, handle rejects new requests and a repeated shutdown
     * returns early.
     */
    private boolean closed = false;
    private final long schedulingPeriodInMs;
    private final DKULogger logger;

    private static final long DEFAULT_SCHEDULING_PERIOD_IN_MS = 1000;

    private static final int MAX_JSON_SAMPLE_LOG_LENGTH = 120;

    /**
     * Holds one strategy instance plus the last window, target, retention time and report used for
     * its hash. updateAndExecuteAutoscalingStrategies fills these values and dump copies them into
     * the description state.
     */
    private static class StrategyAndCurrentParams {
        KernelScalingStrategy strategy;
        @Nullable Integer autoscalingTimeWindowSeconds;
        @Nullable Integer autoscalingTargetRequestsPerKernel;
        @Nullable MovingAverageCapacityStrategy.ScalingReport scalingReport;
        @Nullable Integer minimumRetentionTime;
    }

    /**
     * Default number of seconds tryScaleUp waits after a failed start before trying the same
     * description hash again. The dku.kernelpool.retryStartSeconds parameter overrides it.
     */
    private static final int DEFAULT_RETRY_START_IN_SEC = 30;

    /**
     * Source of request ids R0, R1 and so on. It is only incremented inside the synchronized
     * handle, so no two requests get the same id.
     */
    private long requestCounter;

    /**
     * Number of seconds in one day, 86400, used as the upper clamp for the autoscaling window.
     */
    private static final int MAX_AUTOSCALE_TIME_WINDOW = (int) ChronoUnit.DAYS.getDuration().getSeconds();

    /**
     * Deduplicates log lines. An identical message or key is logged again only after its entry
     * expires, 60 seconds after it was written, so a failure that repeats every maintenance tick
     * logs about once a minute.
     */
    private final Cache<String, Boolean> logCache = CacheBuilder.newBuilder().expireAfterWrite(Duration.ofSeconds(60)).build();

    public enum RequestState {
        QUEUED,
        DISPATCHED,
        COMPLETED
    }

    /**
     * STARTING lasts until the start future completes. READY kernels receive requests. SENTENCED
     * kernels get no new requests but keep their in-flight ones until those finish. DYING means
     * the kill has been issued, and DEAD means the kill completed and the handle is in the
     * graveyard.
     */
    public enum KernelState {
        STARTING,
        READY,
        SENTENCED,
        DYING,
        DEAD
    }

    /**
     * Stored on a handle when it is sentenced, force-stopped or found dead, and reported in the
     * dump.
     */
    public enum DeathReason {
        STRATEGY, // last strategy result was scaling down below the number of active kernels
        PER_KERNEL_MAX_LIMIT, // kernel was closed because a certain kernel group has more kernels than its max limit
        GLOBAL_MAX_LIMIT, // kernel was closed because global max kernels was reached
        ROOM_FOR_RESERVED_CAPACITY, // kernel was closed to make room for reserved capacity
        ROOM_FOR_REQUEST, // kernel was closed to make room for a new kernel
        OUTDATED, // kernel was closed because its description is outdated
        USER_REQUEST, // a user explicitly requested a close on this kernel
        FAIL_START, // kernel failed to be started
        FAIL_RUNNING, // kernel failed while running a request
        DEBUG,
        UNKNOWN
    }

    /**
     * Read on every maintenance pass, so a changed parameter applies from the next pass. Graveyard
     * entries older than this many seconds are dropped.
     */
    public static int getGraveyardTimeout() {
        return DKUApp.getParams().getIntParam("dku.kernelpool.graveyardTimeoutInS", 7200);
    }

    /**
     * Read on every maintenance pass and in handleKilledKernel. The graveyard is trimmed from its
     * oldest end down to this many entries.
     */
    public static int getGraveyardMaxSize() {
        return DKUApp.getParams().getIntParam("dku.kernelpool.graveyardSizeLimit", 100);
    }

    /**
     * Starts both background activities from inside the constructor. The dispatcher is submitted
     * first, and maintenance is scheduled with a zero initial delay, so the first autoscale runs
     * almost at once.
     */
    KernelPool(
            KernelController<KernelType, KernelGroupType, KernelDescType> controller,
            KernelScalingStrategyBuilder<KernelGroupType, KernelDescType> scalingStrategyBuilder,
            KernelPoolThreadFactory kernelPoolThreadFactory,
            DKULogger logger,
            long schedulingPeriodInMs
            ) {
        this.logger = logger;
        this.controller = controller;
        this.scalingStrategyBuilder = scalingStrategyBuilder;

        this.maintenanceThreadPool = kernelPoolThreadFactory.buildMaintenanceThreadPool();
        this.dispatcherThreadPool = kernelPoolThreadFactory.buildDispatcherThreadPool();
        this.requestCompletionHandlerThreadPool = kernelPoolThreadFactory.buildRequestCompletionHandlerThreadPool();

        dispatcherThreadPool.submit(this::dispatchForever);

        // Must be assigned before the maintenance task is scheduled, because
        // updateAndExecuteAutoscalingStrategies and dump read it.
        this.schedulingPeriodInMs = schedulingPeriodInMs;
        // With a fixed delay, each run starts one period after the previous run finished, so a
        // slow pass delays the next one instead of overlapping it.
        maintenanceThreadPool.scheduleWithFixedDelay(this::maintainKernels, 0, schedulingPeriodInMs, TimeUnit.MILLISECONDS);
    }

    /**
     * Uses a one-second maintenance period, a default strategy builder and a thread factory named
     * after the pool.
     */
    public KernelPool(KernelController<KernelType, KernelGroupType, KernelDescType> controller, String kernelPoolName, DKULogger logger) {
        this(controller, new KernelScalingStrategyBuilder<>(), new KernelPoolThreadFactory(kernelPoolName), logger, DEFAULT_SCHEDULING_PERIOD_IN_MS);
    }

    /**
     * Builds one DescStateDump per description hash, in sorted hash order through the TreeMap.
     * Each dump gathers live and graveyard kernels, pending requests and completed requests not
     * yet cleaned, then adds the strategy parameters. When full is true, it also includes the
     * kernel descriptions and request payloads.
     */
    public synchronized PoolDump dump(boolean full) {
        SortedMap<String, DescStateDump> descStatesMap = new TreeMap<>();
        Instant nowInstant = Instant.now();
        // Request times are System.nanoTime values while kernel times are Instants, so two
        // separate notions of "now" are kept.
        long nowLong = System.nanoTime();
        List<KernelHandle> allKernels = new ArrayList<>(kernels.values());
        allKernels.addAll(graveyard);
        for (KernelHandle kernelHandle: allKernels) {
            DescStateDump descState = descStatesMap.computeIfAbsent(kernelHandle.kernelSpec.kernelDescHash, DescStateDump::new);
            if (kernelHandle.state == STARTING) {
                descState.nbStartingKernels += 1;
            } else if (kernelHandle.state == READY || kernelHandle.state == SENTENCED) {
                descState.nbActiveKernels += 1;
            }
            PoolDump.KernelDump kernelDump = new PoolDump.KernelDump();
            kernelDump.kernelDescHash = kernelHandle.kernelSpec.kernelDescHash;
            kernelDump.deathError = kernelHandle.deathError;
            kernelDump.modelId = controller.getModelId(kernelHandle.kernel);
            kernelDump.state = kernelHandle.state;

            //define end times to compute durations
            Instant endOfSentenced = Optional.ofNullable(kernelHandle.diedAtTime).orElse(nowInstant);
            // Each phase ends when the next one began, or now if it has not. Example: started at
            // t, ready at t+5s, never sentenced or dead: endOfSentenced and endOfReady are now and
            // endOfStarting is t+5s, giving startupTimeMs 5000. runningTimeMs runs from ready
            // until death or now, so it includes any sentenced time.
            Instant endOfReady = Optional.ofNullable(kernelHandle.sentencedAtTime).orElse(endOfSentenced);
            Instant endOfStarting = Optional.ofNullable(kernelHandle.readyAtTime).orElse(endOfReady);
            if (kernelHandle.startingAtTime != null) {
                kernelDump.startInstant = kernelHandle.startingAtTime;
                kernelDump.startingAtTime = kernelHandle.startingAtTime.toString();
                kernelDump.startupTimeMs = ChronoUnit.MILLIS.between(kernelHandle.startingAtTime, endOfStarting);
            }
            if (kernelHandle.readyAtTime != null) {
                kernelDump.readyInstant = kernelHandle.readyAtTime;
                kernelDump.readyAtTime = kernelHandle.readyAtTime.toString();
                kernelDump.runningTimeMs = ChronoUnit.MILLIS.between(kernelHandle.readyAtTime, endOfSentenced);
            }
            if (kernelHandle.sentencedAtTime != null) {
                kernelDump.sentencedAtTime = kernelHandle.sentencedAtTime.toString();
                kernelDump.sentencedTimeMs = ChronoUnit.MILLIS.between(kernelHandle.sentencedAtTime, endOfSentenced);
            }
            if (kernelHandle.diedAtTime != null) {
                kernelDump.diedAtTime = kernelHandle.diedAtTime.toString();
                kernelDump.deadSinceTimeMs = ChronoUnit.MILLIS.between(kernelHandle.diedAtTime, nowInstant);
            }

            kernelDump.deathReason = kernelHandle.deathReason;
            kernelDump.id = controller.getKernelId(kernelHandle.kernel);
            kernelDump.podName = controller.getPodName(kernelHandle.kernel);
            kernelDump.nbActiveRequests = kernelHandle.requests.size();
            kernelDump.nbSuccessfulRequests = kernelHandle.nbSuccessfulRequests;
            kernelDump.nbFailedRequests = kernelHandle.nbFailedRequests;
            kernelDump.nbCancelledRequests = kernelHandle.nbCancelledRequests;
            if (full) {
                kernelDump.kernelDesc = controller.dumpKernelDescForDebug(kernelHandle.kernelSpec.kernelDesc);
            }
            descState.kernels.add(kernelDump);
        }
        for (Request<?> request: requests.values()) {
            DescStateDump descState = descStatesMap.computeIfAbsent(request.kernelSpec.kernelDescHash, DescStateDump::new);
            if(request.state == QUEUED) {
                descState.nbPendingRequests += 1;
            } else if(request.state == DISPATCHED) {
                descState.nbActiveRequests += 1;
            }
            PoolDump.RequestDump requestDump = new PoolDump.RequestDump();
            requestDump.id = request.id;
            requestDump.state = request.state;
            //define end times to compute durations
            long endOfProcessing = request.completedAtTime > 0? request.completedAtTime : nowLong;
            // A timestamp of 0 means the step has not happened yet, since the long fields start at
            // 0. Example: arrived at 1e9 ns, dispatched at 3e9 ns, not completed, now 4e9 ns gives
            // totalTimeMs 3000, pendingTimeMs 2000 and processingTimeMs 1000.
            long endOfQueued = request.dispatchedAtTime > 0? request.dispatchedAtTime : endOfProcessing;
            requestDump.totalTimeMs = TimeUnit.NANOSECONDS.toMillis(endOfProcessing - request.arrivedAtTime);
            requestDump.pendingTimeMs = TimeUnit.NANOSECONDS.toMillis(endOfQueued - request.arrivedAtTime);
            if (request.dispatchedAtTime > 0 ) {
                requestDump.processingTimeMs = TimeUnit.NANOSECONDS.toMillis(endOfProcessing - request.dispatchedAtTime);
            }
            if (request.completedAtTime > 0) {
                requestDump.completedSinceTimeMs = TimeUnit.NANOSECONDS.toMillis(nowLong - request.completedAtTime);
            }
            requestDump.kernelDescHash = request.kernelSpec.kernelDescHash;
            requestDump.kernelId = request.kernelHandle != null ? controller.getKernelId(request.kernelHandle.kernel) : "N/A";
            if (full){
                requestDump.requestKernelDesc = controller.dumpKernelDescForDebug(request.kernelSpec.kernelDesc);
                requestDump.requestPayload = request.requestPayload;
            }
            descState.requests.add(requestDump);
        }
        // Strategy values are added only to hashes that already have a dump entry, so a strategy
        // whose hash lost all kernels and requests is not reported.
        for (Map.Entry<String, StrategyAndCurrentParams> entry : scalingStrategies.entrySet()) {
            DescStateDump descState = descStatesMap.get(entry.getKey());
            if (descState == null) {
                // No kernel or request left for this hash, ignore this entry
                continue;
            }
            StrategyAndCurrentParams strategyAndParams = entry.getValue();
            if (strategyAndParams.autoscalingTimeWindowSeconds != null) {
                descState.autoscalingTimeWindowSeconds = strategyAndParams.autoscalingTimeWindowSeconds;
            }

            if (strategyAndParams.autoscalingTargetRequestsPerKernel != null) {
                descState.autoscalingTargetRequestsPerKernel = strategyAndParams.autoscalingTargetRequestsPerKernel;
            }

            if (strategyAndParams.scalingReport != null) {
                descState.currentCapacity = strategyAndParams.scalingReport.currentCapacity();
                descState.currentLoad = strategyAndParams.scalingReport.currentLoad();
                // idleTicks counts maintenance periods. Example: 30 ticks at a 1000 ms period
                // gives 30 * 1000 / 1000 = 30 seconds, using long integer division.
                descState.idleTimeSeconds = strategyAndParams.scalingReport.idleTicks() * this.schedulingPeriodInMs / 1000;
                descState.minimumRetentionTimeSeconds = strategyAndParams.minimumRetentionTime;
            }
        }
        return new PoolDump(descStatesMap.values());
    }

    /**
     * The future returned by execute decides when the request completes. dispatchRequest turns a
     * thrown exception or a null return into a failed future.
     */
    public interface Run<ResponseType, KernelType> {
        @Nonnull CompletableFuture<ResponseType> execute(KernelType kernel);
    }

    /**
     * Identifies the kernel a request needs. The two hashes are the map keys the pool uses for
     * grouping and limits, while the description and group objects are only handed to the
     * controller.
     */
    public static class KernelSpec<KernelGroupType, KernelDescType extends KernelGroupType> {
        @Nonnull final KernelDescType kernelDesc;
        @Nonnull final String kernelDescHash;
        @Nonnull final KernelGroupType kernelGroup;
        @Nonnull final String kernelGroupHash;

        public KernelSpec(@Nonnull KernelDescType kernelDesc, @Nonnull String kernelDescHash, @Nonnull KernelGroupType kernelGroup, @Nonnull String kernelGroupHash) {
            this.kernelDesc = kernelDesc;
            this.kernelDescHash = kernelDescHash;
            this.kernelGroup = kernelGroup;
            this.kernelGroupHash = kernelGroupHash;
        }
    }

    /**
     * Asks the pool to keep at least minKernelCount kernels of one description alive, whatever the
     * request queue holds. autoscaleKernelPool caps this count at the group maximum.
     */
    public static class ReservedCapacityRequest<KernelGroupType, KernelDescType extends KernelGroupType> extends KernelSpec<KernelGroupType, KernelDescType> {
        int minKernelCount;

        public ReservedCapacityRequest(int minKernelCount, @Nonnull KernelDescType kernelDesc, @Nonnull String kernelDescHash, @Nonnull KernelGroupType kernelGroup, @Nonnull String kernelGroupHash) {
            super(kernelDesc, kernelDescHash, kernelGroup, kernelGroupHash);
            this.minKernelCount = minKernelCount;
        }

        /**
         * Copies a spec with a new count. It is used to cap a reserved count at the group maximum
         * and to add the single-kernel reservation for outdated descriptions.
         */
        public ReservedCapacityRequest(int minKernelCount, KernelSpec<KernelGroupType, KernelDescType> kernelSpec) {
            this(minKernelCount, kernelSpec.kernelDesc, kernelSpec.kernelDescHash, kernelSpec.kernelGroup, kernelSpec.kernelGroupHash);
        }
    }

    /**
     * Pool-side record of one call to handle. Times are System.nanoTime values, and 0 means the
     * step has not been reached. kernelHandle is set on dispatch and kept after completion.
     */
    class Request<ResponseType> {
        CompletableFuture<ResponseType> resultFuture;
        Run<ResponseType, KernelType> run;
        KernelSpec<KernelGroupType, KernelDescType> kernelSpec;
        RequestState state;
        KernelHandle kernelHandle;
        Object requestPayload;

        long arrivedAtTime;
        long dispatchedAtTime;
        long completedAtTime;
        String id;
    }

    /**
     * Pool-side state of one kernel. maxRequests comes from the controller's hard maximum and caps
     * concurrent dispatches. The three counters are bumped by handleResponse for each request that
     * completed while attached to this kernel.
     */
    class KernelHandle {
        CompletableFuture<Void> startingFuture;
        KernelType kernel;
        KernelSpec<KernelGroupType, KernelDescType> kernelSpec;
        KernelState state;
        int maxRequests;
        // will only contain requests that are in DISPATCHED state
        LinkedHashSet<Request<?>> requests = new LinkedHashSet<>();
        /**
         * The phase timestamps feed dump's durations, and checkInvariants requires startingAtTime,
         * readyAtTime and sentencedAtTime whenever the matching state was reached.
         */
        Instant startingAtTime = null;
        Instant readyAtTime = null;
        Instant sentencedAtTime = null;
        Instant diedAtTime = null;
        DeathReason deathReason = null;
        String deathError = null;

        int nbSuccessfulRequests;
        int nbCancelledRequests;
        int nbFailedRequests;

        /**
         * Does not set deathReason, so callers assign it before or after sentencing. The kill
         * itself happens later in updateKernelAndRequestStates, once requests is empty.
         */
        void sentence() {
            state = SENTENCED;
            sentencedAtTime = Instant.now();
        }
    }

    /**
     * Treats the description as its own group, so the group hash equals the description hash and
     * the group limit applies to this description alone.
     */
    public synchronized <ResponseType> CompletableFuture<ResponseType> handle(Run<ResponseType, KernelType> payload,
                                                                              KernelDescType kernelDesc, String kernelDescHash,
                                                               Object requestPayload) {
        return handle(payload, kernelDesc, kernelDescHash, kernelDesc, kernelDescHash, requestPayload);
    }

    /**
     * Registers a QUEUED request and returns its result future without waiting for a kernel. Any
     * failure here, including a closed pool, comes back as an already failed future rather than a
     * thrown exception.
     */
    public synchronized <ResponseType> CompletableFuture<ResponseType> handle(Run<ResponseType, KernelType> payload,
                                                                              KernelDescType kernelDesc, String kernelDescHash,
                                                                              KernelGroupType kernelGroup, String kernelGroupHash,
                                                                              Object requestPayload) {
        try {
            if (closed) {
                throw new RuntimeException("KernelPool is already closed");
            }
            Request<ResponseType> r = new Request<>();
            r.id = "R" + requestCounter++;
            r.run = payload;
            r.kernelSpec = new KernelSpec<>(kernelDesc, kernelDescHash, kernelGroup, kernelGroupHash);
            r.arrivedAtTime = System.nanoTime();
            r.requestPayload = requestPayload;
            r.state = QUEUED;
            r.resultFuture = new CompletableFuture<>();
            // If the caller completes or cancels the future exceptionally while the request is
            // still QUEUED, the request is completed here so it is not left in the
            // pool. handleResponse ignores requests that are already COMPLETED.
            r.resultFuture.whenCompleteAsync((response, throwable) -> {
                // Runs on the completion pool, so it takes the monitor itself. Only a failure or
                // cancellation that arrives while the request is still QUEUED is acted on; a
                // DISPATCHED request is handled through the hook installed in dispatchRequest.
                synchronized (this) {
                    if (throwable != null && r.state == QUEUED) {
                        handleResponse(r, null, throwable);
                    }
                }
            }, requestCompletionHandlerThreadPool);

            logger.debug("[" + kernelDescHash + "] Enqueuing request " + r.id + ": " + JSON.sampleJson(requestPayload, MAX_JSON_SAMPLE_LOG_LENGTH));

            requests.put(kernelDescHash, r);
            // Wakes the dispatcher from its wait, so a READY kernel with free capacity picks up
            // the request without waiting out the one-second timeout.
            notifyAll();

            return r.resultFuture;
        } catch (Throwable e) {
            logger.error("[" + kernelDescHash + "] Error occurred while handling request", e);
            return CompletableFuture.failedFuture(e);
        }
    }

    /**
     * Autoscaling runs before the state update, so kernels and requests marked by autoscaling are
     * acted on in the same pass. Every throwable is caught because a scheduled task that throws
     * stops being rescheduled by the executor.
     */
    @VisibleForTesting
    synchronized void maintainKernels() {
        try {
            autoscaleKernelPool();
            updateKernelAndRequestStates();
        } catch (Throwable e) {
            logger.error("KernelManager maintenance task failed", e);
        }
    }

    /**
     * Holds the description hashes whose strategies voted to add or remove a kernel. These sets
     * are filtered later before being acted on.
     */
    private record ScalingResult(Set<String> up, Set<String> down) {}

    /**
     * Runs its steps in this order: read limits and reserved capacity, run the strategies, apply
     * per-hash limits and outdatedness, apply strategy scale-downs, enforce the global maximum,
     * free room for reserved capacity, start reserved kernels, start strategy kernels, then fail
     * or make room for queued requests that cannot get a kernel. Kernels are only marked SENTENCED
     * here; the kills happen in the state update.
     */
    private void autoscaleKernelPool() {
        int tempMaxKernelCount;
        try {
            tempMaxKernelCount = controller.getGlobalMaxKernelCount();
        } catch (Throwable e) {
            // Uses the current number of kernels in every state as the limit, so a failing
            // controller lets the pool keep what it has but not grow.
            tempMaxKernelCount = kernels.size();
            errorDedup("Failed to retrieve global instance max kernel capacity, falling back to using the "
                    + "current kernels count as limit ("
                    + tempMaxKernelCount + ")", e);
        }
        int maxKernelCount = tempMaxKernelCount;

        // Both caches live for this one pass only, so each controller query runs at most once per
        // hash per pass and picks up changes on the next pass. A failed outdatedness check counts
        // as up to date.
        KernelPoolCache<KernelDescType, Boolean> kernelDescIsOutdated = new KernelPoolCache<>((desc, descHash) -> {
            try {
                return controller.isOutdated(desc);
            } catch (Throwable e) {
                errorDedup("[" + descHash + "] Failed to assess outdatedness, kernel desc will be considered up-to-date", e);
                return false;
            }
        });

        // If the controller throws, the limit becomes the current number of kernels across all
        // descriptions of the group, so the group keeps its size without growing.
        KernelPoolCache<KernelGroupType, Integer> kernelGroupToMaxKernelCount = new KernelPoolCache<>((group, groupHash) -> {
            try {
                return controller.getMaxKernelCount(group);
            } catch (Throwable e) {
                int groupSize = groupHashToDescHash.get(groupHash).stream()
                        .mapToInt(descHash -> kernels.get(descHash).size())
                        .sum();
                errorDedup("Failed to retrieve max capacity for kernels of group [" + groupHash
                        + "], falling back to using current group kernels count as limit ("
                        + groupSize + ")", e);
                return groupSize;
            }
        });

        Collection<ReservedCapacityRequest<KernelGroupType, KernelDescType>> kernelsWithMinCountRaw;
        try {
            // Null checks turn a malformed result into an exception, so the whole
            // reserved-capacity list is dropped for this pass instead of being partly used.
            kernelsWithMinCountRaw = controller.getKernelsWithMinCount();
            if (kernelsWithMinCountRaw == null) {
                throw new NullPointerException("Expected getKernelsWithMinCount() to return a non-null Collection");
            }
            kernelsWithMinCountRaw.forEach(rcRequest -> {
                if (rcRequest == null) {
                    throw new NullPointerException("Expected getKernelsWithMinCount() returned collection to only contain non-null items");
                } else if (rcRequest.kernelDesc == null || rcRequest.kernelDescHash == null || rcRequest.kernelGroup == null || rcRequest.kernelGroupHash == null) {
                    throw new NullPointerException("Expected getKernelsWithMinCount() returned collection items to only have non-null fields");
                }
            });
        } catch (Throwable e) {
            errorDedup("Failed to retrieve reserved capacities, proceeding without them", e);
            kernelsWithMinCountRaw = Collections.emptyList();
        }
        Map<String, ReservedCapacityRequest<KernelGroupType, KernelDescType>> kernelsWithMinCount = new HashMap<>();
        // Caps each reservation at its group maximum. Example: a minimum of 5 with a group maximum
        // of 3 becomes a reservation of 3, and a null maximum leaves it uncapped. If two entries
        // share a description hash, the later one replaces the earlier.
        kernelsWithMinCountRaw.forEach(rcRequest -> {
            Integer max = kernelGroupToMaxKernelCount.get(rcRequest.kernelGroup, rcRequest.kernelGroupHash);
            int min = rcRequest.minKernelCount;
            if (max != null && max < min) {
                // cap min kernel count at max kernel count
                ReservedCapacityRequest<KernelGroupType, KernelDescType> fixedRcRequest = new ReservedCapacityRequest<>(max, rcRequest);
                kernelsWithMinCount.put(rcRequest.kernelDescHash, fixedRcRequest);
            } else {
                kernelsWithMinCount.put(rcRequest.kernelDescHash, rcRequest);
            }
        });
        // Sums the capped minimums. The single-kernel reservations added for outdated descriptions
        // later in this pass are not part of this total.
        long reservedCapacityRequested = kernelsWithMinCount.values().stream()
                .mapToLong(rcRequest -> rcRequest.minKernelCount)
                .sum();

        ScalingResult scalingResult = updateAndExecuteAutoscalingStrategies();

        // Uses the first live kernel's spec to represent the whole hash. Live means STARTING or
        // READY, so hashes whose kernels are all SENTENCED or DYING are skipped.
        kernels.keySet().forEach(kernelDescHash -> {
            List<KernelHandle> liveKernels = streamLive(kernels.get(kernelDescHash)).toList();
            long activeKernelsCountForHash = liveKernels.size();
            if (activeKernelsCountForHash > 0) {
                KernelHandle kh = liveKernels.get(0);
                DeathReason reason = PER_KERNEL_MAX_LIMIT;
                Integer maxKernelsForHash;
                // An outdated description with no QUEUED requests gets a limit of 0 with reason
                // OUTDATED, which sentences all of its live kernels. If requests are still queued,
                // the group limit applies instead.
                if (Boolean.TRUE.equals(kernelDescIsOutdated.get(kh.kernelSpec.kernelDesc, kh.kernelSpec.kernelDescHash))
                        && requests.get(kernelDescHash).stream().noneMatch(request -> request.state == QUEUED)) {
                    maxKernelsForHash = 0;
                    reason = OUTDATED;
                } else {
                    maxKernelsForHash = kernelGroupToMaxKernelCount.get(kh.kernelSpec.kernelGroup, kh.kernelSpec.kernelGroupHash);
                }
                if (Boolean.TRUE.equals(kernelDescIsOutdated.get(kh.kernelSpec.kernelDesc, kh.kernelSpec.kernelDescHash)) &&
                        (maxKernelsForHash == null || maxKernelsForHash > 0)) {
                    // Add an "artificial reserved capacity request" so that a single kernel is kept alive to handle
                    // remaining incoming requests (which are sent to the kernel group and not to a specific kernel
                    // hash).
                    kernelsWithMinCount.put(kernelDescHash, new ReservedCapacityRequest<>(1, kh.kernelSpec));
                }
                // Example: 4 live kernels with a limit of 2 gives an excess of 2, and scaleDown
                // sentences the two kernels that rank first in scalingDownComparator. A null limit
                // means no per-hash cap.
                if (maxKernelsForHash != null) {
                    long excessKernelsCountForHash = activeKernelsCountForHash - maxKernelsForHash;
                    if (excessKernelsCountForHash > 0) {
                        logger.infoV("[%s] Scaling down %s kernels to comply with max kernels limit %s",
                                kernelDescHash, excessKernelsCountForHash, maxKernelsForHash);
                        scaleDown(kernelDescHash, excessKernelsCountForHash, reason, kernelsWithMinCount);
                    }
                }
            }
        });

        // A strategy's down vote is ignored while any kernel of that hash is SENTENCED or DYING,
        // so the strategy sheds at most one kernel at a time per hash.
        scalingResult.down().removeIf(kernelDescHash -> kernels.get(kernelDescHash).stream().anyMatch(k -> k.state == SENTENCED || k.state == DYING));
        // Do not remove kernels below their reserved capacity
        scalingResult.down().removeIf(kernelDescHash ->
                kernelsWithMinCount.get(kernelDescHash) != null &&
                        kernelsWithMinCount.get(kernelDescHash).minKernelCount >= streamLive(kernels.get(kernelDescHash)).count());
        // Each remaining hash loses one live kernel per pass, chosen by scalingDownComparator.
        for (String hash: scalingResult.down()) {
            logger.debugV("[%s] Scaling down 1 kernel to comply with strategy", hash);
            scaleDown(hash, 1, STRATEGY, kernelsWithMinCount);
        }

        // Example: a global maximum of 10 with 12 live kernels sentences 2, chosen across all
        // hashes, with kernels above their reservation going first.
        long activeKernelsCount = streamLive(kernels.values()).count();

        long roomToMake = activeKernelsCount - maxKernelCount;
        if (roomToMake > 0) {
            logger.infoV("Scaling down %s kernels to comply with global max kernels limit %s",
                    roomToMake, maxKernelCount);
            scaleDown(roomToMake, GLOBAL_MAX_LIMIT, kernelsWithMinCount);
        }

        // update count after global max limit scale down
        activeKernelsCount = streamLive(kernels.values()).count();

        // Counts only reserved kernels that are actually live, capped per hash. Example: a
        // reservation of 3 with 5 live counts 3, and a reservation of 2 with 0 live counts 0.
        long reservedCapacityFulfilled = kernelsWithMinCount.keySet().stream()
                                             .mapToLong(kernelDescHash -> Math.min(streamLive(kernels.get(kernelDescHash)).count(), kernelsWithMinCount.get(kernelDescHash).minKernelCount))
                                             .sum();
        // Example: maximum 10, 10 active, 4 reserved requested, 1 fulfilled gives available 0,
        // reclaimable 9, needed 3 and extra 3, so 3 kernels are sentenced. When free room already
        // covers the need, extra is not positive and nothing is sentenced.
        long availableRoom = maxKernelCount - activeKernelsCount;
        long reclaimableRoom = activeKernelsCount - reservedCapacityFulfilled;
        long neededRoomForReservedCapacity = reservedCapacityRequested - reservedCapacityFulfilled;
        long extraNeededRoomForReservedCapacity = neededRoomForReservedCapacity - availableRoom;

        roomToMake = Math.min(reclaimableRoom, extraNeededRoomForReservedCapacity);
        if (roomToMake > 0) {
            logger.infoV("Scaling down additional %s kernels to make room for reserved capacity",
                    roomToMake);
            scaleDown(roomToMake, ROOM_FOR_RESERVED_CAPACITY, kernelsWithMinCount);
        }

        // Start up kernels for reserved capacities where needed, without caring at all about request queue state
        kernelsWithMinCount.forEach((kernelDescHash, rcRequest) -> {
            // Compares against all kernels of the hash in any state, so a reservation is not
            // topped up while sentenced or dying kernels of that hash remain. Each tryScaleUp call
            // repeats its own retry, global, outdated and group checks.
            int reservedCapacityForHash = rcRequest.minKernelCount;
            long kernelsCountForHash = kernels.get(kernelDescHash).size();
            if (reservedCapacityForHash > kernelsCountForHash) {
                debugDedup("[" + kernelDescHash + "] Kernel has not reached reserved capacity (" + kernelsCountForHash + "/" + reservedCapacityForHash + ")");
                for (int i = 0; i < reservedCapacityForHash - kernelsCountForHash; i++) {
                    tryScaleUp(rcRequest, kernelGroupToMaxKernelCount, maxKernelCount, kernelDescIsOutdated);
                }
            }
        });

        // don't start kernels if another is already being started
        scalingResult.up().removeIf(kernelDescHash -> kernels.get(kernelDescHash).stream().anyMatch(k -> k.state == STARTING));

        // update reserved capacity count after kernels are started
        long reservedCapacityFulfilledAfterStart = kernelsWithMinCount.keySet().stream()
                                             .mapToLong(h -> Math.min(streamLive(kernels.get(h)).count(), kernelsWithMinCount.get(h).minKernelCount))
                                             .sum();
        // Only hashes with a QUEUED or DISPATCHED request are started, using that request's spec.
        // Hashes with the fewest kernels come first, and among those the ones with more pending
        // requests.
        scalingResult.up().stream()
                .sorted(scalingUpComparator())
                .forEach(
                        kernelDescHash -> {
                            Request<?> request = requests.get(kernelDescHash).stream()
                                    .filter(req -> req.state == QUEUED || req.state == DISPATCHED)
                                    .findFirst()
                                    .orElse(null);
                            if (request == null) {
                                return;
                            }
                            // Keeps unreserved kernels out of reserved room. Example: maximum 10
                            // with 4 reserved leaves 6; with 8 active of which 3 are reserved, 5
                            // unreserved is below 6, so a start is tried. The active count is
                            // recounted for each hash, while the fulfilled count is not.
                            long activeKernelsCount2 = streamLive(kernels.values()).count();
                            long nonReservedCapacityRoom = maxKernelCount - reservedCapacityRequested;
                            long activeNonReservedCapacity = activeKernelsCount2 - reservedCapacityFulfilledAfterStart;
                            if (activeNonReservedCapacity >= nonReservedCapacityRoom) {
                                debugDedup("[" + kernelDescHash + "] We want to scale up, but there is "
                                                      + "no room as RC is taking the remaining room.");
                                return;
                            }
                            tryScaleUp(request.kernelSpec, kernelGroupToMaxKernelCount, maxKernelCount, kernelDescIsOutdated);
                        }
                );

        // Abort queued requests that will never get a primary kernel attached. This is a recovery mechanism for the
        // case where the kernel could not be started
        List<Request<?>> queuedRequestsWithoutLiveKernelTargetingExtinct =
                requests.values().stream()
                        .filter(request -> request.state == QUEUED &&
                                (kernelDescIsOutdated.get(request.kernelSpec.kernelDesc, request.kernelSpec.kernelDescHash) ||
                                        Integer.valueOf(0).equals(kernelGroupToMaxKernelCount.get(request.kernelSpec.kernelGroup, request.kernelSpec.kernelGroupHash))) &&
                                streamLive(kernels.get(request.kernelSpec.kernelDescHash)).findAny().isEmpty())
                        .toList();
        // These requests become COMPLETED with an error and are removed from the request map on
        // the next state update.
        queuedRequestsWithoutLiveKernelTargetingExtinct.forEach(request ->
                handleResponse(request, null, new RuntimeException("Can't start a new kernel for this request because" +
                                                                           " the kernel settings are outdated or explicitly set max kernel limit to 0")));

        // Entered only when live kernels fill or exceed the global maximum.
        if (streamLive(kernels.values()).count() >= maxKernelCount) {
            // If none of the requests can grab a kernel, it means that the instance is full of inactive kernels that can be killed
            List<Request<?>> queuedRequestsWithoutLiveKernel = requests.values().stream()
                    .filter(request -> request.state == QUEUED &&
                            streamLive(kernels.get(request.kernelSpec.kernelDescHash)).findAny().isEmpty())
                    .toList();
            if (!queuedRequestsWithoutLiveKernel.isEmpty()) {
                // Only free space by stopping a kernel that is above its reserved capacity
                Set<String> aboveReservedCapacityKernelHashes = kernels.keySet().stream()
                                                                        .filter(kernelDescHash ->
                                                                                kernelsWithMinCount.get(kernelDescHash) == null ||
                                                                                        streamLive(kernels.get(kernelDescHash)).count() > kernelsWithMinCount.get(kernelDescHash).minKernelCount)
                                                                        .collect(Collectors.toSet());
                // A live outdated kernel under a reservation will be stopped once its queue
                // drains, so queued requests are not failed while one exists.
                boolean noLiveOutdated = kernelsWithMinCount.values().stream().noneMatch(rcRequest -> {
                    String kernelDescHash = rcRequest.kernelDescHash;
                    KernelDescType desc = rcRequest.kernelDesc;
                    return streamLive(kernels.get(kernelDescHash)).findAny().isPresent() &&
                                   kernelDescIsOutdated.get(desc, kernelDescHash);
                });
                // Fails the waiting requests only if nothing can be reclaimed. Otherwise it
                // sentences at most one idle READY kernel per pass, from a hash above its
                // reservation, to free a slot.
                if (aboveReservedCapacityKernelHashes.isEmpty() && noLiveOutdated) {
                    queuedRequestsWithoutLiveKernel.forEach(request -> handleResponse(request, null, new RuntimeException("Can't find space to start a new kernel for this request")));
                } else {
                    kernels.values().stream()
                            .filter(k -> k.state == READY)
                            .filter(k -> k.requests.isEmpty())
                            .filter(k -> aboveReservedCapacityKernelHashes.contains(k.kernelSpec.kernelDescHash))
                            .findFirst()
                            .ifPresent(kernel -> {
                                logger.infoV("[%s] Scaling down kernel to free space for other required kernels", kernel.kernelSpec.kernelDescHash);
                                scaleDown(kernel, ROOM_FOR_REQUEST);
                            });
                }
            }
        }

        if (reservedCapacityRequested >= maxKernelCount) {
            // Reserved Capacity is filling all the room, handle non-RC queued requests.
            List<Request<?>> queuedRequestsWithoutLiveKernelNonRC = requests.values().stream()
                    .filter(request -> request.state == QUEUED &&
                            streamLive(kernels.get(request.kernelSpec.kernelDescHash)).findAny().isEmpty())
                    .filter(request -> !kernelsWithMinCount.containsKey(request.kernelSpec.kernelDescHash) || kernelsWithMinCount.get(request.kernelSpec.kernelDescHash).minKernelCount == 0)
                    .toList();
            // Requests whose hash holds a positive reservation are left queued, because the
            // reserved-capacity pass starts their kernels.
            queuedRequestsWithoutLiveKernelNonRC.forEach(request -> handleResponse(request, null, new RuntimeException("Can't find space to start a new kernel for this request")));
        }
    }

    /**
     * -1 until the first strategy run, after which it holds the System.nanoTime of the previous
     * run.
     */
    private long recordedLastTick = -1;

    @Nonnull
    private ScalingResult updateAndExecuteAutoscalingStrategies() {
        // On the first run the previous tick is placed one period back. Example: a 1000 ms period
        // gives lastTick = now − 1,000,000,000 ns.
        long lastTick = recordedLastTick == -1? System.nanoTime() - schedulingPeriodInMs * 1_000_000 : recordedLastTick;
        long currentTick = System.nanoTime();
        recordedLastTick = currentTick;

        // will be filled with kernel desc hashes that we want to scale up or down
        Set<String> kernelDescHashesToScaleUp = new HashSet<>();
        Set<String> kernelDescHashesToScaleDown = new HashSet<>();

        // Gathers one spec per hash that has requests or kernels. A kernel's spec replaces a
        // request's spec for the same hash, because the kernel loop runs second.
        Map<String, KernelSpec<KernelGroupType, KernelDescType>> allKernelSpecs = new HashMap<>();
        for (String kernelDescHash : requests.keySet()) {
            for (Request<?> request : requests.get(kernelDescHash)) {
                allKernelSpecs.put(request.kernelSpec.kernelDescHash, request.kernelSpec);
                break;
            }
        }
        for (String kernelDescHash: kernels.keySet()) {
            for (KernelHandle kernelHandle : kernels.get(kernelDescHash)) {
                allKernelSpecs.put(kernelHandle.kernelSpec.kernelDescHash, kernelHandle.kernelSpec);
                break;
            }
        }

        for (KernelSpec<KernelGroupType, KernelDescType> kernelSpec: allKernelSpecs.values()) {
            String kernelDescHash = kernelSpec.kernelDescHash;
            StrategyAndCurrentParams strategyAndCurrentParams = getOrCreateScalingStrategy(kernelSpec);
            KernelScalingStrategy strategy = strategyAndCurrentParams.strategy;
            List<RequestSnapshot> requestSnapshots = requests.get(kernelDescHash).stream()
                    .map(r -> new RequestSnapshot(r.state, r.arrivedAtTime, r.completedAtTime))
                    .toList();
            // The soft maximum is used as the per-kernel capacity in the snapshots and is reported
            // as the target. The hard maximum only caps dispatch.
            int softMaxParallelRequests = controller.getSoftMaxParallelRequests(kernelSpec.kernelDesc);

            strategyAndCurrentParams.autoscalingTargetRequestsPerKernel = softMaxParallelRequests;

            List<KernelSnapshot> kernelSnapshots = kernels.get(kernelDescHash).stream()
                    .map(k -> new KernelSnapshot(k.state, softMaxParallelRequests, k.requests.size()))
                    .toList();
            int requestedWindowSize = controller.getAutoscaleTimeWindowSeconds(kernelSpec.kernelDesc);
            strategyAndCurrentParams.autoscalingTimeWindowSeconds = requestedWindowSize;
            // Clamps the window to between 1 and 86400 seconds, while the dump still reports the
            // value the controller asked for.
            int usedWindowSize = requestedWindowSize;
            if (usedWindowSize <= 0) {
                usedWindowSize = 1;
                debugDedup("[" + kernelDescHash + "] Autoscale time window is too small (" + requestedWindowSize + "s), falling back to " + usedWindowSize + "s");
            }
            if (usedWindowSize > MAX_AUTOSCALE_TIME_WINDOW) {
                usedWindowSize = MAX_AUTOSCALE_TIME_WINDOW;
                debugDedup("[" + kernelDescHash + "] Autoscale time window is too large (" + requestedWindowSize + "s), falling back to " + usedWindowSize + "s");
            }

            int minimumRetentionTime = 0;
            try {
                // Min kernel retention time has to be greater or equal to zero, otherwise it has no sense
                // (can't keep something for an "amount of time in the past").
                minimumRetentionTime = Math.max(0, controller.getMinimumRetentionTimeSeconds(kernelSpec.kernelDesc));
            } catch (Throwable e) {
                // Negative values from the controller are already raised to 0 by Math.max above,
                // and a failing call falls back to 0 as well.
                errorDedup("[" + kernelDescHash + "] Failed to retrieve minimum retention time, falling back to " + 0 + "s", e);
            }
            strategyAndCurrentParams.minimumRetentionTime = minimumRetentionTime;
            MovingAverageCapacityStrategy.ScalingReport ret = strategy.execute(requestSnapshots, kernelSnapshots, usedWindowSize, lastTick, currentTick, minimumRetentionTime);
            strategyAndCurrentParams.scalingReport = ret;
            // A positive decision votes to add a kernel, a negative one to remove a kernel, and 0
            // votes for no change.
            if (ret.decision() > 0) {
                kernelDescHashesToScaleUp.add(kernelDescHash);
            } else if (ret.decision() < 0) {
                kernelDescHashesToScaleDown.add(kernelDescHash);
            }
        }

        // Clean up old scaling strategies
        scalingStrategies.keySet().removeIf(kernelDescHash -> {
            // The strategy is dropped when its hash has neither requests nor kernels, and a new
            // one is built if the hash shows up again.
            if (!allKernelSpecs.containsKey(kernelDescHash)) {
                logger.infoV("[%s] Clearing scaling strategy", kernelDescHash);
                return true;
            }
            return false;
        });

        return new ScalingResult(kernelDescHashesToScaleUp, kernelDescHashesToScaleDown);
    }

    /**
     * Caches values by the string hash, not by key equality, and keeps null results too, because
     * it tests with containsKey. Each hash is produced at most once per cache instance.
     */
    static class KernelPoolCache<K, V> {
        private final Map<String, V> hashToValue = new HashMap<>();
        BiFunction<K, String, V> producer;

        KernelPoolCache(BiFunction<K, String, V> producer) {
            this.producer = producer;
        }

        public V get(K key, String keyHash) {
            if (!hashToValue.containsKey(keyHash)) {
                hashToValue.put(keyHash, producer.apply(key, keyHash));
            }
            return hashToValue.get(keyHash);
        }
    }

    /**
     * Counts kernels in every state. Example: hash A with 1 kernel and 5 pending, hash B with 0
     * kernels and 1 pending: B comes first.
     */
    private Comparator<String> scalingUpComparator() {
        // sort by least kernels, then by most pending requests
        return Comparator.<String, Integer>comparing(this::getNbKernels)
                     .thenComparing(this::getNbPendingRequests, Comparator.reverseOrder());
    }

    private Comparator<KernelHandle> scalingDownComparator(Map<String, ReservedCapacityRequest<KernelGroupType, KernelDescType>> kernelsWithMinCount) {
        // min picks the first kernel in this order: kernels of hashes above their reservation
        // before those at or below it, STARTING before others, then the lowest load. Example: two
        // READY kernels at 1/4 and 0/4 give 0.25 and 0, so the idle one is picked.
        return Comparator.<KernelHandle, Integer>comparing(k -> kernelsWithMinCount.get(k.kernelSpec.kernelDescHash) != null && streamLive(kernels.get(k.kernelSpec.kernelDescHash)).count() <= kernelsWithMinCount.get(k.kernelSpec.kernelDescHash).minKernelCount ? 1 : 0)
                .thenComparing(k -> k.state == STARTING ? 0 : 1)
                .thenComparing(k -> ((double) k.requests.size())/ k.maxRequests);
    }

    /**
     * Runs its steps in order: prune the graveyard, drop completed requests, check liveness,
     * promote finished starts, kill idle sentenced kernels, then time out queued requests.
     * Sentencing happens before the kill step, so a kernel found dead is killed in the same pass.
     */
    private void updateKernelAndRequestStates() {
        int graveyardTimeout = getGraveyardTimeout();
        int graveyardSizeLimit = getGraveyardMaxSize();
        // The graveyard is ordered by death time, so stopping at the first entry that is still
        // young leaves only younger entries behind it.
        while (!graveyard.isEmpty()
                && graveyard.get(0).diedAtTime.plus(graveyardTimeout, ChronoUnit.SECONDS).isBefore(Instant.now())) {
            graveyard.removeFirst();
        }
        while (graveyard.size() > graveyardSizeLimit) {
            graveyard.removeFirst();
        }

        // clean completed requests
        requests.values().removeIf(request -> request.state == COMPLETED);

        // check if ready and sentenced kernels are still alive
        for (KernelHandle kernelHandle : kernels.values()) {
            // Only READY and SENTENCED kernels are probed, and a probe that throws counts as a
            // death. An existing deathReason, such as STRATEGY, is kept. The kernel's in-flight
            // requests are failed, which empties it so the kill step below can act on it.
            if (kernelHandle.state != READY && kernelHandle.state != SENTENCED) {
                continue;
            }


            boolean isAlive;
            try {
                isAlive = controller.isAlive(kernelHandle.kernel);
            } catch (Throwable e) {
                logger.error("[" + kernelHandle.kernelSpec.kernelDescHash + "] Failed to assess if kernel "
                        + controller.getKernelId(kernelHandle.kernel) + " is alive: kernel will be considered dead", e);
                isAlive = false;
            }
            if (!isAlive) {
                if (kernelHandle.deathReason == null) {
                    logger.error("[" + kernelHandle.kernelSpec.kernelDescHash + "] Kernel " + controller.getKernelId(kernelHandle.kernel) + " seems to have died");
                    kernelHandle.deathReason = FAIL_RUNNING;
                }
                kernelHandle.sentence();

                // we'll just kill all pending requests
                new ArrayList<>(kernelHandle.requests).forEach(r -> handleResponse(r, null, new RuntimeException("Kernel died")));
            }
        }

        // check if starting kernels are now ready
        for (KernelHandle kernelHandle : kernels.values()) {
            // Success clears the start-failure record, marks the kernel READY and wakes the
            // dispatcher. Any throw instead sentences the kernel with FAIL_START unless a reason
            // was already set, and starts the retry delay for the hash.
            if (kernelHandle.state == STARTING && kernelHandle.startingFuture.isDone()) {
                try {
                    DKUCompletableFuture.collectResponse(kernelHandle.startingFuture);
                    lastStartupFailure.remove(kernelHandle.kernelSpec.kernelDescHash);
                    kernelHandle.readyAtTime = Instant.now();
                    kernelHandle.state = READY;
                    logger.info("[" + kernelHandle.kernelSpec.kernelDescHash + "] Kernel started with id: " + controller.getKernelId(kernelHandle.kernel));
                    notifyAll();
                } catch (Throwable e) {
                    if (kernelHandle.deathReason == null) {
                        kernelHandle.deathReason = FAIL_START;
                    }
                    logger.error("[" + kernelHandle.kernelSpec.kernelDescHash + "] Failed to start kernel "
                            + controller.getKernelId(kernelHandle.kernel) + ", aborting queued request(s)", e);
                    kernelHandle.sentence();
                    lastStartupFailure.put(kernelHandle.kernelSpec.kernelDescHash, Instant.now());

                    // Queued requests are failed with the start error only when no READY kernel of
                    // the hash exists to serve them.
                    abortQueuedRequestsIfNeeded(kernelHandle.kernelSpec.kernelDescHash, e);
                }
            }
        }
        // kill strategy or user requested kernels
        // any "sentenced" kernel can be killed only once all in-flight requests have been processed
        for (KernelHandle kernelHandle : kernels.values()) {
            // A kernel is killed only once its in-flight set is empty, so a SENTENCED kernel still
            // serving requests waits for a later pass.
            if (kernelHandle.state == SENTENCED && kernelHandle.requests.isEmpty()) {
                logger.info("[" + kernelHandle.kernelSpec.kernelDescHash + "] Killing kernel " + controller.getKernelId(kernelHandle.kernel));
                initiateKillKernel(kernelHandle);
            }
        }

        // Cancel timed out requests
        Long queuedTimeout = controller.getQueuedRequestTimeoutInNs();
        // A null timeout disables this check. Otherwise it compares the time since arrival with
        // the timeout; a request equal to the timeout also times out.
        if(queuedTimeout != null ){
            for (Request<?> request : requests.values()) {
                if (request.state != QUEUED) {
                    continue;
                }
                if (System.nanoTime() - request.arrivedAtTime >= queuedTimeout) {
                    logger.warn("[" + request.kernelSpec.kernelDescHash + "] Request " + request.id + " timed out, cancelling");
                    handleResponse(request, null, new TimeoutException("Request timed out in queue"));
                } else {
                    // Requests are processed in order, no need to check again for further requests
                    break;
                }
            }
        }
    }

    private void abortQueuedRequestsIfNeeded(String hash, Throwable e) {
        // Only kill requests if no kernel is available for processing them
        if (kernels.get(hash).stream().filter(k -> k.state == READY).findFirst().isEmpty()) {
            // Collected into a list first and then completed one by one. Each completed request
            // stays in the map until the next cleanup.
            List<Request<?>> queuedRequestsForHash = requests.get(hash).stream()
                    .filter(r -> r.state == QUEUED)
                    .toList();
            queuedRequestsForHash.forEach(r -> handleResponse(r, null, e));
        }
    }

    /**
     * Sets DYING before issuing the kill, so the start callback in tryScaleUp sees DYING and
     * issues the kill again once the start finishes.
     */
    private synchronized void initiateKillKernel(KernelHandle kernelHandle) {
        kernelHandle.state = DYING;
        if (!kernelHandle.startingFuture.isDone()) {
            logger.warn("[" + kernelHandle.kernelSpec.kernelDescHash + "] Kernel "
                                + controller.getKernelId(kernelHandle.kernel) + " is being killed before it started");
        }
        killKernelSafely(kernelHandle);
    }

    // All errors are wrapped in a CompletableFuture
    private synchronized void killKernelSafely(KernelHandle kernelHandle) {
        // Completion, whether success or failure, is handled by handleKilledKernel on the
        // maintenance pool, which takes the monitor there.
        CompletableFuture<Void> killFuture;
        try {
            killFuture = controller.killKernel(kernelHandle.kernel);
            if (killFuture == null) {
                throw new NullPointerException("Expected killKernel() to return a CompletableFuture but got null");
            }
        } catch (Throwable e) {
            killFuture = CompletableFuture.failedFuture(e);
        }
        killFuture.whenCompleteAsync((r, ex) -> handleKilledKernel(kernelHandle, ex), maintenanceThreadPool);
    }

    private synchronized StrategyAndCurrentParams getOrCreateScalingStrategy(KernelSpec<KernelGroupType, KernelDescType> kernelSpec) {
        // Builds the strategy only for a hash that has no entry yet, so an existing strategy keeps
        // its instance across passes.
        return scalingStrategies.computeIfAbsent(kernelSpec.kernelDescHash, h -> {
            KernelScalingStrategy newStrategy = scalingStrategyBuilder.buildKernelStrategy(kernelSpec, logger);
            StrategyAndCurrentParams strategyAndCurrentParams = new StrategyAndCurrentParams();
            strategyAndCurrentParams.strategy = newStrategy;
            logger.infoV("[%s] Creating a new scaling strategy", kernelSpec.kernelDescHash);
            return strategyAndCurrentParams;
        });
    }

    private synchronized void handleKilledKernel(KernelHandle kernelHandle, Throwable ex) {
        // Returns early if the handle is no longer registered, for example after shutdown cleared
        // the map or on the second completion of a repeated kill. This keeps each handle out of
        // the graveyard more than once.
        if (!kernels.remove(kernelHandle.kernelSpec.kernelDescHash, kernelHandle)) {
            return;
        }
        // No kernel left for this desc hash, remove it from its group
        if (kernels.get(kernelHandle.kernelSpec.kernelDescHash).isEmpty()) {
            groupHashToDescHash.remove(kernelHandle.kernelSpec.kernelGroupHash, kernelHandle.kernelSpec.kernelDescHash);
        }
        if (ex != null) {
            logger.error("[" + kernelHandle.kernelSpec.kernelDescHash + "] Error while killing kernel "
                                 + controller.getKernelId(kernelHandle.kernel) + ". Resources may leak as a result.", ex);
            kernelHandle.deathError = ExceptionUtils.formatMessage(ex);
        }
        kernelHandle.state = DEAD;
        kernelHandle.diedAtTime = Instant.now();

        int graveyardSizeLimit = getGraveyardMaxSize();
        // Makes room before adding, so the graveyard stays at or below the limit after the add.
        while(graveyard.size() >= graveyardSizeLimit){
            graveyard.removeFirst();
        }
        graveyard.add(kernelHandle);
        notifyAll();
    }

    /**
     * Moves the request to DISPATCHED before calling execute, so the kernel's load already
     * includes it. The later completion of the execution future goes through handleResponse on the
     * completion pool.
     */
    private <ResponseType> void dispatchRequest(KernelHandle kernelHandle, Request<ResponseType> req) {
        logger.debug("[" + kernelHandle.kernelSpec.kernelDescHash + "] Dispatching request " + req.id + " to kernel "
                             + controller.getKernelId(kernelHandle.kernel));
        req.kernelHandle = kernelHandle;
        kernelHandle.requests.add(req);
        req.state = DISPATCHED;
        req.dispatchedAtTime = System.nanoTime();

        CompletableFuture<ResponseType> execFuture;
        try {
            execFuture = req.run.execute(kernelHandle.kernel);
            if (execFuture == null) {
                throw new NullPointerException("Expected execute() to return a CompletableFuture but got null");
            }
        } catch (Throwable e) {
            execFuture = CompletableFuture.failedFuture(e);
        }

        // If the resultFuture gets cancelled, we cancel the full processing
        final CompletableFuture<ResponseType> finalExecFuture = execFuture;
        // Runs on any completion of the caller's future. It cancels the execution only if that is
        // still running, so a normal completion after the execution finished does nothing.
        req.resultFuture.whenCompleteAsync((responseType, throwable) -> {
            if(!finalExecFuture.isDone()){
                // interrupt processing as it will never be used
                finalExecFuture.cancel(true);
            }
        }, requestCompletionHandlerThreadPool);

        execFuture.whenCompleteAsync((responseType, throwable) -> handleResponse(req, responseType, throwable), requestCompletionHandlerThreadPool);
    }

    /**
     * Holds the monitor except inside wait(1000), which releases it. Each loop dispatches once and
     * then sleeps until notifyAll or one second passes. An interrupt, such as from shutdownNow,
     * ends the loop.
     */
    private synchronized void dispatchForever() {
        while(true) {
            try{
                dispatch();
            } catch (Throwable e) {
                logger.error("KernelPool dispatcher loop failed", e);
            }
            try {
                this.wait(1000);
            } catch (InterruptedException e) {
                logger.error("KernelPool dispatcher thread interrupted", e);
                return;
            }
        }
    }

    /**
     * Serves each hash's QUEUED requests in arrival order. Example: READY kernels at 2/4 and 1/4
     * give the request to the second. When no kernel has a free slot, the remaining requests of
     * that hash are left for a later round.
     */
    @VisibleForTesting
    synchronized void dispatch() {
        for (String hash : requests.keySet()) {
            List<KernelHandle> availableKernels = kernels.get(hash).stream()
                                                          .filter(k -> k.state == READY)
                                                          .toList();
            for (Request<?> request : requests.get(hash)) {
                if (request.state != QUEUED) {
                    continue;
                }
                KernelHandle leastBusyKernel = availableKernels.stream()
                        .filter(k -> k.requests.size() < k.maxRequests && controller.isAlive(k.kernel))
                        .min(Comparator.comparingInt(k -> k.requests.size()))
                        .orElse(null);
                if (leastBusyKernel != null) {
                    dispatchRequest(leastBusyKernel, request);
                } else {
                    break;
                }
            }
        }
    }

    /**
     * Completes in-flight futures with an error, issues a kill for every registered kernel and
     * clears the maps. The thread pools are shut down first, so no new dispatch or maintenance
     * pass starts.
     */
    public synchronized void shutdown() {
        logger.info("Shutting down kernel pool");
        if (closed) {
            logger.info("KernelPool is already closed");
            return;
        }
        closed = true;
        maintenanceThreadPool.shutdownNow();
        dispatcherThreadPool.shutdownNow();
        requestCompletionHandlerThreadPool.shutdownNow();
        for (KernelHandle kernelHandle : kernels.values()) {
            for (Request<?> req : kernelHandle.requests) {
                req.resultFuture.completeExceptionally(new RuntimeException("Kernel pool shutdown"));
            }
            kernelHandle.requests.clear();
            logger.info("[" + kernelHandle.kernelSpec.kernelDescHash + "] Killing kernel " + controller.getKernelId(kernelHandle.kernel));
            kernelHandle.state = DYING;
            killKernelSafely(kernelHandle);
        }
        requests.clear();
        kernels.clear();
        groupHashToDescHash.clear();
        logger.info("Shutdown completed");
    }

    /**
     * Counts kernels of the hash in every state, including SENTENCED and DYING.
     */
    private Integer getNbKernels(String hash) {
        return kernels.get(hash).size();
    }

    /**
     * Live means STARTING or READY here, because DEAD handles are no longer in the kernel map.
     */
    private Stream<KernelHandle> streamLive(Collection<KernelHandle> kernels) {
        return kernels.stream()
                .filter(k -> k.state != DYING && k.state != SENTENCED);
    }

    private Long getNbPendingRequests(String hash) {
        return requests.get(hash).stream()
                .filter(r -> r.state == QUEUED)
                .count();
    }

    /**
     * Uses the non-forced path, so matching kernels are sentenced and finish their in-flight
     * requests before being killed.
     */
    public synchronized void clearKernels(Predicate<KernelDescType> kernelDescPredicate, DeathReason reason) {
        this.clearKernels(kernelDescPredicate, reason, false);
    }

    public synchronized void clearKernels(Predicate<KernelDescType> kernelDescPredicate, DeathReason reason, boolean force) {
        if (force) {
            // Force stops fail in-flight requests and issue the kill at once. The other branch
            // only sentences the kernels. Both act on every matching kernel, whatever its state.
            kernels.values().stream()
                    .filter(kernelHandle -> kernelDescPredicate.test(kernelHandle.kernelSpec.kernelDesc))
                    .forEach(k -> forceStopKernel(k, reason));
        } else {
            kernels.values().stream()
                    .filter(kernelHandle -> kernelDescPredicate.test(kernelHandle.kernelSpec.kernelDesc))
                    .forEach(k -> scaleDown(k, reason));
        }
    }

    public synchronized void killAllKernels(DeathReason reason){
        clearKernels(kernelDesc -> true, reason);
    }

    /**
     * Copies the values first. handleResponse ignores requests that are already COMPLETED and
     * detaches dispatched ones from their kernels.
     */
    public synchronized void killAllRequests(){
        for( Request<?> req: new ArrayList<>(requests.values())){
            handleResponse(req, null, new CancellationException("Cancelled"));
        }
    }

    public synchronized void killKernel(String kernelId, DeathReason reason) {
        // Acts on the first STARTING or READY kernel with that id and does nothing if there is
        // none. The kernel is sentenced, not killed immediately.
        kernels.values().stream()
                .filter(kernelHandle -> controller.getKernelId(kernelHandle.kernel).equals(kernelId))
                .filter(k -> k.state == STARTING || k.state == READY)
                .findAny()
                .ifPresent(k -> scaleDown(k, reason));
    }

    public synchronized boolean forceStopKernel(String kernelId, DeathReason reason) {
        // Also accepts SENTENCED kernels, unlike killKernel. Returns false when no such kernel
        // matches.
        Optional<KernelHandle> optKernel = kernels.values().stream()
                .filter(kernelHandle -> controller.getKernelId(kernelHandle.kernel).equals(kernelId))
                .filter(k -> k.state == STARTING || k.state == READY || k.state == SENTENCED)
                .findFirst();

        if (optKernel.isEmpty()) {
            return false;
        }

        KernelHandle kernel = optKernel.get();

        forceStopKernel(kernel, reason);
        return true;
    }

    private synchronized void forceStopKernel(KernelHandle kernel, DeathReason reason) {

        // Completes the caller futures directly rather than through handleResponse. Completing
        // each one triggers the cancel hook from dispatchRequest, and the ended execution then
        // runs handleResponse to mark the request COMPLETED.
        for (Request<?> req : kernel.requests) {
            req.resultFuture.completeExceptionally(new InterruptedException("Kernel force stopped"));
        }
        kernel.requests.clear();
        logger.info("[" + kernel.kernelSpec.kernelDescHash + "] Force stopping kernel " + controller.getKernelId(kernel.kernel));
        kernel.state = DYING;
        kernel.deathReason = reason;
        killKernelSafely(kernel);
    }

    public Optional<SmartLogTail> getKernelLogs(String id) {
        List<KernelHandle> allKernels = new ArrayList<>(kernels.values());
        allKernels.addAll(graveyard);
        // Searches live kernels before the graveyard and skips kernels whose controller returns no
        // log.
        return allKernels.stream()
                .filter(kernelHandle -> controller.getKernelId(kernelHandle.kernel).equals(id))
                .map(handle -> controller.getKernelLog(handle.kernel))
                .filter(Objects::nonNull)
                .findFirst();
    }

    public Optional<String> getKernelIdFiltered(Predicate<KernelDescType> kernelDescPredicate) {
        List<KernelHandle> allKernels = new ArrayList<>(kernels.values());
        allKernels.addAll(graveyard);
        // Returns the id of the first kernel whose description matches, with live kernels checked
        // before graveyard ones.
        return allKernels.stream()
                       .filter(kernelHandle -> kernelDescPredicate.test(kernelHandle.kernelSpec.kernelDesc))
                       .map(handle -> controller.getKernelId(handle.kernel))
                       .filter(Objects::nonNull)
                       .findFirst();
    }

    /**
     * Can be called several times for the same request. Every call detaches the request from its
     * kernel, and only the first records completion, updates counters and completes the future.
     */
    private synchronized <ResponseType> void handleResponse(Request<ResponseType> request, ResponseType response, Throwable throwable) {
        if (request.kernelHandle != null) {
            request.kernelHandle.requests.remove(request);
        }
        if (request.state == COMPLETED) {
            return;
        }
        request.state = COMPLETED;
        request.completedAtTime = System.nanoTime();
        // A CancellationException counts as cancelled, any other throwable as failed, and no
        // throwable as successful.
        String status = throwable instanceof CancellationException ? "cancelled" : (throwable == null ? "successful" : "failed");
        if (logger.isDebugEnabled()) {
            logger.debug("[" + request.kernelSpec.kernelDescHash + "] Handling response for request " + request.id + " (" + status + "): " + JSON.sampleJson(response, MAX_JSON_SAMPLE_LOG_LENGTH));
        }

        KernelHandle kernelHandle = request.kernelHandle;
        if (kernelHandle != null) {
            switch (status) {
                case "cancelled" -> kernelHandle.nbCancelledRequests += 1;
                case "failed" -> kernelHandle.nbFailedRequests += 1;
                case "successful" -> kernelHandle.nbSuccessfulRequests += 1;
            }

        }

        // Acts only on a READY kernel, so the recursive calls for its other requests find it
        // SENTENCED and do not sentence it again.
        if (kernelHandle != null && throwable != null && kernelHandle.state == READY && controller.killKernelOnRequestFailure()) {
            logger.info("[" + request.kernelSpec.kernelDescHash + "] Killing kernel " + controller.getKernelId(kernelHandle.kernel) + " as request " + request.id + " is in status " + status);

            kernelHandle.deathReason = FAIL_RUNNING;
            kernelHandle.sentence();

            // we'll just kill all pending requests
            new ArrayList<>(kernelHandle.requests).forEach(r -> handleResponse(r, null, new CancellationException("Kernel is being stopped following another request failure")));
        }
        // A freed slot or a completed request may let the dispatcher make progress, so it is woken
        // here.
        notifyAll();

        CompletableFuture.runAsync(() -> {
            if (throwable == null) {
                request.resultFuture.complete(response);
            } else {
                request.resultFuture.completeExceptionally(throwable);
            }
        }, requestCompletionHandlerThreadPool);
    }

    /**
     * Only marks the kernel. The kill happens in updateKernelAndRequestStates once the kernel has
     * no in-flight requests.
     */
    private synchronized void scaleDown(KernelHandle k, DeathReason reason) {
        logger.info("[" + k.kernelSpec.kernelDescHash + "] Scale down kernel " + controller.getKernelId(k.kernel));
        k.deathReason = reason;
        k.sentence();
    }

    /**
     * Each chosen kernel becomes SENTENCED and so drops out of streamLive for the next iteration.
     * Example: a limit of 3 with 2 live kernels sentences 2, and the third iteration finds none.
     */
    private void scaleDown(String hash, long limit, DeathReason deathReason, Map<String, ReservedCapacityRequest<KernelGroupType, KernelDescType>> kernelsWithMinCount) {
        AtomicBoolean empty = new AtomicBoolean(true);
        for (int i = 0; i < limit; i++) {
            streamLive(kernels.get(hash))
                    .min(scalingDownComparator(kernelsWithMinCount))
                    .ifPresent(k -> {
                        empty.set(false);
                        scaleDown(k, deathReason);
                    });
        }
        if (empty.get()) {
            logger.debugV("[%s] No eligible kernel to scale down", hash);
        }
    }

    /**
     * Same as the per-hash overload but chooses across every hash, so the reservation-aware
     * comparator decides which hash loses kernels.
     */
    private void scaleDown(long limit,
                           DeathReason deathReason,
                           Map<String, ReservedCapacityRequest<KernelGroupType, KernelDescType>> kernelsWithMinCount) {
        AtomicBoolean empty = new AtomicBoolean(true);
        for (int i = 0; i < limit; i++) {
            streamLive(kernels.values())
                    .min(scalingDownComparator(kernelsWithMinCount)).ifPresent(k -> {
                        empty.set(false);
                        scaleDown(k, deathReason);
                    });
        }
        if (empty.get()) {
            logger.debugV("No eligible kernel to scale down");
        }
    }


    /**
     * Runs its checks in order: retry delay, global count, outdatedness, group limit. Then it
     * creates, starts and registers one kernel. The global check counts kernels in every state,
     * including SENTENCED and DYING ones still in the map.
     */
    private void tryScaleUp(KernelSpec<KernelGroupType, KernelDescType> kernelSpec,
                            KernelPoolCache<KernelGroupType, Integer> kernelGroupToMaxKernelCount,
                            int globalMaxKernelCount,
                            KernelPoolCache<KernelDescType, Boolean> kernelDescIsOutdated) {
        int retryDelay = DKUApp.getParams().getIntParam("dku.kernelpool.retryStartSeconds", DEFAULT_RETRY_START_IN_SEC);
        if (lastStartupFailure.containsKey(kernelSpec.kernelDescHash)) {
            Instant lastStartFailInstant = lastStartupFailure.get(kernelSpec.kernelDescHash);
            // Example: with a 30-second delay and a failure at t, any start for that hash is
            // skipped until t+30s.
            if (lastStartFailInstant.plusSeconds(retryDelay).isAfter(Instant.now())) {
                debugDedup("[" + kernelSpec.kernelDescHash + "] Skipping scale up: this kernel has " +
                                   "recently failed to start. We'll retry " + retryDelay + " seconds later.");
                return;
            }
        }
        if (kernels.size() >= globalMaxKernelCount) {
            debugDedup("[" + kernelSpec.kernelDescHash + "] Skipping scale up: global kernel count limit reached.");
            return;
        }
        if (Boolean.TRUE.equals(kernelDescIsOutdated.get(kernelSpec.kernelDesc, kernelSpec.kernelDescHash))) {
            debugDedup("[" + kernelSpec.kernelDescHash + "] Skipping scale up: kernel desc is outdated.");
            return;
        }
        Integer maxKernelsForHash = kernelGroupToMaxKernelCount.get(kernelSpec.kernelGroup, kernelSpec.kernelGroupHash);

            // Sums kernels of every description registered under the group, in any state.
            // Descriptions with no kernels are absent from the group map and add nothing.
            int totalGroupSize = groupHashToDescHash.get(kernelSpec.kernelGroupHash).stream()
                    .mapToInt(descHash -> kernels.get(descHash).size())
                    .sum();

        if (maxKernelsForHash != null && totalGroupSize >= maxKernelsForHash) {
            debugDedup("[" + kernelSpec.kernelDescHash + "] Skipping scale up: max number of kernels reached for this group.");
            return;
        }

        logger.debug("[" + kernelSpec.kernelDescHash + "] Kernel candidate able to scale up");
        KernelHandle kernelHandle = new KernelHandle();
        // If creation fails, the handle is never registered, so nothing needs cleaning up beyond
        // aborting the queued requests.
        try {
            kernelHandle.kernel = controller.createKernel(kernelSpec.kernelDesc);
            if (kernelHandle.kernel == null) {
                throw new NullPointerException("Expected createKernel() to return a CompletableFuture but got null");
            }
        } catch (Throwable e) {
            logger.error("[" + kernelSpec.kernelDescHash + "] Failed to create kernel, aborting queued request(s)", e);
            abortQueuedRequestsIfNeeded(kernelSpec.kernelDescHash, e);
            return;
        }
        kernelHandle.kernelSpec = kernelSpec;
        kernelHandle.state = STARTING;
        kernelHandle.maxRequests = controller.getHardMaxParallelRequests(kernelSpec.kernelDesc);
        logger.info("[" + kernelSpec.kernelDescHash + "] Start new kernel " + controller.getKernelId(kernelHandle.kernel));
        CompletableFuture<Void> kernelStartingFuture;
        // A start failure becomes a failed future, so the handle is still registered STARTING and
        // the next state update sentences it with FAIL_START and starts the retry delay.
        try {
            kernelStartingFuture = controller.startKernel(kernelHandle.kernel, kernelSpec.kernelDesc);
            if (kernelStartingFuture == null) {
                throw new NullPointerException("Expected startKernel() to return a CompletableFuture but got null");
            }
        } catch (Throwable e) {
            kernelStartingFuture = CompletableFuture.failedFuture(e);
        }

        kernelHandle.startingFuture = kernelStartingFuture;
        // If the kernel was killed while starting, the kill is issued again once the start ends.
        // handleKilledKernel ignores the second completion because the handle is already removed.
        kernelHandle.startingFuture.whenCompleteAsync((r, ex) -> {
            if (kernelHandle.state == DYING) {
                logger.info("[" + kernelSpec.kernelDescHash + "] Kernel was possibly killed while starting, re-killing it just in case");
                killKernelSafely(kernelHandle);
            }
        }, maintenanceThreadPool);
        kernelHandle.startingAtTime = Instant.now();
        // Registered only after startingFuture is set, so code that finds a STARTING handle in the
        // map can rely on that future existing.
        kernels.put(kernelSpec.kernelDescHash, kernelHandle);
        groupHashToDescHash.put(kernelSpec.kernelGroupHash, kernelSpec.kernelDescHash);
    }

    private void debugDedup(String message) {
        try {
            // The loader, and so the log call, runs only when the message is not cached.
            // ExecutionException wraps a failure thrown by that loader.
            logCache.get(message, () -> {
                logger.debug(message);
                return true;
            });
        } catch (ExecutionException e) {
            throw new RuntimeException(e);
        }
    }

    private void errorDedup(String message, Throwable e) {
        try {
            // The key adds the exception's message and class, so different errors behind the same
            // text are each logged once per expiry period.
            logCache.get(message + e.getMessage() + e.getClass().getName(), () -> {
                logger.error(message, e);
                return true;
            });
        } catch (ExecutionException x) {
            throw new RuntimeException(x);
        }
    }

    /**
     * Checks that invariants are satisfied.
     */
    public synchronized void checkInvariants() {
        // The Java assert statements here check nothing unless assertions are enabled at run time.
        for (Map.Entry<String, String> entry : groupHashToDescHash.entries()) {
            String kernelDescHash = entry.getValue();
            assert !kernels.get(kernelDescHash).isEmpty();
        }

        // For each requests that has been received by the pool
        for (Request<?> request : requests.values()) {
            // Requires exactly one of the three request shapes. A DISPATCHED request must belong
            // to a registered kernel that lists it, and a COMPLETED request must no longer be
            // listed by its kernel.
            assert (request.state == QUEUED && request.kernelHandle == null)
                           ^ (request.state == DISPATCHED && request.kernelHandle != null && kernels.values().contains(request.kernelHandle) && request.kernelHandle.requests.contains(request))
                           ^ (request.state == COMPLETED && (request.kernelHandle == null || !request.kernelHandle.requests.contains(request)));
            assert request.kernelSpec != null;
            assert request.id != null;
            assert request.state != null;
            assert request.resultFuture != null;
            assert request.run != null;
        }

        List<KernelHandle> allKernels = new ArrayList<>();
        allKernels.addAll(kernels.values());
        allKernels.addAll(graveyard);

        // For each kernel, alive or in the graveyard
        for (KernelHandle kernelHandle : allKernels) {
            assert kernelHandle.state != null;
            assert kernelHandle.startingAtTime != null;
            assert kernelHandle.kernelSpec != null;
            assert kernelHandle.kernelSpec.kernelDescHash != null;
            assert kernelHandle.kernelSpec.kernelDesc != null;
            assert kernelHandle.kernelSpec.kernelGroup != null;
            assert kernelHandle.kernel != null;
            assert kernelHandle.startingFuture != null;

            assert (kernelHandle.state != DYING && kernelHandle.state != STARTING) || kernelHandle.requests.isEmpty();
            // A death reason is set exactly when the kernel is SENTENCED, DYING or DEAD, and a
            // death time exactly when it is DEAD.
            assert (kernelHandle.deathReason != null) ^ (kernelHandle.state == READY || kernelHandle.state == STARTING);
            assert (kernelHandle.state != DEAD) ^ (kernelHandle.diedAtTime != null);

            assert kernelHandle.state == DEAD || groupHashToDescHash.containsKey(kernelHandle.kernelSpec.kernelGroupHash);
            assert kernelHandle.state != READY || kernelHandle.readyAtTime != null;
            assert kernelHandle.state != SENTENCED || kernelHandle.sentencedAtTime != null;

            // For each request that runs on this kernel
            for (Request<?> req : kernelHandle.requests) {
                assert requests.values().contains(req);
                assert req.kernelHandle == kernelHandle;
                assert req.state == DISPATCHED;
            }
        }
    }

    /**
     * Ordered list of per-description states. get returns an empty new state rather than null when
     * the hash is absent.
     */
    public static class PoolDump extends ArrayList<DescStateDump> {
        public PoolDump(Collection<DescStateDump> descStates) {
            this.addAll(descStates);
        }

        public DescStateDump get(String descHash) {
            return stream().filter(dsd -> dsd.kernelDescHash.equals(descHash)).findFirst().orElse(new DescStateDump(descHash));
        }

        public Stream<KernelDump> streamKernels() {
            return stream().flatMap(dsd -> dsd.kernels.stream());
        }

        public Stream<RequestDump> streamRequests() {
            return stream().flatMap(dsd -> dsd.requests.stream());
        }

        public static class KernelDump {
            public String id;
            public String podName;
            public String modelId;
            public String kernelDescHash;
            public KernelState state;
            public Long startupTimeMs;
            public Long runningTimeMs;
            public Long sentencedTimeMs;
            public Long deadSinceTimeMs;
            /**
             * These Instants are transient, so serializers that honour the keyword skip them,
             * while the string forms of the same times stay in the dump.
             */
            public transient Instant startInstant;
            public transient Instant readyInstant;
            public String startingAtTime;
            public String readyAtTime;
            public String sentencedAtTime;
            public String diedAtTime;
            public DeathReason deathReason;
            public  Object kernelDesc;
            public  long nbActiveRequests;
            public  int nbCancelledRequests;
            public  int nbFailedRequests;
            public  int nbSuccessfulRequests;
            public String deathError;
        }

        public static class RequestDump {
            public String id;
            public RequestState state;
            public long pendingTimeMs;
            public Long processingTimeMs;
            public Long completedSinceTimeMs;
            public long totalTimeMs;
            public String kernelDescHash;
            public String kernelId;
            public Object requestKernelDesc;
            public Object requestPayload;
        }
    }

    /**
     * Copy of a request's timing and state handed to the strategy, so the strategy never touches
     * live requests.
     */
    public static class RequestSnapshot {
        RequestState state;
        long arrivedAtTime;
        long completedAtTime;

        public RequestSnapshot(RequestState state, long arrivedAtTime, long completedAtTime) {
            this.state = state;
            this.arrivedAtTime = arrivedAtTime;
            this.completedAtTime = completedAtTime;
        }
    }

    /**
     * maxRequests here carries the soft parallel maximum, not the hard one stored on the kernel
     * handle.
     */
    public static class KernelSnapshot {
        KernelState state;
        int maxRequests;
        int nbProcessingRequests;

        public KernelSnapshot(KernelState state, int maxRequests, int nbProcessingRequests) {
            this.state = state;
            this.maxRequests = maxRequests;
            this.nbProcessingRequests = nbProcessingRequests;
        }
    }

    /**
     * One per description hash in a dump. The strategy fields stay at their defaults when the hash
     * has no strategy report yet.
     */
    public static class DescStateDump {
        public String kernelDescHash;
        public long nbActiveRequests;
        public long nbPendingRequests;
        public long nbActiveKernels;
        public long nbStartingKernels;
        @Nullable public Integer autoscalingTimeWindowSeconds;
        @Nullable public Integer autoscalingTargetRequestsPerKernel;
        public double currentLoad;
        public double currentCapacity;
        public long idleTimeSeconds;
        public Integer minimumRetentionTimeSeconds;
        public List<PoolDump.KernelDump> kernels = new ArrayList<>();
        public List<PoolDump.RequestDump> requests = new ArrayList<>();

        public DescStateDump(String kernelDescHash) {
            this.kernelDescHash = kernelDescHash;
        }
    }

    /**
     * Everything the pool needs from the platform it runs kernels on. Calls that throw or return
     * null are mostly turned into fallbacks or failures by the pool, and the default methods give
     * no limits, no reservations, no timeout and no kill on request failure.
     */
    public interface KernelController<KernelType, KernelGroupType, KernelDescType extends KernelGroupType> {
        @Nonnull KernelType createKernel(KernelDescType kernelDesc);
        @Nonnull CompletableFuture<Void> startKernel(KernelType kernel, KernelDescType kernelDesc);
        int getGlobalMaxKernelCount();
        int getAutoscaleTimeWindowSeconds(KernelDescType kernelDesc);
        default int getMinimumRetentionTimeSeconds(KernelDescType kernelDesc) {
            return 0; // by default, no retention time
        }
        int getHardMaxParallelRequests(KernelDescType kernelDesc);
        int getSoftMaxParallelRequests(KernelDescType kernelDesc);
        @Nonnull CompletableFuture<Void> killKernel(KernelType kernel);
        boolean isAlive(KernelType kernel);
        String getKernelId(KernelType kernel);
        @Nullable
        default Long getQueuedRequestTimeoutInNs(){
            return null;
        }

        @Nonnull
        default Collection<ReservedCapacityRequest<KernelGroupType, KernelDescType>> getKernelsWithMinCount(){
            return Collections.emptyList();
        }
        @Nullable
        default Integer getMaxKernelCount(KernelGroupType kernelGroup){
            return null;
        }
        default boolean isOutdated(KernelDescType kernelDesc) {
            return false;
        }
        @Nullable
        default Object dumpKernelDescForDebug(KernelDescType kernelDesc) {
            return kernelDesc;
        }
        /**
         * When true, a failed, cancelled or timed-out request sentences the READY kernel it ran on
         * and cancels that kernel's other in-flight requests.
         */
        default boolean killKernelOnRequestFailure() {
            return false;
        }
        @Nullable
        default SmartLogTail getKernelLog(KernelType kernel) {
            return null;
        }
        @Nullable
        default String getPodName(KernelType kernel) {
            return null;
        }
        @Nullable
        default String getModelId(KernelType kernel) {
            return null;
        }
    }
}
