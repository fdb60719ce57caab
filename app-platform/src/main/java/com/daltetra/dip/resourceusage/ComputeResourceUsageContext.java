/*
 * Describes what a compute resource usage belongs to: one kind from the nested enum, plus
 * whichever identifiers fit that kind, such as project, job, notebook or deployment ids. Instances
 * come from the static factory methods. Each factory builds a fresh object, sets the type, copies
 * its arguments into the matching public fields and leaves every other field null. All but two
 * factories also store the caller's identifier, read from the AuthCtx they take. The fields stay
 * public and mutable, so code holding an instance can fill in the fields that no factory sets.
 */
package com.daltetra.dip.resourceusage;

import com.daltetra.common.stereotype.PartOfPublicAPI;
import com.daltetra.dip.security.AuthCtx;

@PartOfPublicAPI
public class ComputeResourceUsageContext {
        
    /** Context type */
    @PartOfPublicAPI
    public static enum ComputeResourceUsageContextType {
        /**
         * Several constants share one set of identifier fields. For example, DATASET_CHARTS,
         * METRICS, DATASET_CLEARING and READ_DATA all fill only projectKey and datasetName, so the
         * type is the only thing that tells such contexts apart.
         */
        JOB_MAIN_PROCESS, JOB_DEPS_COMPUTATION, JOB_ACTIVITY, CONTINUOUS_ACTIVITY, SQL_NOTEBOOK,
        
        SQL_STREAMING,
        /** SparkSQL connection using a pooled Spark driver */
        POOLED_SPARKSQL_CONNECTION, 
        
        
        ANALYSIS_ML_TRAIN, SAVED_MODEL_OPERATION, MODEL_EVALUATION_OPERATION,
        JUPYTER_NOTEBOOK_KERNEL, WEBAPP_BACKEND,  EDA,
        API_DEPLOYER_DEPLOYMENT, EXTERNAL_DEPLOYMENT_INFRA_OPERATION, CODE_STUDIO, 
        
        DATASET_SAMPLE_BUILD, // build a sample from a dataset
        DATASET_CHARTS,
        DATASET_CLEARING,
        DATASET_OR_CONNECTION_TESTING,
        
        METRICS,
        
        PROMPT_STUDIO,
        
        CONTAINERIZED_DSS_ENGINE, // the container itself
        
        SCENARIO_TRIGGER,
        
        READ_DATA, // via API
        
        MACRO,
        
        HF_MODEL, // for LLM model inference
        LLM_API, // LLM API
        
        RAG_KERNEL,
        PYTHON_AGENT_KERNEL,
        PYTHON_AGENT_TOOL_KERNEL,
        DOCUMENT_EXTRACTION_KERNEL,
        PII_GUARDRAIL_KERNEL,
        
        /**
         * UNKNOWN is the only constant that no factory here produces; a context carries it only if
         * code assigns the type field directly.
         */
        UNKNOWN;
    }
        
    /**
     * Every factory sets this field, so it is null only on an instance made with the bare
     * constructor that was never given a type.
     */
    public ComputeResourceUsageContextType type;
    /**
     * Taken from AuthCtx.getIdentifier() when the context is created. It stays null for HF_MODEL
     * and PII_GUARDRAIL_KERNEL contexts, because their factories take no AuthCtx.
     */
    public String authIdentifier;
    /** project key */
    public String projectKey;
    /** job ID */
    public String jobId;
    /** job activity ID */
    public String activityId;
    /**
     * No factory sets activityType. runnableType is set only by forMacro.
     */
    public String activityType;
    public String runnableType;
    /** dataset smartname (project.name) */
    public String datasetName;
    /**
     * Neither recipeType nor recipeName is set by any factory; they stay null unless assigned
     * after creation.
     */
    public String recipeType;
    /** recipe name (if any) */
    public String recipeName;
    /**
     * Shared by forScenarioTrigger and forMacro; the scenario trigger factory sets neither stepId
     * nor triggerId.
     */
    public String scenarioId;
    public String stepId;
    public String triggerId;
    public String webappId;
    public String analysisId;
    /**
     * Filled by forHFModel, forRAGKernel and forPythonAgentKernel. forLLMAPI leaves it null and
     * records only the project.
     */
    public String llmId;
    public String toolId;
    public String savedModelId;
    public String savedModelVersionId;
    /**
     * Receives the id argument of forModelEvaluationOperation; evaluationId receives its last
     * argument.
     */
    public String mesId;
    public String evaluationId;
    public String mlTaskId;
    /**
     * Holds the ML training session from forAnalysisMLTrain. Jupyter sessions go to
     * jupyterSessionId instead, so the two kinds never share a field.
     */
    public String sessionId;
    public String sqlNotebookId;
    public String jupyterNotebookId;
    public String jupyterSessionId;
    public String codeStudioId;
    public String codeStudioTemplateId;
    public String promptStudioId;
    public String insightId;
    /**
     * clusterId and insightId are set only by forMacro.
     */
    public String clusterId;
    
