/*
 * Keeps an in-memory overlay over a read-only filesystem: every write, deletion and directory
 * creation is recorded as a node in a path-sorted map, and every query checks that map before
 * falling back to the base. Each operation starts with longestPrefix, which finds the nearest
 * recorded path at or above the query. If one exists, the map alone decides the answer, because a
 * deletion node hides everything below it and a directory node created here has all of its
 * contents recorded in the map. Each node stores both its current type and the base type it
 * replaced, which buildJournal turns into deleted, created and written entries. moveFile builds
 * its result in a copy and swaps in that copy's map at the end.
 */
package com.daltetra.dip.transactions.fs.imfs;

import com.daltetra.dip.transactions.fs.BlackHoleFS;
import com.daltetra.dip.transactions.fs.FileContent;
import com.daltetra.dip.transactions.fs.FileContentFactory;
import com.daltetra.dip.transactions.fs.Journal;
import com.daltetra.dip.transactions.fs.ReadWriteFSBase;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.ifaces.ReadOnlyFS;
import com.daltetra.dip.transactions.fs.ifaces.RelFileAttribute;
import com.daltetra.dip.transactions.fs.ifaces.RelFileAttribute.FileType;
import com.daltetra.dip.transactions.fs.utils.FSUtils;
import com.daltetra.dss.shadelib.com.google.common.collect.Lists;
import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import org.apache.commons.lang3.mutable.MutableObject;

public class InMemoryDiff extends ReadWriteFSBase {

    /**
     * Filesystem consulted for any path that has no node at or above it in diffMap.
     */
    private final ReadOnlyFS base;

    private final FileContentFactory fileContentFactory;

    /**
     * Marker that sorts after every path it is an ancestor of, so that tailMap(new EndMark(d),
     * false) starts just past d's recorded subtree.
     */
    static class EndMark extends RelFile {
        public EndMark(RelFile rf) {
            super(rf);
        }
    }

    /**
     * EndMark keys compare after their own descendants; every other pair uses the natural RelFile
     * order. For example, EndMark(a/b) against a/b/c returns 1, while against a/c it falls back to
     * compareTo.
     */
    static final Comparator<RelFile> comparator = new Comparator<RelFile>() {
        @Override
        public int compare(RelFile rf1, RelFile rf2) {
            boolean isEnd1 = rf1 instanceof EndMark;
            boolean isEnd2 = rf2 instanceof EndMark;
            if (!isEnd1 && !isEnd2) {
                return rf1.compareTo(rf2);
            } else if (isEnd1 && rf1.isAncestorOf(rf2)) {
                return 1;
            } else if (isEnd2 && rf2.isAncestorOf(rf1)) {
                return -1;
            } else {
                return rf1.compareTo(rf2);
            }
        }
    };

    /**
     * One node per path that differs from base; a path with no node is unchanged. Not final,
     * because moveFile replaces the whole map.
     */
    private TreeMap<RelFile, Node> diffMap = new TreeMap<>(comparator);

    /**
     * A null type means the path is deleted. A null previousType means the path was absent in
     * base; otherwise it holds the base type this node replaces. getAttributes also returns the
     * node itself as the path's attributes.
     */
    static class Node implements RelFileAttribute {
        final RelFile file;

        /**
         * Current time for written files, -1 for directories and deletions.
         */
        final long lastModified;

        final FileContent content;

        final FileType type;

        final FileType previousType;

        private Node(FileType type, RelFile file, FileContent content, FileType previousType, long lastModified) {
            this.type = type;
            this.file = file;
            this.content = content;
            this.previousType = previousType;
            this.lastModified = lastModified;
        }

        /**
         * previousType is kept so that a later write becomes a replacement again, and so that
         * buildJournal still reports the base entry as deleted.
         */
        static Node delete(RelFile path, FileType previousType) {
            assert previousType != null;
            return new Node(null, path, null, previousType, -1);
        }

        static Node addFile(RelFile path, FileContent content) {
            assert content != null;
            return new Node(FileType.FILE, path, content, null, System.currentTimeMillis());
        }

        static Node replaceWithFile(RelFile path, FileContent content, FileType previousType) {
            assert content != null;
            assert previousType != null;
            return new Node(FileType.FILE, path, content, previousType, System.currentTimeMillis());
        }

