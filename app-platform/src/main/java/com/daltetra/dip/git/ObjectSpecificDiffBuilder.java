/*
 * Makes the tree diffs of BaseDiffBuilder public and adds a tree filter that keeps only files in
 * one folder whose paths begin with a given prefix.
 */
package com.daltetra.dip.git;

import com.daltetra.dip.transactions.git.GitModel;

import java.io.IOException;
import java.util.List;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.eclipse.jgit.treewalk.filter.TreeFilter;

public class ObjectSpecificDiffBuilder extends BaseDiffBuilder {

    public ObjectSpecificDiffBuilder(Git git) {
        super(git);
    }

    public static class DKUPathPrefixFilter extends TreeFilter {
        private String folder;
        private byte[] folderRaw;
        private String prefixInFolder;

        public DKUPathPrefixFilter(String folder, String prefixInFolder) {
            this.folder = folder;
            this.folderRaw = Constants.encode(folder);
            this.prefixInFolder = prefixInFolder;
        }

        @Override
        public TreeFilter clone() {
            return this;
        }

        /**
         * isPathPrefix returning 0 admits the folder, the directories leading to it and entries
         * beneath it; a file there must also start with folder/prefixInFolder. With folder recipes
         * and prefix abc, recipes/abc1.json passes and recipes/def.json fails.
         */
        public boolean include(TreeWalk walker) throws IOException {
            System.out.println("CHECK " + walker.getPathString() + " sT "+ walker.isSubtree());
            if (walker.isSubtree()) {
                return walker.isPathPrefix(folderRaw, folderRaw.length) == 0;
            } else if (walker.isPathPrefix(folderRaw, folderRaw.length) == 0) {
                String complete = folder + "/" + prefixInFolder;
                System.out.println("PASS 11 - check vs "+ complete);
                boolean matches = walker.getPathString().startsWith(complete);
                System.out.println(" ----> M=" + matches);
                return matches;
            } else {
                return false;
            }
        }

        /**
         * Recursive, so the walk enters admitted subtrees and passes their files to include
         * instead of reporting a subtree as one entry.
         */
        public boolean shouldBeRecursive() {
            return true; // We need to enter the right folders! The pathmatcher is just for leaves.
        }
    }

    public List<GitModel.DKUDiffEntry> diffObjectTrees(TreeFilter tf, ObjectId fromTree, ObjectId toTree, boolean nameOnly) throws GitAPIException, IOException {
        return diffTrees(tf, fromTree, toTree, nameOnly);
    }

    /**
     * Diffs the given tree against the working directory.
     */
    public List<GitModel.DKUDiffEntry> diffObjectTrees(TreeFilter tf, ObjectId toTree, boolean nameOnly) throws GitAPIException, IOException {
        return diffTrees(tf, toTree, nameOnly);
    }


}
