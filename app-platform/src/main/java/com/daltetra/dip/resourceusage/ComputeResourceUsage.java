/*
 * Describes one use of compute resources and reports its lifecycle to
 * ComputeResourceUsageReportingService, which is fetched from the Spring context. The resource can
 * be a local process, a Kubernetes job, a Spark job on Kubernetes, an SQL connection or query, or
 * LLM calls. A caller creates an instance, which captures the current usage context. It then calls
 * a setup method that sets type and fills the matching data block, then reportStartNoFail, then
 * any throttled updates, then completion through close or reportCompleteNoFail. Each report step
 * logs failures instead of throwing them. Each step does nothing when the instance was built with
 * doNotReport.
 */
package com.daltetra.dip.resourceusage;

import com.daltetra.common.stereotype.PartOfPublicAPI;
import com.daltetra.common.stereotype.RoutinelyUsedInExtensionCode;
import com.daltetra.dip.resourceusage.k8s.IK8SContainerLimits;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

@PartOfPublicAPI
public class ComputeResourceUsage implements AutoCloseable {

	@PartOfPublicAPI
	public enum ComputeResourceUsageType {
		SINGLE_K8S_JOB,
		SPARK_K8S_JOB,
		LOCAL_PROCESS,
		SQL_CONNECTION,
		SQL_QUERY,
		LLM_USAGE,
	    CONTAINERIZED_PROCESS
	}
	
	/**
	 * Filled only by setupSingleK8SJob. Null requests and limits are stored unchanged.
	 */
	@PartOfPublicAPI
	public static class SingleK8SJobResourceUsageData {
		String k8sClusterId;
		String executionId;
		Double cpuRequest;
		Double cpuLimit;
		Integer memoryRequestMB;
		Integer memoryLimitMB;
		String containerConfigName;
	}

	@PartOfPublicAPI
	public static class SparkK8SJobResourceUsageData {
		String k8sClusterId;
		String executionId;
		String sparkConfigName;
	}

	@PartOfPublicAPI
	public static class LocalProcessResourceUsageData {
		Integer pid;
		String commandName;
		Long cpuUserTimeMS;
		Long cpuSystemTimeMS;
		Long cpuChildrenUserTimeMS;
		Long cpuChildrenSystemTimeMS;
		Long cpuTotalMS;
		double cpuCurrent;
		double cpuAverageOverPast60Seconds;
		Long vmSizeMB;
		Long vmRSSMB;
		Long vmHWMMB;
		Long vmRSSAnonMB;
		Long vmDataMB;
		Long vmSizePeakMB;
		Long vmRSSPeakMB;
		Long vmRSSTotalMBS;
		Long majorFaults;
		Long childrenMajorFaults;
	}
	
	@PartOfPublicAPI
	public static class SQLConnectionUsageData {
		String connection;

		String sparkSQLConnectionUsageId;
	}

	@PartOfPublicAPI
	public static class SQLQueryUsageData {
		String connectionUsageId;
		String connection;
		String query;

		String sparkSQLConnectionUsageId;
		
		/**
		 * fetchedRowCount and statementExecutionTime are public. insertedRowCount is set through
		 * updateInsertedRowCountAndCheck and reportCompleteWithRowCount.
		 */
		public Long fetchedRowCount;
		Long insertedRowCount;

		public Long statementExecutionTime;
	}
	
	@PartOfPublicAPI
	public enum LLMUsageType {
		COMPLETION,
		TEXT_EMBEDDING_EXTRACTION,
		IMAGE_EMBEDDING_EXTRACTION,
		MULTIMODAL_EMBEDDING_EXTRACTION,
		IMAGE_GENERATION,
		RERANKING
	}
	
	/**
	 * The increment methods and getters lock the instance, so several threads can add to the same
	 * totals.
	 */
	@PartOfPublicAPI
	public static class InternalLLMUsageData {
		public long totalPromptTokens;
		public long totalCompletionTokens;
		public long totalComputationTimeMS;
		public double estimatedCostUSD;
		