    /**
     * Only forExternalDeploymentInfraOperation fills this field. forDatasetOrConnectionTesting
     * stores its name argument in datasetName, not here.
     */
    public String connection;
    
    /**
     * These three are set together by forAPIDeployerDeployment, which records no projectKey.
     */
    public String apiDeployerInfraId;
    public String apiDeployerServiceId;
    public String apiDeployerDeploymentId;
    
    /** Spark configuration */
    public String sparkConf;
    
    /** Query executed (read data API) */
    public String query;
    
    /**
     * Package-private, so outside this package the static factories are the only way to obtain an
     * instance. All fields start null.
     */
    ComputeResourceUsageContext() {

    }
    
    /**
     * The same fields as forJobDepsComputation; only the type differs. A null authCtx throws a
     * NullPointerException at getIdentifier, so no context is returned.
     */
    public static ComputeResourceUsageContext forJobMainProcess(AuthCtx authCtx, String projectKey, String jobId) {
        ComputeResourceUsageContext ctx = new ComputeResourceUsageContext();
        ctx.type = ComputeResourceUsageContextType.JOB_MAIN_PROCESS;
        ctx.authIdentifier = authCtx.getIdentifier();
        ctx.projectKey = projectKey;
        ctx.jobId = jobId;
        return ctx;
    }

    public static ComputeResourceUsageContext forJobDepsComputation(AuthCtx authCtx, String projectKey, String jobId) {
        ComputeResourceUsageContext ctx = new ComputeResourceUsageContext();
        ctx.type = ComputeResourceUsageContextType.JOB_DEPS_COMPUTATION;
        ctx.authIdentifier = authCtx.getIdentifier();
        ctx.projectKey = projectKey;
        ctx.jobId = jobId;
        return ctx;
    }
    
    /**
     * The same fields as forCDE below; the two differ only in the type, JOB_ACTIVITY versus
     * CONTAINERIZED_DSS_ENGINE.
     */
    public static ComputeResourceUsageContext forJobActivity(AuthCtx authCtx, String projectKey, String jobId, String activityId) {
        ComputeResourceUsageContext ctx = new ComputeResourceUsageContext();
        ctx.type = ComputeResourceUsageContextType.JOB_ACTIVITY;
        ctx.authIdentifier = authCtx.getIdentifier();
        ctx.projectKey = projectKey;
        ctx.jobId = jobId;
        ctx.activityId = activityId;
        return ctx;
    }
    
    /** The Container *IS* the job activity */
    public static ComputeResourceUsageContext forCDE(AuthCtx authCtx, String projectKey, String jobId, String activityId) {
        ComputeResourceUsageContext ctx = new ComputeResourceUsageContext();
        ctx.type = ComputeResourceUsageContextType.CONTAINERIZED_DSS_ENGINE;
        ctx.authIdentifier = authCtx.getIdentifier();
        ctx.projectKey = projectKey;
        ctx.jobId = jobId;
        ctx.activityId = activityId;
        return ctx;
    }
    
