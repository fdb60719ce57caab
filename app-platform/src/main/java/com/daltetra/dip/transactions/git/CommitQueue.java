/*
 * Holds pending commit definitions, each with a due time, and hands them to an IGitManager when
 * they are flushed. scheduleOrExecCommit either commits at once or queues a definition, replacing
 * any equal one already queued so that a repeated request pushes the due time back. commitExpired
 * writes the queued commits whose time has passed, and commitIfAliasedButNotEquals writes queued
 * commits whose paths overlap with a new but different definition. commitAll writes everything.
 * All public methods synchronize on the queue, which guards the shared commits list.
 */
package com.daltetra.dip.transactions.git;

import com.daltetra.dip.transactions.fs.RelFile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class CommitQueue {
    public static class ScheduledCommit {
        public final CommitDef def;
        /**
         * Absolute due time in epoch milliseconds: the current time plus the requested delay.
         */
        public final long scheduledTime;

        ScheduledCommit(CommitDef def, long time) {
            this.def = def;
            this.scheduledTime = time;
        }
    }

    private final List<ScheduledCommit> commits = new ArrayList<ScheduledCommit>();
    private final IGitManager gitManager;

    public CommitQueue(IGitManager gitManager) {
        this.gitManager = gitManager;
    }

    /**
     * Returns queued commits having at least one file related to a file of def by isAncestorOf in
     * either direction. It reads the changes set of both definitions, so it works on file-based
     * definitions.
     */
    private List<ScheduledCommit> findAliased(CommitDef def) {
        List<ScheduledCommit> out = new ArrayList<ScheduledCommit>();
        for (ScheduledCommit sc : commits) {
            boolean alias = false;
            for (RelFile rf1 : sc.def.changes) {
                for (RelFile rf2 : def.changes) {
                    // Aliased when one file is an ancestor of the other
                    if (rf1.isAncestorOf(rf2) || rf2.isAncestorOf(rf1)) {
                        alias = true;
                        break;
                    }
                }
            }
            if (alias) {
                out.add(sc);
            }
        }
        return out;
    }

    private List<ScheduledCommit> findExpired() {
        long now = System.currentTimeMillis();
        List<ScheduledCommit> out = new ArrayList<ScheduledCommit>();
        for (ScheduledCommit sc : commits) {
            // A due time equal to now counts as expired. An entry due at T+5000 is picked up by
            // any check made at or after T+5000.
            if (sc.scheduledTime <= now) {
                out.add(sc);
            }
        }
        return out;
    }

    private List<ScheduledCommit> findSimilar(CommitDef def) {
        List<ScheduledCommit> out = new ArrayList<ScheduledCommit>();
        for (ScheduledCommit sc : commits) {
            if (sc.def.equals(def)) {
                out.add(sc);
            }
        }
        return out;
    }

    /**
     * findAliased returns a new list, so entries can be removed from commits inside this loop
     * without breaking iteration. Each entry is removed before its commit runs, so if commit
     * throws, that entry is already gone and later aliased entries stay queued.
     */
    public synchronized void commitIfAliasedButNotEquals(CommitDef def) throws IOException {
        List<ScheduledCommit> aliasedDifferent = findAliased(def);
        for (ScheduledCommit sc : aliasedDifferent) {
            if (!def.equals(sc.def)) {
                commits.remove(sc);
                logger.debug("Flushed Git commit:\n" + sc.def);
                gitManager.commit(sc.def);
            }
        }
    }

    public synchronized void scheduleOrExecCommit(CommitDef def, long delayMillis) throws IOException {
        // Rescheduling works like a debounce. A commit first queued at T-1000 with a 5000 ms delay
        // was due at T+4000; asking again at T with the same delay removes it and queues it due at
        // T+5000.
        boolean removed = false;

        // If we have already scheduled exactly the same commit, delete it
        for (ScheduledCommit sc : findSimilar(def)) {
            logger.debug("Re-scheduled Git commit in " + delayMillis + "ms:\n" + sc.def);
            commits.remove(sc);
            removed = true;
        }

        // Only a delay of exactly zero commits now, and in that case any equal copy removed above
        // is dropped rather than run twice. A negative delay is queued with a past due time and
        // runs at the next commitExpired.
        if (delayMillis == 0){
            logger.debug("Executing Git commit:\n" + def);
            gitManager.commit(def);
        } else {
            if (!removed) {
                logger.debug("Scheduled Git commit in " + delayMillis + "ms:\n" + def);
            }
            // The new entry is appended, so the list keeps insertion order and later flushes run
            // in that order.
            ScheduledCommit sd = new ScheduledCommit(def, System.currentTimeMillis() + delayMillis);
            commits.add(sd);
        }
    }

    public synchronized boolean hasExpired() {
        return !findExpired().isEmpty();
    }

    public synchronized void commitExpired() throws IOException {
        List<ScheduledCommit> expired = findExpired();
        for (ScheduledCommit sc : expired) {
            commits.remove(sc);
            logger.debug("Executed expired Git commit:\n" + sc.def);
            gitManager.commit(sc.def);
        }
    }

    /**
     * Commit all pending changes regardless of their schedule.
     */
    public synchronized void commitAll() throws IOException {
        // The list is cleared after the loop rather than entries being removed during it, because
        // removing from this ArrayList inside a for-each over it would throw
        // ConcurrentModificationException.
        for (ScheduledCommit sc : commits) {
            logger.debug("Executed Git commit:\n" + sc.def);
            gitManager.commit(sc.def);
        }
        commits.clear();
    }

    private static final Logger logger = Logger.getLogger(CommitQueue.class);
}