		/**
		 * Null inputs are ignored, so optional values can be passed straight in. The same holds
		 * for the other increment methods.
		 */
		public synchronized void incrementTotalComputationTimeMS(Long computationTimeMS) {
			if (computationTimeMS != null) {
				this.totalComputationTimeMS += computationTimeMS;				
			}
		}
		public synchronized void incrementTotalPromptTokens(Integer promptTokens) {
			if (promptTokens != null) {
				this.totalPromptTokens += promptTokens;
			}
		}
		public synchronized void incrementTotalCompletionTokens(Integer completionTokens) {
			if (completionTokens != null) {
				this.totalCompletionTokens += completionTokens;				
			}
		}
		public synchronized void incrementEstimatedCostUSD(Double costUSD) {
			if (costUSD != null) {
				this.estimatedCostUSD += costUSD;				
			}
		}
		public synchronized long getTotalPromptTokens() {
			return totalPromptTokens;
		}
		public synchronized long getTotalCompletionTokens() {
			return totalCompletionTokens;
		}
		public synchronized long getTotalComputationTimeMS() {
			return totalComputationTimeMS;
		}
		public synchronized double getEstimatedCostUSD() {
			return estimatedCostUSD;
		}
	}
	
	@RoutinelyUsedInExtensionCode
	@PartOfPublicAPI
	public static class LLMUsageData extends InternalLLMUsageData {
		public String connection;
		public String llmId;
		public String llmType;
		public LLMUsageType usageType;
		public long totalQueries;
		public long cacheHitQueries;
		public long cacheMissQueries;
		
		/**
		 * Overwrites the four totals rather than adding to them. Each total is read through i's
		 * own synchronized getter. The query counters are not touched.
		 */
		public synchronized void setFromInternal(InternalLLMUsageData i) {
			this.totalPromptTokens = i.getTotalPromptTokens();
			this.totalCompletionTokens = i.getTotalCompletionTokens();
			this.totalComputationTimeMS = i.getTotalComputationTimeMS();
			this.estimatedCostUSD = i.getEstimatedCostUSD();
		}
		
		public synchronized void incrementTotalQueries() {
			totalQueries++;
		}
		public synchronized void incrementCacheHitQueries() {
			cacheHitQueries++;
		}
		public synchronized void incrementCacheMissQueries() {
			cacheMissQueries++;
		}
		
		public synchronized long getTotalQueries() {
			return totalQueries;
		}

		public synchronized long getCacheHitQueries() {
			return cacheHitQueries;
		}

		public synchronized long getCacheMissQueries() {
			return cacheMissQueries;
		}

	}

	public ComputeResourceUsageContext context;

	public ComputeResourceUsageType type;

	/**
	 * Converts the interval to nanoseconds: 5000 ms becomes 5,000,000,000 ns. The clock starts at
	 * construction, so the first update can happen only after one full interval.
	 */
	public static class UpdateChecking {
		long lastUpdateInNanoSeconds = System.nanoTime();
		long intervalInNanoSeconds;
		public UpdateChecking(long intervalInMilliSeconds) {
			this.intervalInNanoSeconds = intervalInMilliSeconds * 1000 * 1000;
		}
	}
	
	/**
	 * Generated once per instance, and never changed afterwards.
	 */
	public final String id = SecretKeyGenerator.generate(16);
	/**
	 * Set at construction, not when reportStartNoFail runs, so totalTime includes any setup done
	 * in between.
	 */
	public Long startTime = System.currentTimeMillis();

	public Long endTime;
	public Long totalTime;

	public LocalProcessResourceUsageData localProcess;
	public SingleK8SJobResourceUsageData singleK8SJob;
	public SparkK8SJobResourceUsageData sparkK8SJob;
	public SQLConnectionUsageData sqlConnection;
	public SQLQueryUsageData sqlQuery;
	public LLMUsageData llmUsage;

	/**
	 * Marked transient, so serializers that honour the modifier leave it out of the JSON.
	 */
	private final transient boolean doNotReport;
	private UpdateChecking checking;
	private JsonObject allocationTags;
	
	public ComputeResourceUsage() {
		this(false);
	}
	
	/**
	 * The context is read once here and kept for the instance's lifetime.
	 */
	public ComputeResourceUsage(boolean doNotReport) {
		this.context = CurrentComputeResourceUsageContext.get();
		this.doNotReport = doNotReport;
	}

