/*
 * Turns a licensing status into a LicenseFeaturesStatus that says which dataset and connection
 * types and which features the license allows. buildFeaturesStatus reads the license properties
 * through Params and then takes one of two paths. With a standardOffer it applies a fixed preset
 * for that offer, then add-ons, then explicit feature params that override both. Without one it
 * reads each feature from its own param. Both paths then add the same AI and model connection
 * types and the usage-data reporting settings. Subclasses supply allowAllDatasets, which every
 * offer preset and the default case of the per-param path call before any type is removed.
 */
package com.daltetra.dip.server.services.licensing;

import com.daltetra.dip.license.LicenseStatusService;
import com.daltetra.dip.server.services.UsageDataReporting;
import com.daltetra.dip.utils.Params;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.common.collect.Sets;

import java.util.HashSet;
import java.util.Set;

abstract public class AbstractLicenseFeaturesStatusBuilder {
	
	/**
	 * Checked exception carrying only a message; no method in this builder throws it.
	 */
	public static class LicenseFeatureException extends Exception {
		private static final long serialVersionUID = 1L;
		public LicenseFeatureException(String message) {
			super(message);
		}
	}

	/**
	 * Result record filled by buildFeaturesStatus. Booleans start false, objects start null and
	 * the type sets start empty, except enterpriseAssetLibraryMaxNumCollections, which starts at
	 * 1.
	 */
	@UIModel
	public static class LicenseFeaturesStatus {
		public String limitedEditionString;
		/**
		 * Package-private and changed only together with allowedConnectionTypes, so that adding or
		 * removing a dataset type also adds or removes its connection types.
		 */
		Set<String> allowedDatasetTypes = new HashSet<>();
		Set<String> allowedConnectionTypes = new HashSet<>();

		public boolean ldapAllowed;
		public boolean ssoAllowed;
		public boolean userSecurityAllowed;
		public boolean multiUserSecurityAllowed;
		public boolean sparkAllowed;
		public boolean sparkMLLibAllowed;
		public boolean apiNodeAllowed;
		/**
		 * Stays null unless an offer preset or the limits.deployerMaxAPIDeployments param sets it.
		 */
		public Integer deployerMaxAPIDeployments;
		public boolean bundlesAllowed;
		public boolean advancedScenarioStepsAllowed;
		public boolean temporalTriggerAllowed;
		public boolean allScenarioTriggersAllowed;
		public boolean allScenarioReportersAllowed;
		public boolean advancedMetricsChecksAllowed;

		public boolean modelsRawSQLExport;
		public boolean modelsPMMLExport;
		public boolean modelsJarExport;
		public boolean modelsExport;
		public boolean advancedLLMMeshAllowed;
		public boolean lockedTracking;
		public boolean mandatoryMinimalTracking;
		public boolean forbiddenTracking;
		public UsageDataReporting.UsageDataReportingPrivacyMode udrPrivacyMode;

		public boolean governAllowed;
		public boolean governBlueprintDesignerAllowed;

		public boolean storiesAllowed;

		public boolean projectStandardsAllowed;

		/**
		 * True when any of the four export flags is set; buildFeaturesStatus writes this back into
		 * modelsExport so that one flag sums up the others.
		 */
		public boolean isModelExportAllowed() {
			return modelsExport || modelsRawSQLExport || modelsPMMLExport || modelsJarExport;
		}

		/**
		 * Enterprise offers overwrite this with -1; every other path keeps 1.
		 */
		public Integer enterpriseAssetLibraryMaxNumCollections = 1;

		public boolean enterpriseProjectsAllowed;

		public boolean businessAppsAllowed;

	}

	protected AbstractLicenseFeaturesStatusBuilder() {
	}
	
	/**
	 * Must put every dataset type and its connection types into the two sets. Callers remove types
	 * right after this call, so a type missing here cannot be re-allowed except through an add-on.
	 */
	abstract protected void allowAllDatasets(LicenseFeaturesStatus ret);

	/**
	 * Maps a dataset type to the connection types it needs: S3 gives {EC2}, SFTP and SCP both give
	 * {SSH}, and any other type maps to itself, so "Teradata" gives {Teradata}. Because SFTP and
	 * SCP share SSH, forbidding one removes SSH for the other as well. A null type makes the
	 * string switch throw NullPointerException.
	 */
	protected Set<String> connectionType(String datasetType) {
		switch(datasetType) {
			case "S3": 		return Sets.newHashSet("EC2");
			case "SFTP": 	return Sets.newHashSet("SSH");
			case "SCP": 	return Sets.newHashSet("SSH");
			default: 		return Sets.newHashSet(datasetType);
		}
	}
	
