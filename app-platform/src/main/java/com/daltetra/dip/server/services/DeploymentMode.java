package com.daltetra.dip.server.services;

/**
 * Enum indicating to DSS its environment.
 */
public enum DeploymentMode {
    /**
     * Which environment this instance runs in.
     */
    CLOUD,
    CLOUDSTACKS,
    CUSTOM
}
