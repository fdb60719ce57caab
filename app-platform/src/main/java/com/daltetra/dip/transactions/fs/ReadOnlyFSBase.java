/*
 * Implements the read-only file system calls on top of three operations that subclasses supply:
 * getAttributes (null means the path is absent), listFilesUnordered and readContentUnsafe. Each
 * String-path overload turns the path into a RelFile with RelFile.fromPath and delegates to the
 * RelFile overload. Type, length and timestamp queries all come from one attribute lookup. Reads
 * fetch a FileContent and convert it to bytes, a stream, a string, an object, a hash or compressed
 * data. Listings are sorted, and both recursive listing and dumpTree walk the tree depth first
 * through the sorted listFiles.
 */
package com.daltetra.dip.transactions.fs;

import com.daltetra.dip.transactions.fs.ifaces.ReadOnlyFS;
import com.daltetra.dip.transactions.fs.ifaces.RelFileAttribute;
import com.daltetra.dip.transactions.fs.ifaces.RelFileAttribute.FileType;
import com.daltetra.dip.transactions.fs.ifaces.RelFileInputStream;
import com.daltetra.dip.transactions.fs.utils.AcceptAllFilter;
import com.daltetra.dip.transactions.fs.utils.RelFileFilter;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public abstract class ReadOnlyFSBase implements ReadOnlyFS {

    /**
     * Pre-order walk that adds each directory before its children. The filter is checked before
     * descending, so a rejected directory prunes its whole subtree. An entry whose attributes are
     * null is skipped without error. Example: with everything accepted, directory "a" holding file
     * "a/b" gives [a, a/b].
     */
    private void listRecursive(RelFile root, RelFileFilter filter, List<RelFile> out) throws IOException {
        if (!filter.accept(this, root)) {
            return;
        }
        RelFileAttribute attrs = getAttributes(root);
        if (attrs == null) {
            return;
        }
        if (attrs.getFileType() == FileType.FILE) {
            out.add(root);
        } else {
            // A type that is neither file nor directory aborts the whole listing instead of being
            // skipped.
            if (attrs.getFileType() != FileType.DIRECTORY) {
                throw new IOException(root + " seems to exist but is neither a file or a directory");
            }
            out.add(root);
            // Children arrive sorted from listFiles, so the output order is the same on every
            // call.
            for (RelFile rf : listFiles(root)) {
                listRecursive(rf, filter, out);
            }
        }
    }

    @Override
    public boolean exists(RelFile relFile) throws IOException {
        // Absence is signalled only by null attributes, so any existing type counts, directories
        // included.
        return getAttributes(relFile) != null;
    }

    @Override
    public boolean exists(String relPath) throws IOException {
        return exists(RelFile.fromPath(relPath));
    }

    @Override
    public List<RelFile> listFiles(String path, RelFileFilter filter) throws IOException {
        return listFiles(RelFile.fromPath(path), filter);
    }

    @Override
    public List<RelFile> listRecursive(RelFile root, RelFileFilter filter) throws IOException {
        // The public entry point owns the accumulator that the private recursive overload fills.
        List<RelFile> out = new ArrayList<>();
        listRecursive(root, filter, out);
        return out;
    }

    @Override
    public List<RelFile> listRecursive(RelFile root) throws IOException {
        return listRecursive(root, new AcceptAllFilter());
    }

    @Override
    public RelFileInputStream readStream(String relPath) throws IOException {
        return readStream(RelFile.fromPath(relPath));
    }

    @Override
    public boolean isFile(String path) throws IOException {
        return isFile(RelFile.fromPath(path));
    }

    @Override
    public List<RelFile> listFiles(String path) throws IOException {
        return listFiles(RelFile.fromPath(path));
    }

    @Override
    public boolean isDirectory(String path) throws IOException {
        return isDirectory(RelFile.fromPath(path));
    }

    @Override
    public long getLength(String path) throws IOException {
        return getLength(RelFile.fromPath(path));
    }

    /**
     * Indents four spaces per level and marks files with " - " and directories with " + ". An
     * entry that is neither, including a missing one, prints nothing. Example: file "x" at level 2
     * becomes eight spaces then " - x". isFile and isDirectory each fetch attributes, so a
     * directory costs two lookups.
     */
    private void dumpHelper(StringBuilder sb, RelFile parent, int level) throws IOException {
        String directName = parent.getLeafName();
        // An empty leaf name is printed as "/".
        if (directName.isEmpty()) {
            directName = "/";
        }

        if (isFile(parent)) {
            sb.append(StringUtils.repeat("    ", level) + " - " + directName + "\n");
        } else if (isDirectory(parent)) {
            sb.append(StringUtils.repeat("    ", level) + " + " + directName + "\n");
            for (RelFile f : listFiles(parent)) {
                dumpHelper(sb, f, level + 1);
            }
        }
    }

    @Override
    public String dumpTree() throws IOException {
        StringBuilder sb = new StringBuilder();
        // Starts from a RelFile built with no arguments, at indent level 0.
        dumpHelper(sb, new RelFile(), 0);
        return sb.toString();
    }

    @Override
    public byte[] readBytes(RelFile relFile) throws IOException {
        return readContentUnsafe(relFile).getAsNewBytes();
    }

    @Override
    public byte[] readBytes(String relPath) throws IOException {
        return readBytes(RelFile.fromPath(relPath));
    }

    @Override
    public byte[] getHash(String path) throws IOException {
        return getHash(RelFile.fromPath(path));
    }

    @Override
    public byte[] getHash(RelFile relFile) throws IOException {
        // The hash comes from the FileContent, so the full content is fetched even when only the
        // hash is needed.
        FileContent content = readContentUnsafe(relFile);
        return content.getHash();
    }

    @Override
    public List<RelFile> listRecursive(String root, RelFileFilter filter) throws IOException {
        return listRecursive(RelFile.fromPath(root), filter);
    }

    @Override
    public List<RelFile> listRecursive(String root) throws IOException {
        return listRecursive(RelFile.fromPath(root));
    }

    @Override
    public long getLastModified(String path) throws IOException {
        return getLastModified(RelFile.fromPath(path));
    }

    @Override
    public <T> T readObjectDefault(String path, Class<T> clazz) throws IOException {
        return readObjectDefault(RelFile.fromPath(path), clazz);
    }

    @Override
    public <T> T readObjectDefaultUnsafe(String path, Class<T> clazz) throws IOException {
        return readObjectDefaultUnsafe(RelFile.fromPath(path), clazz);
    }

    @Override
    public <T> T readObject(String path, Class<T> clazz) throws IOException {
        return readObject(RelFile.fromPath(path), clazz);
    }

    @Override
    public <T> T readObjectUnsafe(String path, Class<T> clazz) throws IOException {
        return readObjectUnsafe(RelFile.fromPath(path), clazz);
    }

    @Override
    public String readStringUTF8(String path) throws IOException {
        return readStringUTF8(RelFile.fromPath(path));
    }

    @Override
    public long getLastModified(RelFile relFile) throws IOException {
        RelFileAttribute attrs = getAttributes(relFile);
        // A missing path and a directory both throw here, whereas isFile just returns false.
        if (attrs == null || attrs.getFileType() != FileType.FILE) {
            throw new IOException(relFile + " is not a file");
        }
        return attrs.getLastModified();
    }

    @Override
    public boolean isFile(RelFile relFile) throws IOException {
        RelFileAttribute attrs = getAttributes(relFile);
        return attrs != null && attrs.getFileType() == FileType.FILE;
    }

    @Override
    public long getLength(RelFile relFile) throws IOException {
        RelFileAttribute attrs = getAttributes(relFile);
        // Same rule as getLastModified: a length exists only for files.
        if (attrs == null || attrs.getFileType() != FileType.FILE) {
            throw new IOException("Not a file: " + relFile);
        }
        return attrs.getLength();
    }

    @Override
    public boolean isDirectory(RelFile relFile) throws IOException {
        RelFileAttribute attrs = getAttributes(relFile);
        return attrs != null && attrs.getFileType() == FileType.DIRECTORY;
    }

    @Override
    public RelFileInputStream readStream(RelFile relFile) throws IOException {
        // Pairs the content stream with its RelFile so the caller can tell where the stream came
        // from.
        return new RelFileInputStream(relFile, readContentUnsafe(relFile).getAsNewStream());
    }

    @Override
    public <T> T readObjectUnsafe(RelFile relFile, Class<T> clazz) throws IOException {
        // Differs from readObject only in calling getAsObject rather than getAsNewObject on the
        // content.
        return readContentUnsafe(relFile).getAsObject(clazz);
    }

    @Override
    public <T> T readObject(RelFile relFile, Class<T> clazz) throws IOException {
        return readContentUnsafe(relFile).getAsNewObject(clazz);
    }

    @Override
    public CompressedFileData readCompressedBytesUnsafe(RelFile relFile) throws IOException {
        FileContent content = readContentUnsafe(relFile);
        return content.getCompressedFileData();
    }

    @Override
    public String readStringUTF8(RelFile relFile) throws IOException {
        return readContentUnsafe(relFile).getAsString();
    }

    @Override
    public List<RelFile> listFiles(RelFile directory) throws IOException {
        // Sorts the list from listFilesUnordered in place by RelFile's natural order and returns
        // that same list.
        List<RelFile> relFiles = listFilesUnordered(directory);
        Collections.sort(relFiles);
        return relFiles;
    }

    /**
     * Builds a new list only after the first rejection. While every entry passes, the sorted list
     * itself is returned. At the first rejected index i, entries 0..i-1 are copied into a new
     * list, and later accepted entries are appended. Example: [a, b, c] with b rejected copies [a]
     * at i=1, then appends c, giving [a, c]. A null filter returns every entry.
     */
    @Override
    public List<RelFile> listFiles(RelFile directory, RelFileFilter filter) throws IOException {
        List<RelFile> result = null;
        final List<RelFile> allFiles = listFiles(directory);
        if (filter == null) {
            return allFiles;
        }

        for (int i = 0, len = allFiles.size(); i < len; ++i) {
            RelFile relFile = allFiles.get(i);
            if (filter.accept(this, relFile)) {
                if (result != null) {
                    result.add(relFile);
                }
            } else if (result == null) {
                // Capacity i is just the size of the accepted prefix being copied.
                result = new ArrayList<RelFile>(i);
                for (int j = 0; j < i; ++j) {
                    result.add(allFiles.get(j));
                }
            }
        }
        return result == null ? allFiles : result;
    }

    @Override
    public <T> T readObjectDefault(RelFile relFile, Class<T> clazz) throws IOException {
        return readObjectDefaultImpl(relFile, clazz, true);
    }

    @Override
    public <T> T readObjectDefaultUnsafe(RelFile relFile, Class<T> clazz) throws IOException {
        return readObjectDefaultImpl(relFile, clazz, false);
    }

    /**
     * A directory throws. A missing path, a type that is neither file nor directory, or a file
     * whose decoded object is null all fall through to default construction. safe picks
     * getAsNewObject, otherwise getAsObject.
     */
    private <T> T readObjectDefaultImpl(RelFile relFile, Class<T> clazz, boolean safe) throws IOException {
        FileContent dataBlock = null;

        RelFileAttribute attrs = getAttributes(relFile);
        if (attrs != null) {
            if (attrs.getFileType() == FileType.FILE) {
                dataBlock = readContentUnsafe(relFile);
            } else if (attrs.getFileType() == FileType.DIRECTORY) {
                throw new IOException(relFile + " is a directory");
            }
        }

        if (dataBlock != null) {
            T ret;
            if (safe) {
                ret = dataBlock.getAsNewObject(clazz);
            } else {
                ret = dataBlock.getAsObject(clazz);
            }
            if (ret != null) {
                return ret;
            }
        }

        // if nothing is specified or if the object was nulled, return a default object
        try {
            // getConstructor finds only a public no-argument constructor. Any failure, including
            // an exception thrown inside that constructor, is wrapped into an IOException naming
            // the class.
            Constructor<T> cons = clazz.getConstructor();
            cons.setAccessible(true);
            return cons.newInstance();
        } catch (Exception e) {
            throw new IOException("Unable to default construct " + clazz.getCanonicalName(), e);
        }
    }
}
