/*
 * Holds the directory of nodes, load balancers, and the ids that pick which node acts as remote
 * deployer, event server and govern node. Each role lookup resolves its id through getById, a
 * linear scan of nodes returning the first match. The "has" methods only check that the id
 * resolves, while the "up" methods also require that node's URL to be non-null. getCurrentNode
 * resolves the running application's own node id and throws if it is blank or absent.
 */
package com.daltetra.dip.directory;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.security.PasswordEncryptionService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class NodesDirectory {
	public static enum NodeType {DSS_DESIGN, DSS_EXECUTION, DSS_DEPLOYER, GOVERN }
	public static class NodeRef {
		public String nodeId;
		public NodeType nodeType;
		public String url;
		public String externalUrl;
		public String adminAPIKey;
		public String eventServerAuthKey;
		public boolean configureDeployerServer;
		public boolean configureEventServer;
		/**
		 * Boxed so it can stay null, which is distinct from an explicit false.
		 */
		public Boolean singleNodeAsInfrastructure;
		
		public NodeStatus status;

		public void encryptFields(PasswordEncryptionService pes) {
			// Only adminAPIKey goes through the service; eventServerAuthKey is left as stored.
			adminAPIKey = pes.encryptIfNotEncryptedOrEmpty(adminAPIKey);
		}

	}
	public static enum NodeStatus {
		NOT_PROVISIONED,
		STARTING,
		RUNNING,
		IN_ERROR,
		NOT_RESPONDING
	}
	public static class LoadBalancerRef {
		public String id;
		/**
		 * Starts as an empty map, so a freshly built reference never has null targets.
		 */
		public Map<String, Set<String>> targets = new HashMap<>();
		public String link;
	}
	
	public boolean enabled;
	public List<NodeRef> nodes = new ArrayList<>();
	public List<LoadBalancerRef> loadBalancers = new ArrayList<>();
	public String remoteDeployerNodeId;
	public String eventServerNodeId;
	public String governNodeId;

	public NodeRef getCurrentNode() {
		final String nodeId = DKUApp.getNodeId();
		// A blank id and an id missing from nodes both end in IllegalArgumentException, with
		// different messages.
		if (StringUtils.isBlank(nodeId)) {
			throw new IllegalArgumentException(
					"Current node does not have a nodeid, can't look it up in the nodes directory");
		}
		return getById(nodeId).orElseThrow(
				() -> new IllegalArgumentException("Current node id not found in directory"));
	}

	public Optional<NodeRef> getById(String nodeId) {
		// Role ids left unset resolve to empty here instead of failing on nodeId.equals.
		if (nodeId == null) return Optional.empty();
		// With duplicate ids the earliest entry in nodes wins.
		return nodes.stream().filter(nr -> nodeId.equals(nr.nodeId)).findFirst();
	}

	private boolean isInstanceUp(String nodeId) {
		Optional<NodeRef> ref = getById(nodeId);
		if (ref.isPresent()) {
			// A node listed with a null URL counts as down.
			return ref.get().url != null;
		} else {
			return false;
		}
	}

	public boolean hasRemoteDeployerNode() {
        return getById(remoteDeployerNodeId).isPresent();
    }

	public boolean isRemoteDeployerInstanceUp() {
		return isInstanceUp(remoteDeployerNodeId);
	}

	public boolean hasEventServerNode() {
        return getById(eventServerNodeId).isPresent();
    }

	public boolean isEventServerInstanceUp() {
		return isInstanceUp(eventServerNodeId);
	}

	public boolean hasGovernNode() {
        return getById(governNodeId).isPresent();
    }

	public boolean isGovernInstanceUp() {
		return isInstanceUp(governNodeId);
	}
	
	public void encryptFields(PasswordEncryptionService pes) {
		nodes.forEach(nr -> nr.encryptFields(pes));
	}
	
}
