/*
 * Declares one public list of Boolean values per permission kind: admin rights, project creation,
 * workspaces, data collections, code environments, clusters, code studio templates, plugins,
 * library folders, safe and unsafe code, connections, published services and projects, root folder
 * writes, web content, the feature store and the enterprise asset library. The class has no
 * methods, so callers read and write these lists directly.
 */
package com.daltetra.dip.security;

import java.util.ArrayList;
import java.util.List;

/**
 * Each field is public, mutable and starts as an empty list. Nothing here keeps the lists the same
 * length or ties their positions together, so any code that fills them must keep them in step
 * itself.
 */
public class AuthorizationMatrixBase {
    public List<Boolean> admin = new ArrayList<>();

    public List<Boolean> mayCreateProjects = new ArrayList<>();
    public List<Boolean> mayCreateProjectsUsingTemplates = new ArrayList<>();
    public List<Boolean> mayCreateProjectsUsingMacros = new ArrayList<>();

    public List<Boolean> mayCreateWorkspaces = new ArrayList<>();
    public List<Boolean> mayShareToWorkspaces = new ArrayList<>();
    public List<Boolean> mayCreateDataCollections = new ArrayList<>();
    public List<Boolean> mayPublishToDataCollections = new ArrayList<>();
    public List<Boolean> mayCreateCodeEnvs = new ArrayList<>();
    public List<Boolean> mayManageCodeEnvs = new ArrayList<>();
    public List<Boolean> mayCreateClusters = new ArrayList<>();
    public List<Boolean> mayManageClusters = new ArrayList<>();
    public List<Boolean> mayCreateCodeStudioTemplates = new ArrayList<>();
    public List<Boolean> mayManageCodeStudioTemplates = new ArrayList<>();
    public List<Boolean> mayDevelopPlugins = new ArrayList<>();
    public List<Boolean> mayEditLibFolders = new ArrayList<>();
    public List<Boolean> mayManageUDM = new ArrayList<>();

    /**
     * The code permissions sit in their own block, apart from the creation and management
     * permissions above them.
     */
    public List<Boolean> mayWriteUnsafeCode = new ArrayList<>();
    public List<Boolean> mayWriteSafeCode = new ArrayList<>();
    public List<Boolean> mayCreateAuthenticatedConnections = new ArrayList<>();
    public List<Boolean> mayCreatePublishedAPIServices = new ArrayList<>();
    public List<Boolean> mayCreatePublishedProjects = new ArrayList<>();
    public List<Boolean> mayWriteInRootProjectFolder = new ArrayList<>();
    public List<Boolean> mayCreateActiveWebContent = new ArrayList<>();
    public List<Boolean> mayManageFeatureStore = new ArrayList<>();
    
    public List<Boolean> mayManageEnterpriseAssetLibrary = new ArrayList<>();
    public List<Boolean> mayCreateEnterpriseAssetCollections = new ArrayList<>();
}