        static Node addDir(RelFile path) {
            return new Node(FileType.DIRECTORY, path, null, null, -1);
        }

        static Node replaceWithDir(RelFile path, FileType previousType) {
            assert previousType != null;
            return new Node(FileType.DIRECTORY, path, null, previousType, -1);
        }

        /**
         * False only for deletion nodes.
         */
        boolean isWritten() {
            return type != null;
        }

        @Override
        public RelFile getFile() {
            return file;
        }

        @Override
        public FileType getFileType() {
            return type;
        }

        @Override
        public long getLastModified() {
            return lastModified;
        }

        @Override
        public long getLength() {
            // -1 for directories and deletions, since they carry no content.
            return content == null ? -1 : content.getUncompressedLength();
        }
    }

    public InMemoryDiff(ReadOnlyFS base, FileContentFactory fileContentFactory) {
        super(fileContentFactory);
        this.base = base;
        this.fileContentFactory = fileContentFactory;
    }

    public InMemoryDiff() {
        this(new BlackHoleFS());
    }

    public InMemoryDiff(ReadOnlyFS base) {
        this(base, FileContentFactory.DEFAULT);
    }

    /**
     * The TreeMap(SortedMap) constructor keeps the same comparator. The two maps change
     * independently afterwards, while sharing Node objects whose fields are all final.
     */
    public InMemoryDiff copy() {
        InMemoryDiff ret = new InMemoryDiff(base, fileContentFactory);
        ret.diffMap = new TreeMap<>(diffMap);
        return ret;
    }

    /**
     * Each node can yield both a deletion and a creation. A base FILE replaced by a DIRECTORY
     * lands in deletedFiles and createdDirectories. A FILE replaced by a FILE is only a written
     * file. A previousType of DIRECTORY is always reported as a deleted directory, even when a
     * directory is written there again.
     */
    public Journal buildJournal() throws IOException {
        Journal journal = new Journal();
        for (Node node : diffMap.values()) {
            if (node.previousType == FileType.DIRECTORY) {
                journal.deletedDirectories.add(node.file);
            } else if (node.previousType == FileType.FILE && node.type != FileType.FILE) {
                journal.deletedFiles.add(node.file);
            }
            if (node.isWritten()) {
                switch (node.type) {
                case FILE:
                    Journal.WrittenFile wf = new Journal.WrittenFile(node.file, node.content);
                    journal.addWrittenFile(wf);
                    break;
                case DIRECTORY:
                    journal.createdDirectories.add(node.file);
                    break;
                default:
                    break;
                }
            }
        }
        return journal;
    }

    @Override
    public boolean deleteFile(RelFile file) throws IOException {
        if (file.isRoot()) {
            return false;
        }
        // first, check if there is something in diffMap
        // if so, just modify diffMap
        Node prefix = longestPrefix(file);
        if (prefix != null) {
            // The nearest node is a deletion or a written ancestor. Either way the path cannot
            // exist, because it is hidden, or lies under a file, or under a directory whose
            // recorded contents do not include it.
            if (!prefix.isWritten() || !prefix.file.equals(file)) {
                // file doesn't exist
                return true;
            } else {
                if (prefix.type != FileType.FILE) {
                    // cannot delete directory
                    return false;
                }
                // Removing an added file's node restores the base state, which had nothing there.
                // A replaced file needs a deletion node to keep hiding the base entry.
                if (prefix.previousType == null) {
                    // file was added
                    diffMap.remove(prefix.file);
                } else {
                    // file replaced an entry of base
                    diffMap.put(file, Node.delete(file, prefix.previousType));
                }
                return true;
            }
        }
        // nothing in diffMap -> is it in base?
        if (base.isFile(file)) {
            diffMap.put(file, Node.delete(file, FileType.FILE));
            return true;
        } else {
            // False when base has a directory at this path; true when the path is already missing.
            return !base.exists(file);
        }
    }

