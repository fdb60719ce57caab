/*
 * Holds plain data types describing Git state: commit log entries, diffs between commits, tags,
 * authors, remotes, branches and working-tree status. GitTag, GitTagAnnotations and GitAuthor are
 * immutable and are built from JGit objects or an AuthCtx, while most other types are mutable
 * holders with public fields. Commit and diff data flow from JGit RevCommit, RevTag and DiffEntry
 * values into DKULogEntry and DKUDiffEntry. Diff subclasses add these up into line counts, and
 * MultiCommitDiff reduces them to sets of paths. Several types report an estimatedFootprint, a
 * rough size that nests: a diff entry adds its FileChange's estimate, which builds on the fixed
 * base from DiffStatEntry.
 */
package com.daltetra.dip.transactions.git;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.UrlRedactionUtils;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevTag;

public class GitModel {



    /**
     * Keeps a trueCount next to its elements, separate from size(). It starts at 0 and nothing
     * here keeps it in step with the list, so whoever fills the list has to set it.
     */
    public static class LimitedDKULogEntryList extends ArrayList<DKULogEntry> {

        private static final long serialVersionUID = 1L;

        private int trueCount = 0;

        public void setTrueCount(int trueCount) {
            this.trueCount = trueCount;
        }

        public int getTrueCount() {
            return trueCount;
        }
    }

    /**
     * Same pattern as LimitedDKULogEntryList, but for diff entries: trueCount is stored apart from
     * size() and defaults to 0.
     */
    public static class LimitedDKUDiffEntryList extends ArrayList<DKUDiffEntry> {

        private static final long serialVersionUID = 1L;

        private int trueCount = 0;

        public void setTrueCount(int trueCount) {
            this.trueCount = trueCount;
        }

        public int getTrueCount() {
            return trueCount;
        }
    }

    public static class DKULog {
        // list of commits
        public List<DKULogEntry> logEntries;
        public String nextCommit;
        public int countUntil;
    }

    public static class GitTrackingCount {
        public Integer ahead;
        public Integer behind;
    }

    public static class GitRemote {
        public String name; // "origin"
        public String url; // "git@github.com/foo/bar"
    }

    public static class GitFullStatus {
        public List<GitRemote> remotes;
        public GitTrackingCount trackingCount;
        public String currentBranch;

        public String originProjectKey;
        public GitTrackingCount trackingCountWithOriginProject;
    }

    public static class GitBranches {
        public List<String> local = new ArrayList<>();
        public List<String> remote = new ArrayList<>();
    }

    public static class GitReference {
        public String remote; // org@github.com/foo/bar
        public String checkout; // tag, commit, branch
        public String remotePath;
        public String remoteLogin;
        public String remotePassword;
        public String lastHash;
        public Long lastTimestamp;
        public Set<String> conflictingFiles;
        public Set<String> resolvedFiles;
        public String faultyHash;
        public boolean isDirty;

        // Output an anonymized remote url
        public String getSanitizedRemoteUrl() {
            return UrlRedactionUtils.sanitizeHttpUrls(remote);
        }
    }

    public static class GitWorkingTreeStatus {
        public boolean clean;
        public boolean hasUncommittedChanges;
        public Set<String> added;
        public Set<String> changed;
        public Set<String> removed;
        public Set<String> missing;
        public Set<String> modified;
        public Set<String> conflicting;
        public Set<String> untracked;
        public Set<String> untrackedFolders;
    }

    /**
     * Author identity in which name is required, since a null name fails
     * Preconditions.checkNotNull in the constructor, while email may be null.
     */
    public static class GitAuthor {
        /**
         * Shared default author with no email, so getEmailOrName returns "daltetra".
         */
        public static GitAuthor DALTETRA = new GitAuthor("daltetra", null);
        public final String name;
        public final String email;

        public GitAuthor(String name, String email) {
            Preconditions.checkNotNull(name);
            this.name = name;
            this.email = email;
        }