    /**
     * Unlike the job factories, this sets no jobId: a continuous activity is keyed only by project
     * and activity.
     */
    public static ComputeResourceUsageContext forContinuousActivity(AuthCtx authCtx, String projectKey, String activityId) {
        ComputeResourceUsageContext ctx = new ComputeResourceUsageContext();
        ctx.type = ComputeResourceUsageContextType.CONTINUOUS_ACTIVITY;
        ctx.authIdentifier = authCtx.getIdentifier();
        ctx.projectKey = projectKey;
        ctx.activityId = activityId;
        return ctx;
    }
    
    public static ComputeResourceUsageContext forAnalysisMLTrain(AuthCtx authCtx, String projectKey, String analysisId, String mlTaskId, String sessionId) {
        ComputeResourceUsageContext ctx = new ComputeResourceUsageContext();
        ctx.type = ComputeResourceUsageContextType.ANALYSIS_ML_TRAIN;
        ctx.authIdentifier = authCtx.getIdentifier();
        ctx.projectKey = projectKey;
        ctx.analysisId = analysisId;
        ctx.mlTaskId = mlTaskId;
        ctx.sessionId = sessionId;
        return ctx;
    }

    /**
     * Takes no AuthCtx, so authIdentifier stays null and the context names only a project and an
     * LLM.
     */
    public static ComputeResourceUsageContext forHFModel(String projectKey, String llmId) {
        ComputeResourceUsageContext ctx = new ComputeResourceUsageContext();
        ctx.type = ComputeResourceUsageContextType.HF_MODEL;
        ctx.llmId = llmId;
        ctx.projectKey = projectKey;
        return ctx;
    }
    
    /**
     * Identical to forPythonAgentKernel except for the type. In both, the caller's identifier is
     * read before the type is set.
     */
    public static ComputeResourceUsageContext forRAGKernel(AuthCtx authCtx, String projectKey, String llmId) {
        ComputeResourceUsageContext ctx = new ComputeResourceUsageContext();
        ctx.authIdentifier = authCtx.getIdentifier();
        ctx.type = ComputeResourceUsageContextType.RAG_KERNEL;
        ctx.projectKey = projectKey;
        ctx.llmId = llmId;
        return ctx;
    }

    public static ComputeResourceUsageContext forPythonAgentKernel(AuthCtx authCtx, String projectKey, String llmId) {
        ComputeResourceUsageContext ctx = new ComputeResourceUsageContext();
        ctx.authIdentifier = authCtx.getIdentifier();
        ctx.type = ComputeResourceUsageContextType.PYTHON_AGENT_KERNEL;
        ctx.projectKey = projectKey;
        ctx.llmId = llmId;
        return ctx;
    }
    
    /**
     * Stores toolId rather than llmId, so llmId stays null for agent tool contexts.
     */
    public static ComputeResourceUsageContext forPythonAgentTool(AuthCtx authCtx, String projectKey, String toolId) {
        ComputeResourceUsageContext ctx = new ComputeResourceUsageContext();
        ctx.authIdentifier = authCtx.getIdentifier();
        ctx.type = ComputeResourceUsageContextType.PYTHON_AGENT_TOOL_KERNEL;
        ctx.projectKey = projectKey;
        ctx.toolId = toolId;
        return ctx;
    }

    /**
     * Records only the caller and the project; no document or model identifier is kept.
     */
    public static ComputeResourceUsageContext forDocumentExtractionKernel(AuthCtx authCtx, String projectKey) {
        ComputeResourceUsageContext ctx = new ComputeResourceUsageContext();
        ctx.authIdentifier = authCtx.getIdentifier();
        ctx.type = ComputeResourceUsageContextType.DOCUMENT_EXTRACTION_KERNEL;
        ctx.projectKey = projectKey;
        return ctx;
    }
    