    @Override
    public boolean deleteDirectory(RelFile directory) throws IOException {
        if (directory.isRoot()) {
            return false;
        }
        // first, check if there is something in diffMap
        // if so, just modify diffMap
        Node prefix = longestPrefix(directory);
        if (prefix != null) {

            if (!prefix.isWritten() || !prefix.file.equals(directory)) {
                // directory doesn't exist
                return true;
            } else {
                if (prefix.type != FileType.DIRECTORY) {
                    // cannot delete file
                    return false;
                }
                // Descendant nodes are dropped first, so that a deleted directory has no recorded
                // children, as checkDeletedDirectoryDoesNotHaveChildren requires.
                removeDescendants(directory);

                if (prefix.previousType == null) {
                    // directory was added
                    diffMap.remove(directory);
                } else {
                    // directory replaced an entry of base
                    diffMap.put(directory, Node.delete(directory, prefix.previousType));
                }
                return true;
            }

        }
        // nothing in diffMap -> is it in base?
        if (base.isFile(directory)) {
            // cannot delete a directory
            return false;
        } else if (base.exists(directory)) {
            // Base contents below this path stay hidden because longestPrefix will stop at the new
            // deletion node.
            removeDescendants(directory);
            diffMap.put(directory, Node.delete(directory, FileType.DIRECTORY));
        }
        // if !base.exist -> do nothing
        return true;
    }

    /**
     * Removes each key after directory for which isChildOf holds, stopping at the first key for
     * which it does not. Only descendants that sort contiguously after the directory are reached.
     */
    private void removeDescendants(RelFile directory) {
        for (Iterator<Map.Entry<RelFile, Node>> iterator =
                diffMap.tailMap(directory, false).entrySet().iterator(); iterator.hasNext();) {
            Map.Entry<RelFile, InMemoryDiff.Node> entry = iterator.next();
            if (entry.getKey().isChildOf(directory)) {
                iterator.remove();
            } else {
                break;
            }
        }
    }

    @Override
    public boolean makeDirectory(RelFile directory) throws IOException {
        if (directory.isRoot()) {
            return true;
        }
        // first, check if there is something in diffMap
        // if so, just modify diffMap
        Node prefix = longestPrefix(directory);
        if (prefix != null) {
            if (prefix.type == FileType.FILE) {
                // cannot create directory in a file
                return false;
            }

            // Reviving a deleted entry as a directory yields an empty directory. Its base contents
            // stay hidden, and its old descendant nodes were removed when it was deleted.
            if (prefix.type == null) {
                // prefix node has been deleted: needs to change the type
                diffMap.put(prefix.file, Node.replaceWithDir(prefix.file, prefix.previousType));
            }

            if (prefix.file.equals(directory)) {
                // directory already exist
                return true;
            } else {
                // Adds a directory node for each level below prefix. For example, prefix a and
                // directory a/b/c add a/b and a/b/c.
                for (RelFile current : directory.walk(prefix.file.length() + 1, directory.length())) {
                    diffMap.put(current, Node.addDir(current));
                }
                return true;
            }
        }

        // nothing in diffMap -> is it in base?
        List<Node> todo = new ArrayList<>(directory.length());
        // Walks from the deepest path upward and stops at the first ancestor that exists in base
        // as a directory. For example, with base holding only a, creating a/b/c queues a/b/c and
        // a/b, then breaks at a.
        for (RelFile current : directory.walk(directory.length(), 1)) {
            if (!base.exists(current)) {
                // add directory to todo
                todo.add(Node.addDir(current));
            } else if (!base.isDirectory(current)) {
                // cannot create directory in a file
                return false;
            } else {
                break;
            }
        }
        // at this point, we can safely add all nodes to diffMap
        for (Node n : todo) {
            diffMap.put(n.file, n);
        }

        return true;
    }

    @Nullable
    private Node longestPrefix(RelFile input) {
        RelFile key = input;
        while (!key.isRoot()) {
            Node node = diffMap.get(key);
            if (node != null) {
                return node;
            }
            key = key.getParent();
        }
        return null;
    }

