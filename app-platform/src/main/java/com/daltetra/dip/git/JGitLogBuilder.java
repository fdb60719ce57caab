/*
 * Runs JGit log walks and turns each RevCommit into a GitModel.DKULogEntry through
 * DKULogEntry.fromCommit, passing the same tag map each time. The public methods differ in how
 * they bound the walk: a since..to range with an optional path, a footprint limit, a start commit
 * with a maximum count, a skip to a given commit, a trailing window before a stop commit, or paths
 * alone from the default start.
 */
package com.daltetra.dip.git;

import com.daltetra.dip.transactions.git.GitModel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.LogCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.errors.IncorrectObjectTypeException;
import org.eclipse.jgit.errors.MissingObjectException;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.revwalk.RevCommit;

public class JGitLogBuilder {

    private final Git git;
    /**
     * Keyed by commit id string and handed unchanged to every fromCommit call, including
     * concurrent calls from the parallel stream in build(ObjectId, int, List).
     */
    private final Map<String, Set<GitModel.GitTag>> tagsByCommitId;

    public JGitLogBuilder(Git git, Map<String, Set<GitModel.GitTag>> tagsByCommitId) {
        this.git = git;
        this.tagsByCommitId = tagsByCommitId;
    }

    public List<GitModel.DKULogEntry> build(ObjectId since, ObjectId to, String basePath) throws GitAPIException, IOException {
        Iterable<RevCommit> commits = makeGitLogCall(since, to, basePath);
        List<GitModel.DKULogEntry> ret = new ArrayList<>();
        for (RevCommit rc : commits) {
            ret.add(GitModel.DKULogEntry.fromCommit(rc, tagsByCommitId));
        }
        return ret;
    }

    /**
     * An entry is kept only while the running footprint sum through it is at most limit, yet every
     * commit is still counted for the true count.
     */
    public GitModel.LimitedDKULogEntryList buildLimited(ObjectId since, ObjectId to, long limit, String basePath) throws GitAPIException, IOException {
        Iterable<RevCommit> commits = makeGitLogCall(since, to, basePath);
        GitModel.LimitedDKULogEntryList ret = new GitModel.LimitedDKULogEntryList();
        int count = 0;
        long estimatedFootprint = 0L;
        for (RevCommit rc : commits) {
            GitModel.DKULogEntry c = GitModel.DKULogEntry.fromCommit(rc, tagsByCommitId);
            estimatedFootprint += c.estimatedFootprint();
            if (estimatedFootprint <= limit) {
                ret.add(c);
            }
            // Frees the commit message buffer once fromCommit has read it, so a long walk does not
            // hold every message; this call must stay after the conversion.
            rc.disposeBody();
            ++count;
        }
        ret.setTrueCount(count);
        Logger.getLogger("dip.jgit").info("Found " + count + " commits, estimated footprint " + estimatedFootprint + " bytes (returned=" + ret.size() + ")");
        return ret;
    }

    private Iterable<RevCommit> makeGitLogCall(ObjectId since, ObjectId to, String basePath) throws MissingObjectException, IncorrectObjectTypeException, GitAPIException {
        LogCommand command = git.log();
        // addRange excludes since and everything reachable from it, so the walk lists commits
        // reachable from to but not from since.
        command.addRange(since, to);
        if (!StringUtils.isBlank(basePath)) command.addPath(basePath);
        Iterable<RevCommit> commits = command.call();
        return commits;
    }

    /**
     * Here since is a starting commit, not an exclusion, and a count of 0 leaves the walk
     * unbounded. Conversion runs on a parallel stream, so fromCommit is called from several
     * threads at once.
     */
    public List<GitModel.DKULogEntry> build(ObjectId since, int count, List<String> paths) throws GitAPIException, IOException {
        LogCommand command = git.log();
        if (since != null) {
            command.add(since);

        }
        if (count != 0) {
            command.setMaxCount(count);
        }
        if (paths != null) {
            for (String path : paths) {
                command.addPath(path);
            }
        }
        Iterable<RevCommit> commits = command.call();

        return StreamSupport.stream(commits.spliterator(), true)
                .map(rc -> GitModel.DKULogEntry.fromCommit(rc, tagsByCommitId))
                .collect(Collectors.toList());
    }

    /**
     * Walks from reference, skips commits until since appears, then returns since and the commits
     * after it, at most count in all. With newest-first commits C5..C1, since C3 and count 2, the
     * result is C3, C2; if since never appears the list is empty.
     */
    public List<GitModel.DKULogEntry> buildSince(ObjectId reference, ObjectId since, int count, List<String> paths) throws GitAPIException, IOException {
        LogCommand command = git.log();
        if (reference != null) {
            command.add(reference);
        }
        // The cap is set only without since, because commits skipped before since would count
        // toward it and could end the walk early.
        if (count != 0 && since == null) {
            command.setMaxCount(count);
        }
        if (paths != null) {
            for (String path : paths) {
                command.addPath(path);
            }
        }
        Iterable<RevCommit> commits = command.call();
        List<GitModel.DKULogEntry> ret = new ArrayList<>();
        boolean found = since == null; // if no since, we start immediately
        int currentCount = 0;
        for (RevCommit rc : commits) {
            if (!found && rc.getId().equals(since)) {
                found = true;
            }
            if (!found) {
                continue;
            }
            if (currentCount >= count) {
                break;
            }
            ++currentCount;
            ret.add(GitModel.DKULogEntry.fromCommit(rc, tagsByCommitId));
        }
        return ret;
    }

    /**
     * Result of buildUntil: countUntil is how many walked commits came before the returned window,
     * logEntries the window itself.
     */
    public class LogsUntil {
        public int countUntil;
        public List<GitModel.DKULogEntry> logEntries;
    }

    public LogsUntil buildUntil(ObjectId reference, ObjectId until, int count, List<String> paths) throws GitAPIException, IOException {
        LogCommand command = git.log();
        if (reference != null) {
            command.add(reference);
        }
        if (paths != null) {
            for (String path : paths) {
                command.addPath(path);
            }
        }
        Iterable<RevCommit> commits = command.call();

        List<RevCommit> retCommits = new LinkedList<>();
        LogsUntil logsUntil = new LogsUntil();
        for (RevCommit rc : commits) {
            if (rc.getId().equals(until)) {
                break;
            }
            logsUntil.countUntil++;
            retCommits.add(rc);
            // Keeps only the last count commits seen, which are the oldest ones before until.
            if (retCommits.size() > count) {
                retCommits.remove(0);
            }
        }
        // With six commits walked before until and count 2, the window holds two and countUntil
        // becomes 4. With count 0 each added commit is removed again, so logEntries is empty and
        // countUntil covers the whole walk.
        logsUntil.countUntil -= retCommits.size();
        logsUntil.logEntries = retCommits.stream()
                .map(revCommit -> GitModel.DKULogEntry.fromCommit(revCommit, tagsByCommitId))
                .collect(Collectors.toList());
        return logsUntil;
    }

    /**
     * paths must not be null; with no start added, the log starts from HEAD.
     */
    public List<GitModel.DKULogEntry> build(List<String> paths) throws GitAPIException, IOException {
        LogCommand command = git.log();
        for (String path : paths) {
            command.addPath(path);
        }
        Iterable<RevCommit> commits = command.call();
        List<GitModel.DKULogEntry> ret = new ArrayList<>();
        for (RevCommit rc : commits) {
            ret.add(GitModel.DKULogEntry.fromCommit(rc, tagsByCommitId));
        }
        return ret;
    }
}