    /**
     * Like forHFModel, this takes no AuthCtx, leaving authIdentifier null; only the type and
     * projectKey are set.
     */
    public static ComputeResourceUsageContext forPIIGuardrailKernel(String projectKey) {
        ComputeResourceUsageContext ctx = new ComputeResourceUsageContext();
        ctx.type = ComputeResourceUsageContextType.PII_GUARDRAIL_KERNEL;
        ctx.projectKey = projectKey;
        return ctx;
    }
    
    public static ComputeResourceUsageContext forSavedMLOperation(AuthCtx authCtx, String projectKey, String savedModelId, String savedModelVersionId) {
        ComputeResourceUsageContext ctx = new ComputeResourceUsageContext();
        ctx.type = ComputeResourceUsageContextType.SAVED_MODEL_OPERATION;
        ctx.authIdentifier = authCtx.getIdentifier();
        ctx.projectKey = projectKey;
        ctx.savedModelId = savedModelId;
        ctx.savedModelVersionId = savedModelVersionId;
        return ctx;
    }
    
    /**
     * The parameter named id lands in mesId. Passing the two ids in swapped order compiles without
     * error, because both are Strings.
     */
    public static ComputeResourceUsageContext forModelEvaluationOperation(AuthCtx authCtx, String projectKey, String id, String evaluationId) {
        ComputeResourceUsageContext ctx = new ComputeResourceUsageContext();
        ctx.type = ComputeResourceUsageContextType.MODEL_EVALUATION_OPERATION;
        ctx.authIdentifier = authCtx.getIdentifier();
        ctx.projectKey = projectKey;
        ctx.mesId = id;
        ctx.evaluationId = evaluationId;
        return ctx;
    }
    
    /**
     * Sets only the type and the caller. projectKey stays null, since a pooled driver is not tied
     * to one project here.
     */
    public static ComputeResourceUsageContext forPooledSparkSQLConnection(AuthCtx authCtx) {
        ComputeResourceUsageContext ctx = new ComputeResourceUsageContext();
        ctx.type = ComputeResourceUsageContextType.POOLED_SPARKSQL_CONNECTION;
        ctx.authIdentifier = authCtx.getIdentifier();
        return ctx;
    }

    public static ComputeResourceUsageContext forSQLNotebook(AuthCtx authCtx, String projectKey, String notebookId) {
        ComputeResourceUsageContext ctx = new ComputeResourceUsageContext();
        ctx.type = ComputeResourceUsageContextType.SQL_NOTEBOOK;
        ctx.authIdentifier = authCtx.getIdentifier();
        ctx.projectKey = projectKey;
        ctx.sqlNotebookId = notebookId;
        return ctx;
    }
    
    /**
     * notebookId goes to jupyterNotebookId and sessionId goes to jupyterSessionId, not to the
     * sessionId field that ML training uses.
     */
    public static ComputeResourceUsageContext forJupyterNotebookKernel(AuthCtx authCtx, String projectKey, String notebookId, String sessionId) {
        ComputeResourceUsageContext ctx = new ComputeResourceUsageContext();
        ctx.type = ComputeResourceUsageContextType.JUPYTER_NOTEBOOK_KERNEL;
        ctx.authIdentifier = authCtx.getIdentifier();
        ctx.projectKey = projectKey;
        ctx.jupyterNotebookId = notebookId;
        ctx.jupyterSessionId = sessionId;
        return ctx;
    }
    
    /**
     * The smart name, in project.name form, is stored unchanged in datasetName.
     */
    public static ComputeResourceUsageContext forEDA(AuthCtx authCtx, String projectKey, String datasetSmartName) {
        ComputeResourceUsageContext ctx = new ComputeResourceUsageContext();
        ctx.type = ComputeResourceUsageContextType.EDA;
        ctx.authIdentifier = authCtx.getIdentifier();
        ctx.projectKey = projectKey;
        ctx.datasetName = datasetSmartName;
        return ctx;
    }
    