	/**
	 * Returns this, which allows forLocalProcess().reportStartNoFail(). The debug check avoids the
	 * JSON serialization that toString would do when debug is off.
	 */
	public ComputeResourceUsage reportStartNoFail() {
		if (doNotReport) {
			return this;
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Reporting start of CRU:" + this);
		}
		try {
			ComputeResourceUsageReportingService cruReporting = SpringUtils.getBean(ComputeResourceUsageReportingService.class);
			cruReporting.reportStart(this);
		} catch (Exception e) {
			logger.warn("Failed to report compute resource usage start: " + this, e);
		}
		return this;
	}
	
	/**
	 * The first interval set wins. It stays until reportCompleteNoFail clears it.
	 */
	public void setUpdateCheckingIfMissing(UpdateChecking checking) {
		if (this.checking == null) {
			this.checking = checking;
		}
	}

	/**
	 * Comparing nanoTime differences still works if the counter wraps. With a 1000 ms interval, a
	 * call 1.5 s after the last update reports and resets the clock. A call after 0.5 s does
	 * nothing.
	 */
	public void reportUpdateNoFailIfNeeded() {
		if (checking == null) {
			logger.error("reportUpdateNoFailIfNeeded has been called but no checking interval defined.");
			return;
		}
		long now = System.nanoTime();
		if (now - checking.lastUpdateInNanoSeconds > checking.intervalInNanoSeconds) {
			checking.lastUpdateInNanoSeconds = now;
			reportUpdateNoFail();
		}
	}

	/**
	 * setupSQLQuery must have run first, or sqlQuery is null and this throws.
	 */
	public void updateInsertedRowCountAndCheck(long rowCount) {
		this.sqlQuery.insertedRowCount = rowCount;
		reportUpdateNoFailIfNeeded();
	}

	/**
	 * Needs sqlQuery set, as above. The count is stored before the completion report so it goes
	 * out with it.
	 */
	public void reportCompleteWithRowCount(long rowCount) {
		this.sqlQuery.insertedRowCount = rowCount;
		reportCompleteNoFail();
	}


	public void reportUpdateNoFail() {
		if (doNotReport) {
			return;
		}
		try {
			ComputeResourceUsageReportingService cruReporting = SpringUtils.getBean(ComputeResourceUsageReportingService.class);
			cruReporting.reportUpdate(this);
		} catch (Exception e) {
			logger.warn("Failed to report compute resource usage update: " + this, e);
		}
	}

	/**
	 * endTime is always reset. totalTime is computed only if startTime is not null, and is
	 * recomputed on each call.
	 */
	public void markComplete() {
		endTime = System.currentTimeMillis();
		if (startTime != null) {
			totalTime = endTime - startTime;
		}
	}

	/**
	 * Lets try-with-resources report completion automatically.
	 */
	public void close() {
		reportCompleteNoFail();
	}

	public void reportCompleteNoFail() {
		// With doNotReport, markComplete is skipped too, so endTime stays null.
		if (doNotReport) {
			return;
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Reporting completion of CRU:" + this);
		}
		// After this, reportUpdateNoFailIfNeeded logs an error and returns until a new interval is
		// set.
		checking = null;
		try {
			markComplete();
			ComputeResourceUsageReportingService cruReporting = SpringUtils.getBean(ComputeResourceUsageReportingService.class);
			cruReporting.reportComplete(this);
		} catch (Exception e) {
			logger.warn("Failed to report compute resource usage completion: " + this, e);
		}
	}

	/**
	 * Each setup method sets type and replaces only its own data block. Calling two of them leaves
	 * both blocks filled, with the type of the last call.
	 */
	public void setupLocalProcess() {
		type = ComputeResourceUsageType.LOCAL_PROCESS;
		localProcess = new LocalProcessResourceUsageData();
	}
	
	public void setupSparkK8SJob(String k8sClusterId, String executionId, String sparkConfigName) {
		type = ComputeResourceUsageType.SPARK_K8S_JOB;
		sparkK8SJob = new SparkK8SJobResourceUsageData();
		sparkK8SJob.k8sClusterId = k8sClusterId;
		sparkK8SJob.executionId = executionId;
		sparkK8SJob.sparkConfigName = sparkConfigName;
	}
	
