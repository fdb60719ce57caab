/*
 * Checks the JSON form of the DSS identifier and sync models. identifiers supplies one instance of
 * each of ten DSSItemIdentifier subclasses, filled in by the project, infra and deployment
 * helpers. Each must write its NAME as the type tag, parse back to the same class and JSON, and
 * dispatch to its own visitor overload. models builds nested project, deployer, metrics,
 * governance and list objects that must survive a write-parse-write round trip. A last test reads
 * saved model versions by their tag, or with no tag.
 */
package com.daltetra.dss_gh.api.models;

import static org.junit.jupiter.api.Assertions.*;

import com.daltetra.dip.utils.JSON;
import com.daltetra.dss_gh.api.models.governance_status.DSSItemGovernanceStatus;
import com.daltetra.dss_gh.api.models.governance_status.DSSItemGovernanceStatusList;
import com.daltetra.dss_gh.api.models.governance_status.GovernanceComment;
import com.daltetra.dss_gh.api.models.governance_status.GovernanceStatus;
import com.daltetra.dss_gh.api.models.governance_status.ProductionStatus;
import com.daltetra.dss_gh.api.models.governance_status.ValidationStatus;
import com.daltetra.dss_gh.api.models.identifiers.*;
import com.daltetra.dss_gh.api.models.metrics.DSSCustomMetric;
import com.daltetra.dss_gh.api.models.metrics.DSSMetricDatapoint;
import com.daltetra.dss_gh.api.models.metrics.DSSSavedModelVersionEvaluationMetricDatapoints;
import com.daltetra.dss_gh.api.models.metrics.DSSSavedModelVersionEvaluationMetrics;
import com.daltetra.dss_gh.api.models.sync.*;
import com.daltetra.dss_gh.api.visitors.IDSSItemIdentifierVisitor;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

public class DSSModelsJsonTest {
    /**
     * Fills the fields every project-scoped identifier shares and returns the same object, typed
     * as its subclass, so it can be used directly in a declaration or assignment.
     */
    private static <T extends DSSProjectIdentifier> T project(T id) {
        id.nodeId = "design-1";
        id.projectKey = "CHURN";
        return id;
    }

    /**
     * The same pattern for deployer infra identifiers. The node deployer-1 is also used by the
     * deployment identifiers and DSSDeployerItems.
     */
    private static <T extends DSSDeployerInfraIdentifier> T infra(T id) {
        id.nodeId = "deployer-1";
        id.infraId = "prod";
        return id;
    }

    /**
     * The same pattern for deployer deployment identifiers.
     */
    private static <T extends DSSDeployerDeploymentIdentifier> T deployment(T id) {
        id.nodeId = "deployer-1";
        id.deploymentId = "churn-on-prod";
        return id;
    }

    /**
     * Builds new objects on every call, so models can take elements from it without sharing
     * instances with the identifier test. models relies on this order: index 1 is the bundle and
     * index 4 is the saved model version.
     */
    static Stream<DSSItemIdentifier> identifiers() {
        DSSBundleIdentifier bundle = project(new DSSBundleIdentifier());
        bundle.bundleId = "v3";
        DSSDatasetIdentifier dataset = project(new DSSDatasetIdentifier());
        dataset.datasetName = "customers";
        DSSSavedModelIdentifier model = project(new DSSSavedModelIdentifier());
        model.savedModelId = "sm1";
        DSSSavedModelVersionIdentifier version = project(new DSSSavedModelVersionIdentifier());
        version.savedModelId = "sm1";
        version.fullModelVersionId = "S-CHURN-sm1-v2";
        DSSRetrievableKnowledgeIdentifier knowledge = project(new DSSRetrievableKnowledgeIdentifier());
        knowledge.retrievableKnowledgeId = "kb1";
        return Stream.of(project(new DSSProjectIdentifier()), bundle, dataset, model, version, knowledge,
                infra(new DSSProjectDeployerInfraIdentifier()), deployment(new DSSProjectDeployerDeploymentIdentifier()),
                infra(new DSSAPIDeployerInfraIdentifier()), deployment(new DSSAPIDeployerDeploymentIdentifier()));
    }