    public static ComputeResourceUsageContext forWebappBackend(AuthCtx authCtx, String projectKey, String webappId) {
        ComputeResourceUsageContext ctx = new ComputeResourceUsageContext();
        ctx.type = ComputeResourceUsageContextType.WEBAPP_BACKEND;
        ctx.authIdentifier = authCtx.getIdentifier();
        ctx.projectKey = projectKey;
        ctx.webappId = webappId;
        return ctx;
    }
    
    /**
     * infra, service and deployment map in that order to the three apiDeployer fields. No
     * projectKey is set.
     */
    public static ComputeResourceUsageContext forAPIDeployerDeployment(AuthCtx authCtx, String infra, String service, String deployment) {
        ComputeResourceUsageContext ctx = new ComputeResourceUsageContext();
        ctx.type = ComputeResourceUsageContextType.API_DEPLOYER_DEPLOYMENT;
        ctx.authIdentifier = authCtx.getIdentifier();
        ctx.apiDeployerInfraId = infra;
        ctx.apiDeployerServiceId = service;
        ctx.apiDeployerDeploymentId = deployment;
        return ctx;
    }
    
    /**
     * The caller and the connection are the only identifiers recorded.
     */
    public static ComputeResourceUsageContext forExternalDeploymentInfraOperation(AuthCtx authCtx, String connection) {
        ComputeResourceUsageContext ctx = new ComputeResourceUsageContext();
        ctx.type = ComputeResourceUsageContextType.EXTERNAL_DEPLOYMENT_INFRA_OPERATION;
        ctx.authIdentifier = authCtx.getIdentifier();
        ctx.connection = connection;
        return ctx;
    }
    
    /**
     * templateId is stored in codeStudioTemplateId next to codeStudioId.
     */
    public static ComputeResourceUsageContext forCodeStudio(AuthCtx authCtx, String projectKey, String codeStudioId, String templateId) {
        ComputeResourceUsageContext ctx = new ComputeResourceUsageContext();
        ctx.type = ComputeResourceUsageContextType.CODE_STUDIO;
        ctx.authIdentifier = authCtx.getIdentifier();
        ctx.projectKey = projectKey;
        ctx.codeStudioId = codeStudioId;
        ctx.codeStudioTemplateId = templateId;
        return ctx;
    }

    /**
     * The same fields as forDatasetCharts, forMetrics, forDatasetClearing,
     * forDatasetOrConnectionTesting and forReadData; only the type differs.
     */
    public static ComputeResourceUsageContext forDatasetSampleBuild(AuthCtx authCtx, String projectKey, String datasetName) {
        ComputeResourceUsageContext ctx = new ComputeResourceUsageContext();
        ctx.type = ComputeResourceUsageContextType.DATASET_SAMPLE_BUILD;
        ctx.authIdentifier = authCtx.getIdentifier();
        ctx.projectKey = projectKey;
        ctx.datasetName = datasetName;
        return ctx;
    }

    
    /**
     * Only the project is recorded; no notebook or dataset identifier is set.
     */
    public static ComputeResourceUsageContext forSqlStreaming(AuthCtx authCtx, String projectKey) {
        ComputeResourceUsageContext ctx = new ComputeResourceUsageContext();
        ctx.type = ComputeResourceUsageContextType.SQL_STREAMING;
        ctx.authIdentifier = authCtx.getIdentifier();
        ctx.projectKey = projectKey;
        return ctx;
    }

    
    public static ComputeResourceUsageContext forDatasetCharts(AuthCtx authCtx, String projectKey, String datasetName) {
        ComputeResourceUsageContext ctx = new ComputeResourceUsageContext();
        ctx.type = ComputeResourceUsageContextType.DATASET_CHARTS;
        ctx.authIdentifier = authCtx.getIdentifier();
        ctx.projectKey = projectKey;
        ctx.datasetName = datasetName;
        return ctx;
    }


    
    public static ComputeResourceUsageContext forMetrics(AuthCtx authCtx, String projectKey, String datasetName) {
        ComputeResourceUsageContext ctx = new ComputeResourceUsageContext();
        ctx.type = ComputeResourceUsageContextType.METRICS;
        ctx.authIdentifier = authCtx.getIdentifier();
        ctx.projectKey = projectKey;
        ctx.datasetName = datasetName;
        return ctx;
    }


    
    public static ComputeResourceUsageContext forDatasetClearing(AuthCtx authCtx, String projectKey, String datasetName) {
        ComputeResourceUsageContext ctx = new ComputeResourceUsageContext();
        ctx.type = ComputeResourceUsageContextType.DATASET_CLEARING;
        ctx.authIdentifier = authCtx.getIdentifier();
        ctx.projectKey = projectKey;
        ctx.datasetName = datasetName;
        return ctx;
    }


    
    public static ComputeResourceUsageContext forDatasetOrConnectionTesting(AuthCtx authCtx, String projectKey, String datasetName) {
        ComputeResourceUsageContext ctx = new ComputeResourceUsageContext();
        ctx.type = ComputeResourceUsageContextType.DATASET_OR_CONNECTION_TESTING;
        ctx.authIdentifier = authCtx.getIdentifier();
        ctx.projectKey = projectKey;
        ctx.datasetName = datasetName;
        return ctx;
    }
    
