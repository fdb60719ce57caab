/*
 * Turns JGit diffs into GitModel.DKUDiffEntry lists and FileChange values for several pairs of
 * sides: two trees, a tree against the working directory, the index against the working directory,
 * one commit against its first parent, and two plain strings. The tree-based methods list
 * DiffEntry values through a DiffCommand and hand each one to the shared DKUDiffFormatter, which
 * renders and trims the patch text. The working-copy and single-commit methods render into one
 * reused buffer and pass its bytes to that formatter's formatFileChange. Every diff method except
 * diffStrings reads the repository through git, so git must be set by the Git constructor first.
 */
package com.daltetra.dip.git;

import com.daltetra.dip.transactions.git.GitModel;
import com.daltetra.dip.utils.ErrorContext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.jgit.api.DiffCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.diff.DiffFormatter;
import org.eclipse.jgit.diff.EditList;
import org.eclipse.jgit.diff.HistogramDiff;
import org.eclipse.jgit.diff.RawText;
import org.eclipse.jgit.diff.RawTextComparator;
import org.eclipse.jgit.dircache.DirCacheIterator;
import org.eclipse.jgit.errors.IncorrectObjectTypeException;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.treewalk.CanonicalTreeParser;
import org.eclipse.jgit.treewalk.EmptyTreeIterator;
import org.eclipse.jgit.treewalk.FileTreeIterator;
import org.eclipse.jgit.treewalk.filter.TreeFilter;

public class BaseDiffBuilder {
    protected Git git;
    /**
     * Shared by every diff method, so settings made on it through getDiffFormatter, such as
     * statsOnly, apply to every later result.
     */
    private DKUDiffFormatter diffFormatter;

    public BaseDiffBuilder(Git git) {
        this.git = git;
        this.diffFormatter = new DKUDiffFormatter(git);
    }

    /**
     * Leaves git null; of the diff methods only diffStrings can run on an instance built this way.
     */
    public BaseDiffBuilder() {
        this.diffFormatter = new DKUDiffFormatter(null);
    }

    public DKUDiffFormatter getDiffFormatter() {
        return this.diffFormatter;
    }

    /**
     * Both ids must name tree objects, not commits, since CanonicalTreeParser.reset throws
     * IncorrectObjectTypeException otherwise. A null filter leaves the DiffCommand unfiltered, so
     * every changed path is listed.
     */
    private List<DiffEntry> makeGitDiffCall(TreeFilter tf, ObjectId fromTree, ObjectId toTree) throws IncorrectObjectTypeException, IOException, GitAPIException {
        ObjectReader reader = git.getRepository().newObjectReader();
        CanonicalTreeParser oldTreeIter = new CanonicalTreeParser();
        oldTreeIter.reset(reader, fromTree);

        CanonicalTreeParser newTreeIter = new CanonicalTreeParser();
        newTreeIter.reset(reader, toTree);

        DiffCommand dc = git.diff().setOldTree(oldTreeIter).setNewTree(newTreeIter);
        if (tf != null) dc = dc.setPathFilter(tf);
        List<DiffEntry> listDiffs = dc.call();
        return listDiffs;
    }

    /**
     * Only the old side is set, so DiffCommand compares it with the files in the working
     * directory; despite its name, toTree is the older side of the result.
     */
    private List<DiffEntry> makeGitDiffCall(TreeFilter tf, ObjectId toTree) throws IOException, GitAPIException {
        ObjectReader reader = git.getRepository().newObjectReader();
        CanonicalTreeParser oldTree = new CanonicalTreeParser();
        oldTree.reset(reader, toTree);
        DiffCommand dc = git.diff().setOldTree(oldTree);
        if (tf != null) dc = dc.setPathFilter(tf);
        List<DiffEntry> listDiffs = dc.call();
        return listDiffs;
    }

    protected List<GitModel.DKUDiffEntry> diffTrees(TreeFilter tf, ObjectId fromTree, ObjectId toTree, boolean nameOnly) throws GitAPIException, IOException {
        List<GitModel.DKUDiffEntry> ret = new ArrayList<>();

        List<DiffEntry> listDiffs = makeGitDiffCall(tf, fromTree, toTree);
        for (DiffEntry diff : listDiffs) {
            ret.add(this.diffFormatter.buildDiffEntry(diff, nameOnly));
        }

        return ret;
    }

    protected List<GitModel.DKUDiffEntry> diffTrees(TreeFilter tf, ObjectId toTree, boolean nameOnly) throws GitAPIException, IOException {
        List<GitModel.DKUDiffEntry> ret = new ArrayList<>();

        List<DiffEntry> listDiffs = makeGitDiffCall(tf, toTree);
        for (DiffEntry diff : listDiffs) {
            ret.add(this.diffFormatter.buildDiffEntry(diff, nameOnly));
        }

        return ret;
    }