	/**
	 * Each name is trimmed first, so " Netezza" matches "Netezza".
	 */
	private void forbidDatasetTypes(LicenseFeaturesStatus ret, String...datasetTypes) {
		for (String dt : datasetTypes) {
			dt = dt.trim();
			ret.allowedDatasetTypes.remove(dt);
			ret.allowedConnectionTypes.removeAll(connectionType(dt));
		}
	}
	
	/**
	 * Same trimming as forbidDatasetTypes; add-ons use it to put a type back after an offer preset
	 * has forbidden it.
	 */
	private void allowDatasetTypes(LicenseFeaturesStatus ret, String...datasetTypes) {
		for (String dt : datasetTypes) {
			dt = dt.trim();
			ret.allowedDatasetTypes.add(dt);
			ret.allowedConnectionTypes.addAll(connectionType(dt));
		}
	}

	/**
	 * Same as allowFullAutomation except that bundles and all scenario triggers stay off.
	 */
	private void allowDiscoverAutomation(LicenseFeaturesStatus ret) {
		ret.bundlesAllowed = false;
		ret.advancedScenarioStepsAllowed = true;
		ret.temporalTriggerAllowed = true;
		ret.allScenarioTriggersAllowed = false;
		ret.allScenarioReportersAllowed = true;
		ret.advancedMetricsChecksAllowed = true;
	}

	private void allowFullAutomation(LicenseFeaturesStatus ret) {
		ret.bundlesAllowed = true;
		ret.advancedScenarioStepsAllowed = true;
		ret.temporalTriggerAllowed = true;
		ret.allScenarioTriggersAllowed = true;
		ret.allScenarioReportersAllowed = true;
		ret.advancedMetricsChecksAllowed = true;
	}

	/**
	 * Sets only modelsExport; the raw SQL, PMML and jar flags are left to the features.models.*
	 * params.
	 */
	private void setModelExportAllowed(LicenseFeaturesStatus ret, boolean allow) {
		ret.modelsExport = allow;
	}