    @Override
    public void writeContentUnsafeNoMkdir(RelFile file, FileContent content) throws IOException {
        if (file.isRoot()) {
            throw new IOException("The root is not a file");
        }
        // first, check if there is something in diffMap
        // if so, just modify diffMap
        Node prefix = longestPrefix(file);
        if (prefix != null) {
            if (prefix.file.equals(file)) {
                if (prefix.type == FileType.DIRECTORY) {
                    // cannot write file on an directory
                    throw new IOException("Cannot write file " + file + " because it's a directory");
                }
                // previousType stays null, so a later deleteFile removes the node instead of
                // leaving a deletion.
                if (prefix.previousType == null) {
                    // file was added in this diff
                    diffMap.put(file, Node.addFile(file, content));
                } else {
                    diffMap.put(file, Node.replaceWithFile(file, content, prefix.previousType));
                }
            } else {
                // Only a direct child of a written directory node can be written. A deletion node
                // or a file means the parent is gone, and a deeper path lacks its intermediate
                // directories.
                if (!prefix.isWritten() || !prefix.file.isParentOf(file)
                        || !FileType.DIRECTORY.equals(prefix.type)) {
                    // parent is missing or not a directory
                    throw new IOException("Parent is not a directory: " + file);
                }
                diffMap.put(file, Node.addFile(file, content));
            }
        } else {
            // nothing in diffMap -> is it in base?
            // first check if fs is compatible
            if (!base.isDirectory(file.getParent())) {
                throw new IOException("Parent is not a directory: " + file);
            }
            if (base.isDirectory(file)) {
                // Cannot write file
                throw new IOException("Cannot write file " + file + " because it's a directory");
            } else {
                // A base file becomes a replacement with previousType FILE, so buildJournal will
                // not report it as deleted.
                diffMap.put(file,
                        base.isFile(file) ? Node.replaceWithFile(file, content, FileType.FILE) : Node.addFile(file, content));
            }
        }
    }

    @Override
    public List<RelFile> listFilesUnordered(RelFile directory) throws IOException {
        return listFilesImpl(directory, false);
    }

    @Override
    public List<RelFile> listFiles(RelFile directory) throws IOException {
        return listFilesImpl(directory, true);
    }

    /**
     * A directory with a node is listed only from the map. Otherwise the base listing is patched
     * with any direct-child nodes: written nodes are added and deletions are removed.
     */
    private List<RelFile> listFilesImpl(RelFile directory, boolean ordered) throws IOException {
        // first, check if there is something in diffMap
        Node prefix = longestPrefix(directory);
        if (prefix != null) {

            if (!prefix.file.equals(directory) || !FileType.DIRECTORY.equals(prefix.type)) {
                throw new IOException("Not a directory: " + directory);
            } else {
                // directory was created in this diff: all its children are in diffMap
                List<RelFile> output = new ArrayList<>();

                findDirectChildsOf(directory, (node) -> {
                    output.add(node.file);
                });
                return output;
            }
        }
        // nothing in diffMap
        List<RelFile> baseListing = ordered ? base.listFiles(directory) : base.listFilesUnordered(directory);
        // The TreeSet is created only when at least one direct child has a node. With none, the
        // base listing is returned as it came, keeping its order.
        MutableObject<TreeSet<RelFile>> setRef = new MutableObject<>(null);
        findDirectChildsOf(directory, (node) -> {
            TreeSet<RelFile> treeSet = setRef.getValue();
            if (treeSet == null) {
                treeSet = new TreeSet<>(baseListing);
                setRef.setValue(treeSet);
            }
            if (node.isWritten()) {
                treeSet.add(node.file);
            } else {
                treeSet.remove(node.file);
            }
        });

        // A patched listing comes back in TreeSet order even when an unordered listing was asked
        // for.
        return setRef.getValue() == null ? baseListing : Lists.newArrayList(setRef.getValue());
    }

    /**
     * Feeds the consumer each node that is a direct child of directory. On meeting a deeper
     * descendant, it climbs to the direct child containing that descendant and jumps past that
     * child's subtree with an EndMark. For example, with keys a/b, a/b/x, a/b/y and a/c under a,
     * it accepts a/b, skips to after EndMark(a/b), and accepts a/c.
     */
    private void findDirectChildsOf(RelFile directory, Consumer<Node> consumer) {
        NavigableMap<RelFile, Node> tailMap = diffMap.tailMap(directory, false);
        for (Iterator<Map.Entry<RelFile, Node>> iterator = tailMap.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry<RelFile, InMemoryDiff.Node> entry = iterator.next();
            if (directory.isParentOf(entry.getKey())) {
                consumer.accept(entry.getValue());
            } else if (entry.getKey().isChildOf(directory)) {
                // deeper descendant: skip the whole subtree of the direct child containing it
                RelFile foundDirectory = entry.getKey().getParent();
                while (!directory.isParentOf(foundDirectory)) {
                    foundDirectory = foundDirectory.getParent();
                }
                tailMap = tailMap.tailMap(new EndMark(foundDirectory), false);
                iterator = tailMap.entrySet().iterator();
            } else {
                // The first key outside directory ends the scan, because keys are sorted.
                break;
            }
        }
    }