        public GitAuthor(AuthCtx authCtx) {
            this(authCtx.getIdentifier(), authCtx.getUserEmail());
        }


        /**
         * Falls back to name when email is null, empty or only whitespace, because
         * StringUtils.isNotBlank rejects all three; for example ("builder", " ") yields "builder".
         */
        public String getEmailOrName() {
            return StringUtils.isNotBlank(email) ? email : name;
        }

        /**
         * Identity is the name alone: two authors with the same name but different emails are
         * equal, and hashCode hashes only name to match.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            return o instanceof GitAuthor && name.equals(((GitAuthor) o).name);
        }

        @Override
        public int hashCode() {
            return Objects.hash(name);
        }
    }

    public static class GitTagAnnotations {
        public final String message;
        public final long timestamp;
        public final String authorName;
        public final String authorEmail;

        /**
         * Copies the full message and the tagger's name and email from an annotated tag.
         */
        public GitTagAnnotations(RevTag revTag) {
            this.message = revTag.getFullMessage();

            PersonIdent tagIdent = revTag.getTaggerIdent();
            // Going through the tagger's zone does not change the instant, so the result is epoch
            // milliseconds truncated to whole seconds: 1700000000123 ms becomes 1700000000 s, then
            // 1700000000000.
            this.timestamp = tagIdent.getWhen().toInstant().atZone(ZoneId.of(tagIdent.getTimeZone().getID())).toEpochSecond() * 1000L;

            this.authorName = tagIdent.getName();
            this.authorEmail = tagIdent.getEmailAddress();
        }

        @Override
        public String toString() {
            return "GitTagAnnotations{" +
                    "message='" + message + '\'' +
                    ", timestamp=" + timestamp +
                    ", authorName='" + authorName + '\'' +
                    ", authorEmail='" + authorEmail + '\'' +
                    '}';
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            GitTagAnnotations that = (GitTagAnnotations) o;
            return Objects.equals(message, that.message) &&
                    Objects.equals(timestamp, that.timestamp) &&
                    Objects.equals(authorEmail, that.authorEmail) &&
                    Objects.equals(authorName, that.authorName);
        }

        @Override
        public int hashCode() {
            return Objects.hash(authorName, authorEmail, timestamp, message);
        }
    }

    public static class GitTag {
        public final String commitId;
        public final String shortName;
        public final String name;
        public final GitTagAnnotations annotations;
        public final boolean readOnly;

        public static final String DSS_TAG_PREFIX = "dss-";
        public static final String DSS_VERSION_TAG_PREFIX = "dss-version-";
        public static final String BRANCH_TAG_PREFIX = "dss-branched-";

        /**
         * Built from an annotated tag: commitId is the id of the object the tag points to, and
         * annotations are read from the tag itself.
         */
        public GitTag(RevTag revTag) {
            this.commitId = revTag.getObject().getName();
            this.name = revTag.getTagName();
            // shortenRefName strips the refs/tags/ prefix, so refs/tags/v1 becomes v1, and
            // isReadOnly then tests that short form.
            this.shortName = Repository.shortenRefName(revTag.getTagName());
            this.readOnly = isReadOnly(shortName);
            this.annotations = new GitTagAnnotations(revTag);
        }

        /**
         * Built from a lightweight tag ref plus the commit it resolves to; such tags carry no
         * annotations, so that field stays null.
         */
        public GitTag(Ref ref, RevCommit revCommit) {
            this.commitId = revCommit.getName();
            this.name = ref.getName();
            this.shortName = Repository.shortenRefName(ref.getName());
            this.readOnly = isReadOnly(shortName);
            this.annotations = null;
        }

        /**
         * Both other prefix constants begin with DSS_TAG_PREFIX, so version and branched tags are
         * read-only too: dss-version-2 gives true, v2 gives false.
         */
        public static boolean isReadOnly(String shortName) {
            // Only dss-* tags are read-only
            return shortName.startsWith(DSS_TAG_PREFIX);
        }

