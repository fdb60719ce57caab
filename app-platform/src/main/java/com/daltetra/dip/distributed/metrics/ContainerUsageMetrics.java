/*
 * Counts containers in three states, dead, pending and ready, alongside a Kubernetes flag.
 * Increments are synchronized so concurrent callers do not lose counts. add returns a new instance
 * and leaves both operands unchanged.
 */
package com.daltetra.dip.distributed.metrics;

public class ContainerUsageMetrics {

    private int nbDead;
    private int nbPending;
    private int nbReady;
    private final boolean isKubernetesEnabled;

    public ContainerUsageMetrics(int nbDead, int nbPending, int nbReady, boolean isKubernetesEnabled) {
        this.nbDead = nbDead;
        this.nbPending = nbPending;
        this.nbReady = nbReady;
        this.isKubernetesEnabled = isKubernetesEnabled;
    }

    public synchronized void incrementDead() {
        nbDead++;
    }

    public synchronized void incrementPending() {
        nbPending++;
    }

    public synchronized void incrementReady() {
        nbReady++;
    }

    public boolean isKubernetesEnabled() {
        return isKubernetesEnabled;
    }

    public ContainerUsageMetrics add(ContainerUsageMetrics other) {
        // Sums each counter and ORs the flag: (1,2,3,false) plus (0,1,1,true) gives (1,3,4,true).
        return new ContainerUsageMetrics(this.nbDead + other.nbDead,
                      this.nbPending + other.nbPending,
                      this.nbReady + other.nbReady,
                        this.isKubernetesEnabled || other.isKubernetesEnabled );
    }

}