    /**
     * promptStudioId is the only identifier beyond the project and the caller.
     */
    public static ComputeResourceUsageContext forPromptStudio(AuthCtx authCtx, String projectKey, String promptStudioId) {
        ComputeResourceUsageContext ctx = new ComputeResourceUsageContext();
        ctx.type = ComputeResourceUsageContextType.PROMPT_STUDIO;
        ctx.authIdentifier = authCtx.getIdentifier();
        ctx.projectKey = projectKey;
        ctx.promptStudioId = promptStudioId;
        return ctx;
    }

    /**
     * Records the caller and the project only; the LLM in use is not stored in llmId here.
     */
    public static ComputeResourceUsageContext forLLMAPI(AuthCtx authCtx, String projectKey) {
        ComputeResourceUsageContext ctx = new ComputeResourceUsageContext();
        ctx.type = ComputeResourceUsageContextType.LLM_API;
        ctx.authIdentifier = authCtx.getIdentifier();
        ctx.projectKey = projectKey;
        return ctx;
    }
    
    /**
     * The scenario id goes to scenarioId. stepId and triggerId stay null.
     */
    public static ComputeResourceUsageContext forScenarioTrigger(AuthCtx authCtx, String projectKey, String scenarioId) {
        ComputeResourceUsageContext ctx = new ComputeResourceUsageContext();
        ctx.type = ComputeResourceUsageContextType.SCENARIO_TRIGGER;
        ctx.authIdentifier = authCtx.getIdentifier();
        ctx.projectKey = projectKey;
        ctx.scenarioId = scenarioId;
        return ctx;
    }
    
    public static ComputeResourceUsageContext forReadData(AuthCtx authCtx, String projectKey, String datasetName) {
        ComputeResourceUsageContext ctx = new ComputeResourceUsageContext();
        ctx.type = ComputeResourceUsageContextType.READ_DATA;
        ctx.authIdentifier = authCtx.getIdentifier();
        ctx.projectKey = projectKey;
        ctx.datasetName = datasetName;
        return ctx;
    }
    
    /**
     * runnableType comes before projectKey in the parameter list. All six are Strings, so a
     * misordered call compiles and silently fills the wrong fields.
     */
    public static ComputeResourceUsageContext forMacro(AuthCtx authCtx, String runnableType, String projectKey, String scenarioId, String clusterId, String insightId) {
        ComputeResourceUsageContext ctx = new ComputeResourceUsageContext();
        ctx.type = ComputeResourceUsageContextType.MACRO;
        ctx.authIdentifier = authCtx.getIdentifier();
        ctx.runnableType = runnableType;
        ctx.projectKey = projectKey;
        ctx.scenarioId = scenarioId;
        ctx.clusterId = clusterId;
        ctx.insightId = insightId;
        return ctx;
    }

}