        @Override
        public String toString() {
            return "GitTag{" +
                    "commitId='" + commitId + '\'' +
                    ", shortName='" + shortName + '\'' +
                    ", name='" + name + '\'' +
                    ", annotations=" + annotations +
                    ", readOnly=" + readOnly +
                    '}';
        }

        /**
         * Equality ignores shortName and readOnly, which both derive from name, so it stays
         * consistent with a hashCode that includes shortName.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            GitTag gitTag = (GitTag) o;
            return Objects.equals(annotations, gitTag.annotations) &&
                    Objects.equals(commitId, gitTag.commitId) &&
                    Objects.equals(name, gitTag.name);
        }

        @Override
        public int hashCode() {
            return Objects.hash(commitId, shortName, name, annotations);
        }
    }

    public static class FileChange extends DiffStatEntry {
        public String s = "";
        public List<String> c = new ArrayList<>();

        /**
         * Adds to the base of 40 a fixed 6, the length of s, and for each element of c 4 plus its
         * length, with null elements costing only the 4. For s = "ab" and c = ["xyz", null] this
         * gives 40 + 6 + 2 + 4 + 3 + 4 = 59. s must stay non-null because its length is read
         * directly.
         */
        @Override
        public long estimatedFootprint() {
            long l = super.estimatedFootprint();
            l += 2 * 3; // estimated overhead of the objects

            l += this.s.length();
            for (String x : this.c) {
                l += 2 * 2; // estimated overhead of the string object
                if (x == null) {
                    continue;
                }
                l += x.length(); // add the length
            }
            return l;
        }
    }

    public static class DiffSummary {
        public Set<String> added = Sets.newHashSet();
        public Set<String> modified = Sets.newHashSet();
        public Set<String> deleted = Sets.newHashSet();
        public Set<String> authors = Sets.newHashSet();
        public Set<String> ignored = Sets.newHashSet();

        /**
         * Removes from added, modified and deleted any path containing .ipynb_checkpoints
         * anywhere, as a plain substring match; authors and ignored are left untouched.
         */
        public void cleanJupyterLabCheckpointFiles() {
            Predicate<String> isCheckPoint = s -> s.contains(".ipynb_checkpoints");
            added.removeIf(isCheckPoint);
            modified.removeIf(isCheckPoint);
            deleted.removeIf(isCheckPoint);
        }
    }

    public static abstract class Diff {
        public List<DKUDiffEntry> diffEntries;
        public int addedLines = 0;
        public int removedLines = 0;
        public int changedFiles = 0;

        /**
         * Adds onto the current counter values instead of resetting them, so it expects them at 0
         * and diffEntries already set. Every entry counts as a changed file, but only entries with
         * a fileChange add lines: entries (+3/-1) and (no fileChange) give addedLines 3,
         * removedLines 1, changedFiles 2.
         */
        public void computeStats() {
            for (DKUDiffEntry diffEntry: diffEntries) {
                if (diffEntry.fileChange != null) {
                    addedLines += diffEntry.fileChange.addedLines;
                    removedLines += diffEntry.fileChange.removedLines;
                }
                changedFiles += 1;
            }
        }
    }

    public static class SingleCommitObjectDiff extends Diff {
        public String projectKey;
        public DKULogEntry commit;
        public boolean isRevertable = true;
    }

    /**
     * Represent the difference between two commits
     */
    public static class MultiCommitDiff extends Diff {
        public DKULogEntry commitFrom;
        public DKULogEntry commitTo;