    /**
     * Builds the full diff of every entry, but adds an entry only while the running footprint
     * total, including that entry, stays at or under limit; the total is never reset. With limit
     * 100 and footprints 40, 50, 30 the sums are 40, 90, 120, so two entries are returned and the
     * true count is 3.
     */
    protected GitModel.LimitedDKUDiffEntryList diffTreesLimited(TreeFilter tf, ObjectId fromTree, ObjectId toTree, long limit) throws GitAPIException, IOException {
        GitModel.LimitedDKUDiffEntryList ret = new GitModel.LimitedDKUDiffEntryList();

        List<DiffEntry> listDiffs = makeGitDiffCall(tf, fromTree, toTree);
        int count = 0;
        long estimatedFootprint = 0;
        for (DiffEntry diff : listDiffs) {
            GitModel.DKUDiffEntry entry = this.diffFormatter.buildDiffEntry(diff, false);
            estimatedFootprint += entry.estimatedFootprint();
            if (estimatedFootprint <= limit) {
                ret.add(entry);
            }
            ++count;
        }
        // Records the number of entries seen, kept or not, next to the possibly shorter returned
        // list.
        ret.setTrueCount(count);
        Logger.getLogger("dip.jgit").info("Found " + count + " diffs, estimated footprint " + estimatedFootprint + " bytes (returned=" + ret.size() + ")");
        return ret;
    }

    public List<GitModel.DKUDiffEntry> diffWorkingCopy(TreeFilter tf) throws IOException {
        List<GitModel.DKUDiffEntry> ret = new ArrayList<>();

        Repository repository = git.getRepository();

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try (DiffFormatter df = new DiffFormatter(baos)) {
            df.setRepository(repository);
            df.setPathFilter(tf);

            // The index is the old side and the working-directory files the new side, so only
            // changes not yet staged appear.
            List<DiffEntry> result = df.scan(new DirCacheIterator(repository.readDirCache()),
                    new FileTreeIterator(repository));

            for (DiffEntry diffEntry : result) {
                GitModel.DKUDiffEntry out = new GitModel.DKUDiffEntry();
                out.changeType = diffEntry.getChangeType();
                out.oldPath = diffEntry.getOldPath();
                out.newPath = diffEntry.getNewPath();
                // Flushing before reading the buffer and resetting it afterwards keeps each
                // entry's bytes apart; without the reset the next file change would also hold this
                // patch's lines.
                df.format(diffEntry);
                df.flush();

                out.fileChange = diffFormatter.formatFileChange(baos.toByteArray());

                baos.reset();
                ret.add(out);
            }
        }

        return ret;
    }

    public List<GitModel.DKUDiffEntry> diffSingleCommit(TreeFilter tf, RevCommit commit) throws IOException
    {
        List<GitModel.DKUDiffEntry> ret = new ArrayList<>();

        Repository repository = git.getRepository();

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try (DiffFormatter df = new DiffFormatter(baos))
        {
            df.setRepository(repository);
            if (tf != null) {
                df.setPathFilter(tf);
            }
            List<DiffEntry> result = null;

            try (RevWalk rw = new RevWalk(repository))
            {
                RevCommit parent = null;
                // Only the first parent is used, so a merge commit is shown against its first
                // parent alone.
                if (commit.getParentCount() > 0 && commit.getParent(0) != null)
                {
                    // Parsing the parent through the walk loads its headers, so getTree below
                    // returns the parent's tree even when the commit passed in holds only bare
                    // parent ids.
                    parent = rw.parseCommit(commit.getParent(0).getId());
                }

                if (parent == null)
                {
                    // commit is the first one in the history. We want to compare it to a blank space.
                    result =  df.scan(new EmptyTreeIterator(),
                            new CanonicalTreeParser(null, rw.getObjectReader(), commit.getTree()));

                }
                else
                {
                    result = df.scan(parent.getTree(), commit.getTree());
                }
            }

            for (DiffEntry diffEntry : result) {
                GitModel.DKUDiffEntry out = new GitModel.DKUDiffEntry();
                out.changeType = diffEntry.getChangeType();
                out.oldPath = diffEntry.getOldPath();
                out.newPath = diffEntry.getNewPath();
                df.format(diffEntry);
                df.flush();

                out.fileChange = diffFormatter.formatFileChange(baos.toByteArray());

                baos.reset();
                ret.add(out);
            }
        }

        return ret;
    }

    /**
     * Null on either side is rejected before any work; the strings become bytes in the platform
     * default charset and are compared line by line with HistogramDiff and exact line equality.
     */
    public GitModel.FileChange diffStrings(String s1, String s2) throws IOException {
        if (s1 == null) {
            throw ErrorContext.iae("null provided for comparison as a string before");
        }
        if (s2 == null) {
            throw ErrorContext.iae("null provided for comparison as a string after");
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        try (DiffFormatter df = new DiffFormatter(baos)) {
            RawText rt1 = new RawText(s1.getBytes());
            RawText rt2 = new RawText(s2.getBytes());
            EditList diffList = new EditList();
            diffList.addAll(new HistogramDiff().diff(RawTextComparator.DEFAULT, rt1, rt2));
            df.format(diffList, rt1, rt2);
            df.flush();
        }

        // Line indexes start at 1, so start 0 keeps every line; formatting an edit list writes
        // hunks with no file header, so there is nothing to strip.
        return diffFormatter.formatFileChange(baos.toByteArray(), 0);
    }
}