    @Override
    public FileContent readContentUnsafe(RelFile file) throws IOException {
        // first, check if there is something in diffMap
        Node prefix = longestPrefix(file);
        if (prefix != null) {
            if (!prefix.file.equals(file) || prefix.type != FileType.FILE) {
                throw new IOException("Not a file: " + file);
            }
            return prefix.content;
        }
        // nothing in diffMap
        return base.readContentUnsafe(file);
    }

    @Override
    public RelFileAttribute getAttributes(RelFile file) throws IOException {
        if (file.isRoot()) {
            // root attributes always come from base
            return base.getAttributes(file);
        }
        // first, check if there is something in diffMap
        Node prefix = longestPrefix(file);
        if (prefix != null) {
            if (prefix.isWritten() && prefix.file.equals(file)) {
                return prefix;
            } else {
                return null;
            }
        }
        // nothing in diffMap
        return base.getAttributes(file);
    }

    @Override
    public void moveFile(RelFile src, RelFile dst) throws IOException {
        if (src == null) {
            throw new IOException("src is null");
        }
        if (dst == null) {
            throw new IOException("dst is null");
        }
        if (src.equals(dst)) {
            return;
        }
        // A destination inside the source would make the recursive copy read what it writes.
        if (dst.isStrictChildOf(src)) {
            throw new IOException(
                    "Cannot move '" + src + "' to '" + dst + "' because cannot copy directory in subdirectory");
        }

        // The work is done on a copy so that a failure while copying leaves this diff unchanged.
        // The destination is cleared first so the move overwrites it. The source is still read
        // from this diff, where it remains intact.
        InMemoryDiff tempDiff = this.copy();
        tempDiff.delete(dst);
        tempDiff.delete(src);
        FSUtils.newRecursiveCopy().from(this, src).to(tempDiff, dst).copyMethod(FSUtils.COPY_FILE_CONTENT_REF).run();
        // The result replaces the whole map only after the copy succeeds.
        this.diffMap = tempDiff.diffMap;
    }

    /**
     * Dispatches on the current type; absent paths are ignored. The boolean results of both delete
     * calls are discarded.
     */
    private void delete(RelFile file) throws IOException {
        RelFileAttribute attributes = this.getAttributes(file);
        if (attributes != null) {
            switch (attributes.getFileType()) {
            case DIRECTORY:
                this.deleteDirectory(file);
                break;
            case FILE:
                this.deleteFile(file);
                break;
            default:
                break;
            }
        }
    }

    @VisibleForTesting
    public void checkInvariants() {
        checkWrittenDirectoryDoesNotHaveDeletedChildren();
        checkDeletedDirectoryDoesNotHaveChildren();
    }

    private void checkWrittenDirectoryDoesNotHaveDeletedChildren() {
        // iterate over all child nodes of every parent nodes in diffMap
        for (Node parent : diffMap.values()) {
            if (parent.isWritten()) {
                for (Node child : diffMap.values()) {
                    // Under a written node, a deletion node would be meaningless. An added
                    // directory's contents are all in the map, and a file has no children.
                    if (child.file.isStrictChildOf(parent.file) && !child.isWritten()) {
                        throw new RuntimeException(parent.file + " contain deleted child " + child.file);
                    }
                }
            }
        }
    }

    private void checkDeletedDirectoryDoesNotHaveChildren() {
        for (Node parent : diffMap.values()) {
            // Matches only deleted base directories; deleteDirectory removes their descendant
            // nodes before recording the deletion.
            if (parent.type == null && parent.previousType == FileType.DIRECTORY) {
                for (Node child : diffMap.values()) {
                    if (child.file.isStrictChildOf(parent.file)) {
                        throw new RuntimeException(
                                "Deleted directory " + parent.file + " cannot contain deleted child " + child.file);
                    }
                }
            }
        }
    }
}
