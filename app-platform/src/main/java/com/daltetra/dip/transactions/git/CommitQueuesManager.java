/*
 * Routes commit definitions to the CommitQueue that an ICommitQueuesBehavior chooses for each one,
 * and forwards expiry checks and closing to that behavior. Every public method is synchronized on
 * the manager, so callers are serialized across all queues. The global behavior sends every
 * definition to a single shared queue backed by one IGitManager.
 */
package com.daltetra.dip.transactions.git;

import java.io.IOException;
import java.util.List;

import org.apache.log4j.Logger;

public class CommitQueuesManager implements AutoCloseable {
    private ICommitQueuesBehavior commitQueuesBehavior;

    public CommitQueuesManager(ICommitQueuesBehavior commitQueuesBehavior) {
        this.commitQueuesBehavior = commitQueuesBehavior;
    }

    public ICommitQueuesBehavior getCommitQueuesBehavior(){
        return commitQueuesBehavior;
    }

    /**
     * For each definition in list order, commits the entries on that definition's queue whose
     * paths overlap with it but which differ from it.
     */
    public synchronized void flushPreviousCommits(List<? extends CommitDef> defs) throws IOException {
        for (CommitDef def: defs){
            commitQueuesBehavior.getQueue(def).commitIfAliasedButNotEquals(def);
        }
   }

    /**
     * An empty list does nothing. A zero delay commits each definition immediately in list order,
     * and a positive one queues each definition on its own chosen queue.
     */
    public synchronized void scheduleOrExecCommit(List<? extends CommitDef> defs, long delayMillis) throws IOException {
        for (CommitDef def: defs){
            commitQueuesBehavior.getQueue(def).scheduleOrExecCommit(def, delayMillis);
        }
    }

    /**
     * Expiry is checked by the behavior, which decides how many queues to look at.
     */
    public synchronized boolean hasExpired(){
        return commitQueuesBehavior.hasExpired();
    }

    public synchronized void commitExpired() throws IOException {
        commitQueuesBehavior.commitExpired();
    }

    /**
     * Close runs at most once: the behavior is set to null afterwards, so a second call returns
     * without effect.
     */
    @Override
    public synchronized void close() throws IOException {
        if (commitQueuesBehavior != null){
            commitQueuesBehavior.close();
            commitQueuesBehavior = null;
        }
    }

    // --------------------------------------
    // -- abstraction
    // --------------------------------------
    public interface ICommitQueuesBehavior extends AutoCloseable {
        IGitManager getGitManager();
        /**
         * Chooses which queue a definition goes to; the manager calls it on every scheduling and
         * flush request.
         */
        CommitQueue getQueue(CommitDef def);
        boolean hasExpired();
        void commitExpired() throws IOException;
        void flushPendingCommits(String projectKey) throws IOException;
        @Override
        void close() throws IOException;
    }

    // ----------------------------------------
    // --  Global behavior
    // ----------------------------------------
    public static class GlobalCommitQueuesBehavior implements ICommitQueuesBehavior {
        private IGitManager manager;
        private CommitQueue queue;

        public GlobalCommitQueuesBehavior(IGitManager manager) {
            this.manager = manager;
            this.queue = new CommitQueue(manager);
        }

        @Override
        public IGitManager getGitManager() {
            return manager;
        }

        /**
         * The definition is ignored, so all commits share one queue and are compared, aliased and
         * flushed together.
         */
        @Override
        public CommitQueue getQueue(CommitDef def) {
            return queue;
        }

        @Override
        public boolean hasExpired() {
            return queue.hasExpired();
        }

        @Override
        public void commitExpired() throws IOException {
            queue.commitExpired();
        }

        @Override
        public void flushPendingCommits(String projectKey) {
            // Nothing to flush in global mode
        }

        @Override
        public void close() throws IOException {
            // Setting the manager to null after closing it makes a repeated close do nothing.
            if (manager != null){
                manager.close();
                manager = null;
            }
        }
    }

    private static final Logger logger = Logger.getLogger(CommitQueuesManager.class);
}