    /** Records the parameter type of the overload each accept() reaches */
    static class VisitRecorder implements IDSSItemIdentifierVisitor {
        /**
         * Filled in call order, so one accept call should add exactly one entry.
         */
        final List<Class<?>> visited = new ArrayList<>();
        @Override public void visit(DSSProjectIdentifier v) { visited.add(DSSProjectIdentifier.class); }
        @Override public void visit(DSSBundleIdentifier v) { visited.add(DSSBundleIdentifier.class); }
        @Override public void visit(DSSDatasetIdentifier v) { visited.add(DSSDatasetIdentifier.class); }
        @Override public void visit(DSSSavedModelIdentifier v) { visited.add(DSSSavedModelIdentifier.class); }
        @Override public void visit(DSSSavedModelVersionIdentifier v) { visited.add(DSSSavedModelVersionIdentifier.class); }
        @Override public void visit(DSSRetrievableKnowledgeIdentifier v) { visited.add(DSSRetrievableKnowledgeIdentifier.class); }
        @Override public void visit(DSSProjectDeployerInfraIdentifier v) { visited.add(DSSProjectDeployerInfraIdentifier.class); }
        @Override public void visit(DSSProjectDeployerDeploymentIdentifier v) { visited.add(DSSProjectDeployerDeploymentIdentifier.class); }
        @Override public void visit(DSSAPIDeployerInfraIdentifier v) { visited.add(DSSAPIDeployerInfraIdentifier.class); }
        @Override public void visit(DSSAPIDeployerDeploymentIdentifier v) { visited.add(DSSAPIDeployerDeploymentIdentifier.class); }
    }

    @ParameterizedTest
    @MethodSource("identifiers")
    public void identifierRoundTripsWithItsTypeTagAndVisitsItsOwnOverload(DSSItemIdentifier id) throws Exception {
        String json = JSON.json(id);
        // Reads a public static NAME field by reflection; getField also finds inherited public
        // fields. Its value must equal the type property of the written JSON.
        assertEquals(id.getClass().getField("NAME").get(null), JsonParser.parseString(json).getAsJsonObject().get("type").getAsString());
        DSSItemIdentifier back = JSON.parse(json, DSSItemIdentifier.class);
        assertEquals(id.getClass(), back.getClass());
        // Writing the parsed copy must give identical text, so no field may be lost, changed or
        // reordered by the round trip.
        assertEquals(json, JSON.json(back));
        VisitRecorder recorder = new VisitRecorder();
        // If accept reached any other overload, that overload's class would be recorded and the
        // list comparison would fail.
        back.accept(recorder);
        assertEquals(List.of(id.getClass()), recorder.visited);
    }