        /**
         * Sorts each entry into a path set by change type. ADD and MODIFY record newPath, DELETE
         * records oldPath, and RENAME records oldPath as deleted and newPath as added, so a.py
         * renamed to b.py shows up in both sets. Other types such as COPY add nothing, authors and
         * ignored stay empty, and the sets drop duplicate paths.
         */
        public MultiCommitDiffSummary summarize() {
            MultiCommitDiffSummary ret = new MultiCommitDiffSummary();
            ret.commitFrom = commitFrom;
            ret.commitTo = commitTo;
            for (DKUDiffEntry e: diffEntries) {
                if (e.changeType == DiffEntry.ChangeType.ADD) {
                    ret.added.add(e.newPath);
                } else if (e.changeType == DiffEntry.ChangeType.DELETE) {
                    ret.deleted.add(e.oldPath);
                } else if (e.changeType == DiffEntry.ChangeType.MODIFY) {
                    ret.modified.add(e.newPath);
                } else if (e.changeType == DiffEntry.ChangeType.RENAME) {
                    ret.deleted.add(e.oldPath);
                    ret.added.add(e.newPath);
                }
            }
            return ret;
        }
    }

    public static class MultiCommitDiffSummary extends DiffSummary {
        public DKULogEntry commitFrom;
        public DKULogEntry commitTo;
    }

    public static class DiffStatEntry {
        public int addedLines;
        public int removedLines;

        /**
         * A fixed base of 40 for every entry whatever its counts; FileChange adds its own terms on
         * top.
         */
        public long estimatedFootprint() {
            return 4 * 10;
        }

        /**
         * True only when both counts are 0, so an entry with +0/-1 is not empty.
         */
        public boolean isEmpty() {
            return addedLines == 0 && removedLines == 0;
        }
    }

    public static class DKUDiffEntry {
        public DiffEntry.ChangeType changeType;
        public String oldPath;
        public String newPath;
        public FileChange fileChange;

        /**
         * Sums a fixed 60, both path lengths (null or empty counts as 0), 10 when changeType is
         * set, and the FileChange estimate if present. A MODIFY of a.txt to a.txt with no
         * fileChange gives 50 + 10 + 5 + 5 + 10 = 80.
         */
        public long estimatedFootprint() {
            long s = 5 * 10;
            s += 2 * 5; // estimated overhead of the string object
            s += StringUtils.defaultIfEmpty(oldPath, "").length();
            s += StringUtils.defaultIfEmpty(newPath, "").length();
            if (changeType != null) {
                s += 10; // estimated overhead for the enum field
            }

            if (fileChange != null) {
                s += fileChange.estimatedFootprint();
            }

            return s;
        }
    }

    public static class DKULogEntry {
        public String author;
        public long timestamp;
        public String commitId;
        public String message;
        public Set<GitTag> tags;

        /**
         * Commit time is whole seconds since the epoch, so it is scaled to milliseconds. Tags are
         * looked up by the full commit id, and a null map or a missing id yields the shared
         * immutable empty set.
         */
        public static DKULogEntry fromCommit(RevCommit revCommit, Map<String, Set<GitTag>> tags) {
            DKULogEntry ret = new DKULogEntry();
            ret.commitId = revCommit.getId().getName();
            ret.author = revCommit.getAuthorIdent().getName();
            ret.timestamp = 1000L * revCommit.getCommitTime();
            ret.message = revCommit.getFullMessage();
            ret.tags = tags != null ? tags.getOrDefault(ret.commitId, Collections.emptySet()) : Collections.emptySet();
            return ret;
        }

        /**
         * Holds only a commit id: author, message and tags stay null and timestamp stays 0.
         */
        public static DKULogEntry fakeCommit(String commitId) {
            DKULogEntry ret = new DKULogEntry();
            ret.commitId = commitId;
            return ret;
        }

        /**
         * Needs non-null author and commitId, which fromCommit sets, while a null or empty message
         * counts as 0; tags are not counted.
         */
        public long estimatedFootprint() {
            long s = 5 * 10;
            s += 2 * 5; // estimated overhead of the string object
            s += author.length();
            s += commitId.length();
            s += StringUtils.defaultIfEmpty(message, "").length();
            return s;
        }
    }
}