	public void setupSingleK8SJob(String k8sClusterId, String executionId, Double cpuRequest, Double cpuLimit, Integer memoryRequestMB, Integer memoryLimitMB, String containerConfigName) {
		type = ComputeResourceUsageType.SINGLE_K8S_JOB;
		singleK8SJob = new SingleK8SJobResourceUsageData();
		singleK8SJob.k8sClusterId = k8sClusterId;
		singleK8SJob.executionId = executionId;
		singleK8SJob.cpuRequest = cpuRequest;
		singleK8SJob.cpuLimit = cpuLimit;
		singleK8SJob.memoryRequestMB = memoryRequestMB;
		singleK8SJob.memoryLimitMB = memoryLimitMB;
		singleK8SJob.containerConfigName = containerConfigName;
	}

	public void setupSQLConnection(String connectionName, String sparkSQLConnectionUsageId) {
		type = ComputeResourceUsageType.SQL_CONNECTION;
		sqlConnection = new SQLConnectionUsageData();
		sqlConnection.connection = connectionName;
		sqlConnection.sparkSQLConnectionUsageId = sparkSQLConnectionUsageId;
	}

	public void setupSQLQuery(String connectionUsageId, String connectionName, String sparkSQLConnectionUsageId, String query) {
		type = ComputeResourceUsageType.SQL_QUERY;
		sqlQuery = new SQLQueryUsageData();
		sqlQuery.connectionUsageId = connectionUsageId;
		sqlQuery.connection = connectionName;
		sqlQuery.sparkSQLConnectionUsageId = sparkSQLConnectionUsageId;
		sqlQuery.query = query;
	}
	
	@Deprecated(forRemoval = true)
	public void setupLLMUsage(LLMUsageType usageType, String connectionName, String llmType) {
		// Delegates with a null llmId.
		setupLLMUsage(usageType, connectionName, llmType, null);
	}

	public void setupLLMUsage(LLMUsageType usageType, String connectionName, String llmType, String llmId) {
		type = ComputeResourceUsageType.LLM_USAGE;
		llmUsage = new LLMUsageData();
		llmUsage.usageType = usageType;
		llmUsage.connection = connectionName;
		llmUsage.llmType = llmType;
		llmUsage.llmId = llmId;
	}
	
	/**
	 * The tag object is created on the first tag, so getAllocationTags returns null until then.
	 * Adding a key that already exists replaces its value.
	 */
	public ComputeResourceUsage withAllocationTag(String key, JsonElement value) {
		if (allocationTags == null) {
			allocationTags = new JsonObject();
		}
		allocationTags.add(key, value);
		return this;
	}

	public ComputeResourceUsage withAllocationTag(String key, String value) {
		return withAllocationTag(key, new JsonPrimitive(value));
	}

	public JsonObject getAllocationTags() {
		return allocationTags;
	}

	/**
	 * Reporting is enabled, but the start is not reported. The caller still has to call
	 * reportStartNoFail.
	 */
	public static ComputeResourceUsage forLocalProcess() {
		ComputeResourceUsage cru = new ComputeResourceUsage();
		cru.setupLocalProcess();
		return cru;
	}
	
	/**
	 * limits must not be null. Its request and limit values are passed through as they are.
	 */
	public static ComputeResourceUsage forSingleK8SJob(String k8sClusterId, String executionId, IK8SContainerLimits limits, String containerConfigName) {
		ComputeResourceUsage cru = new ComputeResourceUsage();
		cru.setupSingleK8SJob(k8sClusterId, executionId, limits.getCpuRequest(), limits.getCpuLimit(), limits.getMemRequestMB(), limits.getMemLimitMB(), containerConfigName);
		return cru;
	}
	
	@Override
	public String toString() {
		try {
			return JSON.json(this);
		} catch (Exception e) {
			logger.errorV(e, "Could not serialize compute resource usage to JSON format");
			return "<compute resource usage serialization failed>";
		}
	}
	
	private static final DKULogger logger = DKULogger.getLogger("dku.resourceusage"); 
}