    static Stream<Object> models() {
        DSSProject project = new DSSProject();
        project.dssProjectIdentifier = project(new DSSProjectIdentifier());
        project.name = "Churn";
        // details, datasets, bundles and the other collections are used right after construction,
        // so the models are expected to create them non-null.
        project.details.put("owner", "admin");
        DSSDataset dataset = new DSSDataset();
        dataset.datasetName = "customers";
        project.datasets.add(dataset);
        DSSBundle bundle = new DSSBundle();
        bundle.bundleId = "v3";
        project.bundles.add(bundle);
        DSSSavedModel model = new DSSSavedModel();
        model.savedModelId = "sm1";
        DSSPredictionSavedModelVersion prediction = new DSSPredictionSavedModelVersion();
        prediction.fullModelVersionId = "S-CHURN-sm1-v2";
        prediction.customMetrics.add(DSSCustomMetric.build("lift", 1.5, 0.25));
        DSSSavedModelVersionEvaluationMetricDatapoints auc = DSSSavedModelVersionEvaluationMetricDatapoints.build("auc", false);
        auc.datapoints.add(DSSMetricDatapoint.build(1700000000000L, 0.87));
        prediction.evaluationMetrics.add(auc);
        // One version of each of three subclasses shares one list, so the round trip must keep
        // each element's concrete class.
        model.savedModelVersions.addAll(List.of(prediction, new DSSClusteringSavedModelVersion(), new DSSAgentSavedModelVersion()));
        project.savedModels.add(model);

        DSSDeployerItems items = new DSSDeployerItems();
        items.nodeId = "deployer-1";
        DSSProjectDeployerDeployment pd = new DSSProjectDeployerDeployment();
        pd.dssProjectDeployerDeploymentIdentifier = deployment(new DSSProjectDeployerDeploymentIdentifier());
        pd.dssProjectDeployerInfraIdentifier = infra(new DSSProjectDeployerInfraIdentifier());
        // Index 1 of identifiers is the bundle identifier, and the cast fails at once if the
        // stream's order changes.
        pd.bundleIdentifier = (DSSBundleIdentifier) identifiers().skip(1).findFirst().get();
        items.projectDeployments.add(pd);
        DSSAPIDeployerDeployment ad = new DSSAPIDeployerDeployment();
        ad.dssAPIDeployerDeploymentIdentifier = deployment(new DSSAPIDeployerDeploymentIdentifier());
        ad.dssAPIDeployerInfraIdentifier = infra(new DSSAPIDeployerInfraIdentifier());
        items.apiDeployments.add(ad);

        DSSSavedModelVersionEvaluationMetrics metrics = new DSSSavedModelVersionEvaluationMetrics();
        // Index 4 is the saved model version identifier.
        metrics.dssSavedModelVersionIdentifier = (DSSSavedModelVersionIdentifier) identifiers().skip(4).findFirst().get();
        metrics.evaluationMetrics.add(auc);

        DSSItemGovernanceStatus status = new DSSItemGovernanceStatus();
        // The status refers to a bundle through the base identifier type, so that field must keep
        // its subclass through the tag.
        status.dssItemIdentifier = pd.bundleIdentifier;
        status.governanceStatus = new GovernanceStatus();
        status.governanceStatus.governed = true;
        status.governanceStatus.validationStatus = ValidationStatus.IN_VALIDATION;
        status.governanceStatus.productionStatus = ProductionStatus.IN_PRODUCTION;
        GovernanceComment comment = new GovernanceComment();
        comment.comment = "looks fine";
        status.governanceStatus.governanceComments.add(comment);
        DSSItemGovernanceStatusList statuses = new DSSItemGovernanceStatusList();
        statuses.dssItemGovernanceStatuses.add(status);

        DSSItemIdentifierList list = new DSSItemIdentifierList();
        // All ten identifiers in one list exercise the tag on a list typed by the base class.
        list.dssItemItentifiers.addAll(identifiers().toList());
        DSSProjectList projects = new DSSProjectList();
        // DSSProjectList holds project identifiers, not DSSProject objects.
        projects.projects.add(project.dssProjectIdentifier);
        return Stream.of(project, items, metrics, statuses, list, projects);
    }

    @ParameterizedTest
    @MethodSource("models")
    public void syncMetricsAndGovernanceModelsReadBackTheJSONTheyWrite(Object model) {
        String json = JSON.json(model);
        // The second write is compared with the first, so the models need no equals. Parsing is
        // done by the concrete class, so only nested polymorphic fields depend on tags.
        assertEquals(json, JSON.json(JSON.parse(json, model.getClass())));
    }

    @Test
    public void savedModelVersionsReadAsTheirTaggedKindAndAsPredictionWithoutATag() {
        // The first element has no type tag and is expected to be read as a prediction version.
        // The other four are chosen by their tags.
        DSSSavedModel model = JSON.parse("{\"savedModelVersions\": [{\"fullModelVersionId\": \"v1\"}, {\"type\": \"clustering\"},"
                + " {\"type\": \"fine-tuning\"}, {\"type\": \"agent\"}, {\"type\": \"augmented\"}]}", DSSSavedModel.class);
        List<String> visited = new ArrayList<>();
        IDSSSavedModelVersionVisitor visitor = new IDSSSavedModelVersionVisitor() {
            @Override public void visit(DSSPredictionSavedModelVersion v) { visited.add(v.fullModelVersionId); }
            @Override public void visit(DSSClusteringSavedModelVersion v) { visited.add("clustering"); }
            @Override public void visit(DSSFineTuningSavedModelVersion v) { visited.add("fine-tuning"); }
            @Override public void visit(DSSAgentSavedModelVersion v) { visited.add("agent"); }
            @Override public void visit(DSSAugmentedSavedModelVersion v) { visited.add("augmented"); }
        };
        // Each accept should reach its own overload, which adds fullModelVersionId for the
        // prediction and the tag text for the others, so the list shows both the class chosen and
        // the order.
        model.savedModelVersions.forEach(v -> v.accept(visitor));
        assertEquals(List.of("v1", "clustering", "fine-tuning", "agent", "augmented"), visited);
    }
}
