/*
 * Describes how to reach one node: an internal URL, an external URL, an optional node id, an admin
 * API key, an SSL trust flag and the node's directory status. The two factories differ only in the
 * id: forSingleNodeInfra always passes null. The id decides whether the label methods append "with
 * id", and canOpenClient combines the status and key checks. All fields are final and compared
 * field by field in equals and hashCode.
 */
package com.daltetra.dip.directory;

import com.daltetra.dip.utils.DKULogger;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public class NodeConnection {

    /**
     * Written to only by canOpenClient, when the admin key is blank.
     */
    public static final DKULogger logger = DKULogger.getLogger("dku.deployer.NodeConnection");

    /**
     * Null for single-node infrastructures; when null, both label methods return the bare URL.
     */
    @Nullable
    public final String automationNodeId;

    public final String url;

    /**
     * Holds url whenever the given external URL is blank, so it is blank only if url is too.
     */
    public final String externalUrl;

    @Nullable
    public final String adminAPIKey;

    public final boolean trustAllSSLCertificates;

    /**
     * A null status means none is known, and canOpenClient then skips the status check entirely.
     */
    @Nullable
    public final NodesDirectory.NodeStatus nodeDirectoryStatus;

    public NodeConnection(String automationNodeId, String url, String externalUrl, String adminAPIKey,
                           boolean trustAllSSLCertificates, NodesDirectory.NodeStatus nodeDirectoryStatus) {
        this.automationNodeId = automationNodeId;
        this.url = url;
        // Fall back to the internal url when no external url is set
        this.externalUrl = StringUtils.isBlank(externalUrl) ? url : externalUrl;
        this.adminAPIKey = adminAPIKey;
        this.trustAllSSLCertificates = trustAllSSLCertificates;
        this.nodeDirectoryStatus = nodeDirectoryStatus;
    }

    /**
     * Use when the infra resource has multiple nodes.
     */
    public static NodeConnection forMultiNodeInfra(@Nonnull String automationNodeId, String url, String externalUrl,
                                                   String adminAPIKey, boolean trustAllSSLCertificates,
                                                   @Nullable NodesDirectory.NodeStatus nodeDirectoryStatus) {
        // The non-null id is what sets this apart from forSingleNodeInfra, so labels from these
        // connections always name the node.
        return new NodeConnection(automationNodeId, url, externalUrl, adminAPIKey, trustAllSSLCertificates, nodeDirectoryStatus);
    }

    public static NodeConnection forSingleNodeInfra(String url, String externalUrl,
                                                    String adminAPIKey, boolean trustAllSSLCertificates,
                                                    @Nullable NodesDirectory.NodeStatus nodeDirectoryStatus) {
        // Without an id, getUrlWithIdIfExists and getExternalUrlWithIdIfExists return the URLs
        // unchanged.
        return new NodeConnection(null, url, externalUrl, adminAPIKey, trustAllSSLCertificates, nodeDirectoryStatus);
    }

    /**
     * For url "U" and id "A" this returns "U with id A"; with no id it returns "U".
     */
    public String getUrlWithIdIfExists() {
        if (this.automationNodeId == null) {
            return this.url;
        }
        return String.format("%s with id %s", this.url, this.automationNodeId);
    }

    public String getExternalUrlWithIdIfExists() {
        if (this.automationNodeId == null) {
            return this.externalUrl;
        }
        return String.format("%s with id %s", this.externalUrl, this.automationNodeId);
    }

    public boolean canOpenClient() {
        // Only RUNNING and NOT_RESPONDING let a client open; NOT_PROVISIONED, STARTING and
        // IN_ERROR return false here without logging.
        if (nodeDirectoryStatus != null && !Objects.equals(NodesDirectory.NodeStatus.RUNNING, nodeDirectoryStatus) && !Objects.equals(NodesDirectory.NodeStatus.NOT_RESPONDING, nodeDirectoryStatus)) {
            return false;
        }

        // A null, empty or whitespace-only key is refused and logged even when the status allows
        // the connection.
        if (StringUtils.isBlank(adminAPIKey)) {
            logger.errorV("The admin key of the node connection for node url %s is blank.", url);
            return false;
        }
        return true;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        NodeConnection that = (NodeConnection) o;
        // Compares all six fields, the admin key included, matching the fields hashed below so
        // equal connections hash alike.
        return trustAllSSLCertificates == that.trustAllSSLCertificates && Objects.equals(nodeDirectoryStatus, that.nodeDirectoryStatus) && Objects.equals(automationNodeId, that.automationNodeId) && Objects.equals(url, that.url) && Objects.equals(externalUrl, that.externalUrl) && Objects.equals(adminAPIKey, that.adminAPIKey);
    }

    @Override
    public int hashCode() {
        return Objects.hash(automationNodeId, url, externalUrl, adminAPIKey, trustAllSSLCertificates, nodeDirectoryStatus);
    }
}