	/**
	 * Order matters: every preset or base value is set first, and the override params that come
	 * later use the current field as their default. Each step can therefore only refine what the
	 * step before it set.
	 */
	protected LicenseFeaturesStatus buildFeaturesStatus(LicenseStatusService.LicensingStatus ls) {
		LicenseFeaturesStatus ret = new LicenseFeaturesStatus();

		// Without license properties, every param takes its default value
		Params params = new Params();
		// An unlicensed status, or a license without properties, gives an empty Params, so every
		// lookup below falls back to its default. That means no standardOffer and the per-param
		// path.
		if (ls.hasLicense && ls.licenseContent.properties != null) {
			params = new Params(ls.licenseContent.properties);
		}

		// License edition
		String standardOffer = params.getParam("standardOffer", null);
		
		// The trial check comes first, so a status that is both trial and community gets the trial
		// label. If no branch matches, limitedEditionString stays null.
		if (ls.ceEntrepriseTrial) {
			ret.limitedEditionString = "Free Edition (with advanced features trial)";
		} else if (ls.community) {
			ret.limitedEditionString = "Free Edition";
		} else if ("lite".equals(params.getParam("licenseLimitsVersion", null))) {
			ret.limitedEditionString = "Lite Edition";
		}

		// Every recognised offer turns on LDAP, user security, Spark and Spark MLlib before its
		// own case runs.
		if (standardOffer != null) {
			ret.ldapAllowed = true;
			ret.userSecurityAllowed = true;
			ret.sparkAllowed = true;
			ret.sparkMLLibAllowed = true;

			// Each case calls allowAllDatasets before forbidDatasetTypes, because removing from an
			// empty set would have no effect.
			switch (standardOffer) {
				case "custom-discover-2021": 
					allowAllDatasets(ret);
					forbidDatasetTypes(ret, "Teradata", "SAPHANA", "Netezza");

					ret.ssoAllowed = false;
					ret.multiUserSecurityAllowed = false;
					ret.apiNodeAllowed = false;
					allowDiscoverAutomation(ret);
					setModelExportAllowed(ret, false);
					break;
				case "cloudstacks-discover-2021":
					allowAllDatasets(ret);
					forbidDatasetTypes(ret, "Teradata", "SAPHANA", "Netezza");

					ret.ssoAllowed = false;
					ret.multiUserSecurityAllowed = false;
					ret.apiNodeAllowed = true;
					ret.deployerMaxAPIDeployments = 1;
					allowDiscoverAutomation(ret);
					setModelExportAllowed(ret, false);
					break;
				case "online-discover-fy2023-1":
					allowAllDatasets(ret);
					forbidDatasetTypes(ret, "Teradata", "SAPHANA", "Netezza");

					ret.ssoAllowed = true;
					ret.multiUserSecurityAllowed = false;
					ret.apiNodeAllowed = true;
					ret.deployerMaxAPIDeployments = 1;
					allowDiscoverAutomation(ret);
					setModelExportAllowed(ret, false);
					break;
				case "discover-fy2023-1":
				case "cloudstacks-discover-fy2023-1":
					// As in other cases with several labels, the listed names get identical
					// settings.
					allowAllDatasets(ret);
					// Both offer names share this case.
					forbidDatasetTypes(ret, "Teradata", "SAPHANA", "Netezza");

					ret.ssoAllowed = false;
					ret.multiUserSecurityAllowed = false;
					ret.apiNodeAllowed = false;
					allowDiscoverAutomation(ret);
					setModelExportAllowed(ret, false);
					break;
				case "online-business-fy2023-1":
					allowAllDatasets(ret);
					forbidDatasetTypes(ret, "Teradata", "SAPHANA", "Netezza");

					ret.ssoAllowed = true;
					ret.multiUserSecurityAllowed = false;
					ret.apiNodeAllowed = true;
					ret.deployerMaxAPIDeployments = 5;
					allowFullAutomation(ret);
					setModelExportAllowed(ret, false);
					break;
				case "custom-business-2021":
				case "cloudstacks-business-2021":
				case "business-fy2023-1":
				case "cloudstacks-business-fy2023-1":
					allowAllDatasets(ret);
					forbidDatasetTypes(ret, "Teradata", "SAPHANA", "Netezza");

					ret.ssoAllowed = false;
					ret.multiUserSecurityAllowed = false;
					ret.apiNodeAllowed = true;
					ret.deployerMaxAPIDeployments = 5;
					allowFullAutomation(ret);
					setModelExportAllowed(ret, false);
					break;
				case "custom-enterprise-2021":
				case "cloudstacks-enterprise-2021":
				case "enterprise-fy2023-1":
				case "cloudstacks-enterprise-fy2023-1":
					// Enterprise offers forbid no dataset types.
					allowAllDatasets(ret);

					ret.ssoAllowed = true;
					ret.multiUserSecurityAllowed = true;
					ret.apiNodeAllowed = true;
					ret.projectStandardsAllowed = true;
					allowFullAutomation(ret);
					setModelExportAllowed(ret, true);
					ret.governAllowed = true;
					ret.enterpriseAssetLibraryMaxNumCollections = -1;
					ret.enterpriseProjectsAllowed = true;
					ret.businessAppsAllowed = true;
					break;
				case "data-analytics-foundation-fy2025-1":
				case "data-analytics-fy2025-1":
					allowAllDatasets(ret);
					// Unlike the older offers, Netezza stays allowed here; only Teradata and
					// SAPHANA are removed.
					forbidDatasetTypes(ret, "Teradata", "SAPHANA");

					ret.multiUserSecurityAllowed = true;
					ret.ssoAllowed = false;
					ret.apiNodeAllowed = false;
					allowFullAutomation(ret);
					setModelExportAllowed(ret, false);
					ret.governAllowed = false;
					break;
				case "ai-ml-fy2025-1":
				case "ai-ml-foundation-fy2025-1":
					allowAllDatasets(ret);
					forbidDatasetTypes(ret, "Teradata", "SAPHANA");

					ret.multiUserSecurityAllowed = true;
					ret.ssoAllowed = false;
					ret.apiNodeAllowed = true;
					allowFullAutomation(ret);
					setModelExportAllowed(ret, true);
					ret.governAllowed = false;
					break;
				case "enterprise-ai-fy2025-1":
					// Same settings as the enterprise cases above.
					allowAllDatasets(ret);

					ret.ssoAllowed = true;
					ret.multiUserSecurityAllowed = true;
					ret.apiNodeAllowed = true;
					ret.projectStandardsAllowed = true;
					allowFullAutomation(ret);
					setModelExportAllowed(ret, true);
					ret.governAllowed = true;
					ret.enterpriseAssetLibraryMaxNumCollections = -1;
					ret.enterpriseProjectsAllowed = true;
					ret.businessAppsAllowed = true;
					break;
				// An unknown offer aborts the whole build, so the caller gets no partial status.
				default: throw new IllegalArgumentException("Unrecognized standard offer '"+standardOffer+"', you may need to upgrade this DSS");
			}

			// Add-ons
			if (params.getBoolParam("addons.teradata", false))
				allowDatasetTypes(ret, "Teradata");
			// Add-ons run after the preset. For example, custom-discover-2021 with
			// addons.teradata=true ends with Teradata back in both sets.
			if (params.getBoolParam("addons.saphana", false))
				allowDatasetTypes(ret, "SAPHANA");
			// Add-ons can only turn a feature on; none of them clears a flag.
			if (params.getBoolParam("addons.advancedLLMMesh", false))
				ret.advancedLLMMeshAllowed = true;
			if (params.getBoolParam("addons.standardGovern", false))
				ret.governAllowed = true;
			if (params.getBoolParam("addons.advancedGovern", false)) {
				ret.governAllowed = true;
				ret.governBlueprintDesignerAllowed = true;
			}
			if (params.getBoolParam("addons.stories", false))
				ret.storiesAllowed = true;
			if (params.getBoolParam("addons.advancedAuthentication", false))
				ret.ssoAllowed = true;
			
			// Explicit params win over both the preset and the add-ons. For example,
			// addons.advancedAuthentication=true with features.security.sso=false ends with
			// ssoAllowed false.
			ret.ssoAllowed = params.getBoolParam("features.security.sso", ret.ssoAllowed);
			ret.modelsRawSQLExport = params.getBoolParam("features.models.rawSQLExport", ret.modelsRawSQLExport);            
			ret.modelsPMMLExport = params.getBoolParam("features.models.pmmlExport", ret.modelsPMMLExport);
			ret.modelsJarExport = params.getBoolParam("features.models.jarExport", ret.modelsJarExport);
			ret.modelsExport = params.getBoolParam("features.models.modelExport", ret.modelsExport);
			// If only features.models.pmmlExport is true, modelsExport ends up true even on an
			// offer that disallowed model export.
			ret.modelsExport = ret.isModelExportAllowed();
			ret.apiNodeAllowed = params.getBoolParam("features.apinode", ret.apiNodeAllowed);
			// A value that is not an integer makes parseInt throw NumberFormatException, which
			// aborts the build.
			String maxDeploymentsInLicense = params.getParam("limits.deployerMaxAPIDeployments");
			if (maxDeploymentsInLicense != null) {
				ret.deployerMaxAPIDeployments = Integer.parseInt(maxDeploymentsInLicense);
			}
			ret.governAllowed = params.getBoolParam("features.govern", ret.governAllowed);
			ret.governBlueprintDesignerAllowed = params.getBoolParam("features.govern.blueprintDesigner", ret.governBlueprintDesignerAllowed);
			ret.storiesAllowed = params.getBoolParam("features.stories", ret.storiesAllowed);
			
			ret.projectStandardsAllowed = params.getBoolParam("features.projectStandards", ret.projectStandardsAllowed);
			
		} else {
		
			// get 'allowedDatasetTypes' param, which is the types allowed (ignoring the rest).
			String specifiedDatasetTypes = params.getParam("allowedDatasetTypes");
			// A comma-separated list replaces allowAllDatasets entirely. For example, "S3, SFTP"
			// gives dataset types {S3, SFTP} and connection types {EC2, SSH}.
			if (specifiedDatasetTypes != null) {
				for (String dt : specifiedDatasetTypes.split(",")) {
					dt = dt.trim();
					ret.allowedDatasetTypes.add(dt);
					ret.allowedConnectionTypes.addAll(connectionType(dt));
				}
			} else {
				allowAllDatasets(ret);
			}
			
			// system FS
			ret.allowedConnectionTypes.add("Filesystem");
			
			// get 'forbiddenDatasetTypes' param, which is a list of types
			// forbidden, on top of previous param or "allow all except forbidden ones".
			String forbiddenDatasetTypes = params.getParam("restrictions.forbiddenDatasetTypes");
			// Forbidden types are removed after the allowed ones are added. A list that contains
			// "Filesystem" would also remove the filesystem connection added just above.
			if (forbiddenDatasetTypes != null) {
				for (String dt : forbiddenDatasetTypes.split(",")) {
					dt = dt.trim();
					ret.allowedDatasetTypes.remove(dt);
					ret.allowedConnectionTypes.removeAll(connectionType(dt));
				}
			}
			
			ret.ldapAllowed = params.getBoolParam("features.security.ldap", false);
			ret.ssoAllowed = params.getBoolParam("features.security.sso", false);

			ret.multiUserSecurityAllowed = params.getBoolParam("features.security.multiUserSecurity", false);
			ret.sparkAllowed = params.getBoolParam("features.engines.spark", false);
			ret.sparkMLLibAllowed = params.getBoolParam("features.engines.sparkMLLib", false);
			ret.apiNodeAllowed = params.getBoolParam("features.apinode", false);
			ret.bundlesAllowed = params.getBoolParam("features.automationServer", false);
			// governAllowed defaults to true on this path, while every other feature here defaults
			// to false.
			ret.governAllowed = params.getBoolParam("features.govern", true);
			ret.governBlueprintDesignerAllowed = params.getBoolParam("features.govern.blueprintDesigner", false);
			ret.storiesAllowed = params.getBoolParam("features.stories", false);
			
			ret.projectStandardsAllowed = params.getBoolParam("features.projectStandards", false);
			
			// A missing automationFeaturesVersion reads as "OLD", which matches neither value and
			// so leads to the last branch.
			boolean is2018AutomationFeatures = params.getParam("automationFeaturesVersion", "OLD").equals("2018-1");
			boolean isCustomAutomationFeatures = params.getParam("automationFeaturesVersion", "OLD").equals("custom");
	
			// In the 2018 scheme, features.automation2018 takes precedence over
			// features.liteEditionAutomation.
			if (is2018AutomationFeatures) {
				if (params.getBoolParam("features.automation2018", false)) {
					ret.advancedScenarioStepsAllowed = true;
					ret.temporalTriggerAllowed = true;
					ret.allScenarioTriggersAllowed = true;
					ret.allScenarioReportersAllowed = true;
					ret.advancedMetricsChecksAllowed = true;
				} else if (params.getBoolParam("features.liteEditionAutomation", false)){
					ret.advancedScenarioStepsAllowed = true;
					ret.temporalTriggerAllowed = true;
					ret.allScenarioTriggersAllowed = false;
					ret.allScenarioReportersAllowed = true;
					ret.advancedMetricsChecksAllowed = true;
				} else {
					ret.advancedScenarioStepsAllowed = true;
					ret.temporalTriggerAllowed = false;
					ret.allScenarioTriggersAllowed = false;
					ret.allScenarioReportersAllowed = false;
					ret.advancedMetricsChecksAllowed = false;
				}				
			} else if (isCustomAutomationFeatures) {
				ret.advancedScenarioStepsAllowed = params.getBoolParam("features.automation.advancedScenarioSteps", false);
				ret.temporalTriggerAllowed = params.getBoolParam("features.automation.temporalTrigger", false);
				ret.allScenarioTriggersAllowed = params.getBoolParam("features.automation.advancedTriggers", false);
				ret.allScenarioReportersAllowed = params.getBoolParam("features.automation.reporters", false);
				ret.advancedMetricsChecksAllowed = params.getBoolParam("features.automation.metricsChecks", false);
			} else {
				// Without advancedScenarios, temporal triggers and all reporters are still
				// allowed.
				if (params.getBoolParam("features.advancedScenarios", false)) {
					ret.advancedScenarioStepsAllowed = true;
					ret.temporalTriggerAllowed = true;
					ret.allScenarioTriggersAllowed = true;
					ret.allScenarioReportersAllowed = true;
					ret.advancedMetricsChecksAllowed = true;
				} else {
					ret.advancedScenarioStepsAllowed = false;
					ret.temporalTriggerAllowed = true;
					ret.allScenarioTriggersAllowed = false;
					ret.allScenarioReportersAllowed = true;
					ret.advancedMetricsChecksAllowed = false;
				}			
			}
			// A trial turns on every automation flag, whatever the automation scheme chose above.
			if (ls.ceEntrepriseTrial) {
				ret.advancedScenarioStepsAllowed = true;
				ret.temporalTriggerAllowed = true;
				ret.allScenarioTriggersAllowed = true;
				ret.allScenarioReportersAllowed = true;
				ret.advancedMetricsChecksAllowed = true;
			}

			// User security is on only when the status is neither community nor trial and the
			// license does not restrict global permissions.
			ret.userSecurityAllowed = !ls.community && !ls.ceEntrepriseTrial && !params.getBoolParam("restrictions.globalPermissions", false);
			
			ret.modelsRawSQLExport = params.getBoolParam("features.models.rawSQLExport", false);            
			ret.modelsPMMLExport = params.getBoolParam("features.models.pmmlExport", false);
			ret.modelsJarExport = params.getBoolParam("features.models.jarExport", false);
			ret.modelsExport = params.getBoolParam("features.models.modelExport", false);
			// The same fold as on the offer path: any one of the three specific export flags turns
			// on modelsExport.
			ret.modelsExport = ret.isModelExportAllowed();
			
			ret.advancedLLMMeshAllowed = params.getBoolParam("features.advancedLLMMesh", false);
		}

		// These connection types are added on both paths and after all forbids, so no license
		// param can remove them.
		ret.allowedConnectionTypes.add("OpenAI");
		ret.allowedConnectionTypes.add("AzureOpenAI");
		ret.allowedConnectionTypes.add("AzureAIFoundry");
		ret.allowedConnectionTypes.add("Cohere");
		ret.allowedConnectionTypes.add("MistralAI");
		ret.allowedConnectionTypes.add("Anthropic");
		ret.allowedConnectionTypes.add("Bedrock");
		ret.allowedConnectionTypes.add("MosaicML");
		ret.allowedConnectionTypes.add("VertexAILLM");
		ret.allowedConnectionTypes.add("DatabricksLLM");
		ret.allowedConnectionTypes.add("SnowflakeCortex");
		ret.allowedConnectionTypes.add("StabilityAI");
		ret.allowedConnectionTypes.add("HuggingFaceLocal");
		ret.allowedConnectionTypes.add("HuggingFaceInferenceAPI");
		ret.allowedConnectionTypes.add("CustomLLM");
		ret.allowedConnectionTypes.add("Pinecone");
		ret.allowedConnectionTypes.add("SageMaker-GenericLLM");
		ret.allowedConnectionTypes.add("AzureLLM");
		ret.allowedConnectionTypes.add("AzureAISearch");
		ret.allowedConnectionTypes.add("NVIDIA-NIM");
		ret.allowedConnectionTypes.add("RemoteMCP");
		ret.allowedConnectionTypes.add("SageMaker");
		ret.allowedConnectionTypes.add("AzureML");
		ret.allowedConnectionTypes.add("VertexAIModelDeployment");
		ret.allowedConnectionTypes.add("DatabricksModelDeployment");
		ret.allowedConnectionTypes.add("SharePointOnline");

		String privacyMode = params.getParam("usageData.privacyMode", null);
		if(privacyMode != null) {
			// A name that is not a constant of the enum makes valueOf throw
			// IllegalArgumentException. A missing param leaves udrPrivacyMode null.
			ret.udrPrivacyMode = UsageDataReporting.UsageDataReportingPrivacyMode.valueOf(privacyMode);
		}
		final String reportingMode = params.getParam("usageData.reportingMode");
		// mandatoryMinimalTracking can be set here or by the restriction below, and nothing in
		// this method sets it back to false.
		if("DEFAULT".equals(reportingMode)) {
			ret.mandatoryMinimalTracking = true;
		}
		ret.lockedTracking = params.getBoolParam("restrictions.lockedTracking", false);
		ret.forbiddenTracking = params.getBoolParam("restrictions.forbiddenTracking", false);
		if (params.getBoolParam("restrictions.mandatoryMinimalReporting", false)) {
		    ret.mandatoryMinimalTracking = true;
		}
		return ret;
	}

}
