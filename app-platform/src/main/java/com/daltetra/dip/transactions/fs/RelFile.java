/*
 * Holds a path as an array of validated names, where an empty array is the root, and provides the
 * checks, parsing, navigation and ordering the filesystem classes rely on. Every public
 * constructor validates names, while subPath and skipHead reuse already-checked elements through a
 * private constructor that skips the check. Text paths go through fromPath or the append methods,
 * which split on "/" and resolve "." and ".." in canonify before a RelFile is built. equals,
 * hashCode and compareTo all work element by element, and a static block registers a JSON adapter
 * that stores the path as its slash-joined string.
 */
package com.daltetra.dip.transactions.fs;

import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.NotImplementedException;
import com.daltetra.dip.utils.WindowsUtils;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.apache.commons.lang.StringUtils;

/**
 * Filenames mapped to directories represented by paths as array of String elements.
 */
public class RelFile implements Comparable<RelFile> {

    /**
     * Only '/' is replaced by ensureValidName, because it is the separator that split and join
     * use.
     */
    private static final char INVALID_CHARACTER = '/';
    private static final String[] EMPTY_ARRAY = new String[0];
    /**
     * Must stay declared after EMPTY_ARRAY: static initializers run in textual order, and new
     * RelFile() stores EMPTY_ARRAY, which would still be null if ROOT came first.
     */
    private static final RelFile ROOT = new RelFile();

    /**
     * A valid name has 1 to 254 characters, is not "." or "..", and contains no '/'. A null name
     * throws NullPointerException here, so callers who need an IllegalArgumentException go through
     * checkName.
     */
    public static boolean isValidName(String filename) {
        return filename.length() <= 254
                && !"..".equals(filename) && !".".equals(filename)
                && filename.indexOf('/') == -1
                && !filename.isEmpty();
    }

    /**
     * For a non-null name the result always passes isValidName. ".", ".." and "" become a fixed
     * name, and '/' becomes '_'. A name still over 254 characters is cut so that the decimal
     * hashCode of the replaced name fits at the end: if that hash prints as "-123456" (7
     * characters), the first 247 characters are kept, giving exactly 254.
     */
    public static String ensureValidName(String name) {
        if (isValidName(name)) {
            return name;
        } else if (".".equals(name) || "..".equals(name) || name.isEmpty()) {
            return "invalid-name";
        } else {
            name = name.replace(INVALID_CHARACTER, '_');
            if (name.length() > 254) {
                String hcode = Integer.toString(name.hashCode());
                name = name.substring(0, 254 - hcode.length());
                name += hcode;
            }
            return name;
        }
    }

    /**
     * Throws IllegalArgumentException for null, then for names the Windows check refuses when
     * running on Windows, then for anything isValidName refuses. Because the Windows check runs
     * first, its message is the one reported on Windows.
     */
    public static void checkName(String filename) {
        if (filename == null) {
            throw new IllegalArgumentException("File has no name !");
        }
        if (DKUtils.isOsWindows() && !WindowsUtils.isFilenameValid(filename)) {
            throw new IllegalArgumentException("'" + filename + "' is not a valid file/directory name on Windows.");
        }
        if (!isValidName(filename)) {
            throw new IllegalArgumentException("\"" + filename + "\" is not a valid file/directory name (forbidden characters or too long)");
        }
    }

    public static void checkNames(Iterable<String> filenames) {
        for (String filename : filenames) {
            checkName(filename);
        }
    }

    public static void checkNames(String[] filenames) {
        for (String filename : filenames) {
            checkName(filename);
        }
    }

    /**
     * Treats the whole string as one name, so "a/b" is rejected by checkName rather than split;
     * fromPath is the parser for slash-separated paths.
     */
    public static RelFile global(String path){
        return new RelFile(path);
    }

    /**
     * Creates a new RelFile pointing to the same file as the RelFile in parameter
     */
    public RelFile(RelFile file) {
        // Shares the other instance's array, which no method here writes into.
        pathElements = file.pathElements;
    }

    /**
     * Creates a new RelFile pointing to the record "subPath" elements deep below the RelFile in parameter
     * @param file: The ancestor RelFile
     * @param newPathElements: The sequence of names that leads from "file" to "this".
     */
    public RelFile(RelFile file, String... newPathElements) {
        // Only the new names are checked, because the ancestor's elements were validated when it
        // was built. For example, /a plus ("b", "c") gives [a, b, c].
        checkNames(newPathElements);
        pathElements = new String[file.pathElements.length + newPathElements.length];
        System.arraycopy(file.pathElements, 0, pathElements, 0, file.pathElements.length);
        System.arraycopy(newPathElements, 0, pathElements, file.pathElements.length, newPathElements.length);
    }

    public RelFile(List<String> pathElements) {
        checkNames(pathElements);
        // toArray copies into a new array, so later changes to the list do not reach this
        // instance.
        this.pathElements = pathElements.toArray(new String[] {});
    }

    /**
     * Creates a new RelFile pointing to the file whose name is the last name sequence element
     * @param pathElements: The sequence of names that leads from the root to our file.
     */
    public RelFile(String... pathElements) {
        if (pathElements.length > 0) {
            checkNames(pathElements);
            // Cloned so the caller cannot change this path afterwards through its own array.
            this.pathElements = pathElements.clone();
        } else {
            // Every empty path shares the one empty array, so new RelFile() equals ROOT and
            // allocates nothing.
            this.pathElements = EMPTY_ARRAY;

        }
    }

    /**
     * We can use unsafe constructor for optimizations in subPath() and
     * skipHead() if the input pathElements array is immutable.
     */
    private RelFile(boolean unsafe, String[] pathElements) {
        // The boolean is ignored and only selects this overload. The check and the copy are
        // skipped, so callers must pass a fresh array of already-validated names.
        this.pathElements = pathElements;
    }

    private final String[] pathElements;

    public static RelFile root() {
        return ROOT;
    }

    public boolean isRoot() {
        return pathElements.length == 0;
    }

    public static RelFile fromPath(String path){
        // StringUtils.split drops empty tokens, so "/a//b/" and "a/b" both give [a, b]. canonify
        // then resolves "." and ".." and validates each remaining name.
        List<String> elements = canonify(StringUtils.split(path, "/"));
        return new RelFile(elements);
    }

    public RelFile getParent() {
        if (isRoot()) {
            // The root has no parent, so null is returned rather than the root itself.
            return null;
        }
        return subPath(length() - 1);
    }

    /**
     * Returns the first currentIndex elements, for example /a/b/c with 2 gives /a/b. A value of 0
     * returns the shared ROOT, the full length returns this, and any other value copies the
     * prefix.
     */
    public RelFile subPath(int currentIndex) {
        RelFile ret;
        if (currentIndex == 0) {
            ret = ROOT;
        } else if (currentIndex == pathElements.length) {
            ret = this;
        } else {
            ret = new RelFile(true, Arrays.copyOf(pathElements, currentIndex));
        }
        return ret;
    }

    /**
     * @return root if count >= length, this if count <= 0, the elements from count to length otherwise
     */
    public RelFile skipHead(int count) {
        // For /a/b/c, skipHead(1) gives /b/c and skipHead(3) gives the root.
        if (count >= pathElements.length) {
            return ROOT;
        } else if (count <= 0) {
            return this;
        } else {
            return new RelFile(true, Arrays.copyOfRange(pathElements, count, pathElements.length));
        }
    }

    /**
     * A path counts as its own ancestor, and the root is an ancestor of every path. Only the first
     * pathElements.length elements of rf are compared.
     */
    public boolean isAncestorOf(RelFile rf) {
        if (pathElements.length > rf.pathElements.length) {
            return false;
        } else {
            for (int i = pathElements.length-1; i>=0; i--) {
                if (!pathElements[i].equals(rf.pathElements[i])) {
                    return false;
                }
            }
            return true;
        }
    }

    // Resolves "." and ".." elements; going above the root is rejected.
    private static List<String> canonify(String[] pathElements) {
        List<String> output = new ArrayList<>();
        // For example, "a/./b/../c" resolves to [a, c], while "a/../.." throws because the second
        // ".." would climb above the root.
        for (String current : pathElements) {
            if (current.isEmpty() || current.equals(".")) {
                // Ignore
            } else if (current.equals("..")) {
                if (output.size() > 0) {
                    output.remove(output.size() - 1);
                } else {
                    throw new IllegalArgumentException("Invalid path");
                }
            } else {
                // Validated only after "." and ".." are handled, since checkName rejects those two
                // names.
                checkName(current);
                output.add(current);
            }
        }
        return output;
    }

    public String getLeafName() {
        if (pathElements.length > 0) {
            return pathElements[pathElements.length - 1];
        } else {
            // The root's leaf name is "", matching getFullPath, which also returns "" for the
            // root.
            return "";
        }
    }

    public String getFullPath() {
        return StringUtils.join(pathElements, "/");
    }

    @Override
    public String toString() {
        // Always starts with a single "/", so the root prints as "/" and [a, b] prints as "/a/b".
        return "/" + getFullPath();
    }

    public String[] getElements() {
        // Returns the internal array itself, not a copy; SubReadWriteFS.toBase passes it straight
        // to append.
        return pathElements;
    }

    public int length() {
        return pathElements.length;
    }

    public Iterable<RelFile> walk() {
        // Both bounds are inclusive, so for /a/b this yields length+1 paths: the root, /a, then
        // /a/b.
        return walk(0, pathElements.length);
    }

    /**
     * Iterates over the path contained in this relative filename.
     *
     * If {@code startIndex} &lt; {@code endIndex}, goes from start to end (direct). If
     * {@code startIndex} &gt; {@code endIndex}, goes from end to start (reverse).
     *
     * @param startIndex zero-based index in the path where iteration starts, inclusive.
     * @param endIndex zero-based index in the path where iteration ends, inclusive.
     */
    public Iterable<RelFile> walk(final int startIndex, final int endIndex) {
        // Equal indexes count as direct and yield exactly one path.
        final boolean reverse = (startIndex > endIndex); // Reverse or direct

        // Both indexes must lie in 0..length, because each one becomes a prefix length for
        // subPath.
        if (!(startIndex >= 0 && startIndex <= pathElements.length && endIndex >= 0 && endIndex <= pathElements.length)) {
            throw new java.lang.ArrayIndexOutOfBoundsException();
        }

        return new Iterable<RelFile>() {
            @Override
            public Iterator<RelFile> iterator() {
                return new Iterator<RelFile>() {
                    int currentIndex = startIndex;

                    @Override
                    public boolean hasNext() {
                        // For example, walk(2, 0) on /a/b yields /a/b, then /a, then the root.
                        return reverse ? (currentIndex >= endIndex) : (currentIndex <= endIndex);
                    }

                    @Override
                    public RelFile next() {
                        if (!hasNext()) {
                            throw new java.util.NoSuchElementException();
                        }

                        RelFile ret = subPath(currentIndex);
                        if (reverse) {
                            currentIndex--;
                        } else {
                            currentIndex++;
                        }
                        return ret;
                    }

                    @Override
                    public void remove() {
                        throw new NotImplementedException();
                    }
                };
            }
        };
    }

    /**
     * Uses the checking constructor, so each argument must be a single valid name, not a path
     * containing '/'.
     */
    public RelFile append(String... pathElements) {
        return new RelFile(this, pathElements);
    }

    /**
     * Like appendChildPath, but it also rejects a result equal to this. On /a, "x/.." resolves
     * back to /a, which is refused here although appendChildPath accepts it.
     */
    public RelFile appendStrictChildPath(String pathStr) {
        RelFile rf = appendPath_withoutDirectoryTraversalCheck(pathStr);
        if (!rf.isStrictChildOf(this)) {
            throw new IllegalArgumentException("\"" + pathStr + "\" is not a child of " + this.toString());
        }
        return rf;
    }

    /**
     * Also true when parent equals this, because isAncestorOf treats a path as its own ancestor.
     */
    public boolean isChildOf(RelFile parent) {
        return parent.isAncestorOf(this);
    }

    /**
     * Only a direct child qualifies: /a is the parent of /a/b, but not of /a or of /a/b/c.
     */
    public boolean isParentOf(RelFile child) {
        if (child.pathElements.length != this.pathElements.length + 1) {
            return false;
        }

        for (int i = 0; i < this.pathElements.length; i++) {
            if (!this.pathElements[i].equals(child.pathElements[i])) {
                return false;
            }
        }

        return true;
    }

    public boolean isStrictChildOf(RelFile parent) {
        return !equals(parent) && isChildOf(parent);
    }

    /**
     * Resolves this path's elements together with the split string, so ".." may climb out of this
     * path as long as it stays below the root. For example, on /a, "../b" gives /b.
     */
    public RelFile appendPath_withoutDirectoryTraversalCheck(String pathStr) {
        if (pathStr == null) {
            throw new IllegalArgumentException("Null value supplied to build a file path");
        }
        List<String> elts = new ArrayList<>();
        elts.addAll(Arrays.asList(pathElements));
        elts.addAll(Arrays.asList(StringUtils.split(pathStr, "/")));
        return new RelFile(canonify(elts.toArray(new String[0])));
    }

    public RelFile appendChildPath(String pathStr) {
        RelFile rf = appendPath_withoutDirectoryTraversalCheck(pathStr);
        // Rejects any result that left this path through "..", such as /a with "../b" resolving to
        // /b.
        if (!rf.isChildOf(this)) {
            throw new IllegalArgumentException("\"" + pathStr + "\" is not a child of " + this.toString());
        }
        return rf;
    }

    @Override
    public boolean equals(Object obj) {
        // Compares element by element, which is consistent with hashCode, since that also depends
        // only on the elements.
        return (this == obj || ((obj instanceof RelFile) && Arrays.equals(pathElements, ((RelFile) obj).pathElements)));
    }

    /**
     * Zero means the hash has not been computed yet; a path whose hash really is 0 is recomputed
     * on each call.
     */
    private int hashCode = 0;

    static {
        JSON.registerAdapter(RelFile.class,  new JSON.Adapter<RelFile>() {
            public RelFile deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
                // Parses through fromPath, so the string is canonified and validated and may start
                // with "/". serialize writes getFullPath without that slash, which reads back to
                // an equal path.
                return fromPath(jsonElement.getAsJsonPrimitive().getAsString());
            }

            public JsonElement serialize(RelFile params, Type type, JsonSerializationContext ctx) {
                return new JsonPrimitive(params.getFullPath());
            }
        });
    }

    // Lazily computed and cached
    @Override
    public int hashCode() {
        if (hashCode == 0) {
            // Starts from 1 and computes acc*127 + hash for each element, so the root hashes to 1
            // and element order affects the result.
            int acc = 1;
            for (String s : pathElements) {
                acc = (acc * 127) + s.hashCode();
            }
            hashCode = acc;
        }
        return hashCode;
    }

    public File resolve(File root) {
        // Joins with '/' whatever the platform separator is; java.io.File normalizes '/' on
        // Windows.
        return new File(root, getFullPath());
    }

    @Override
    public int compareTo(RelFile other) {
        // Compares element by element rather than as joined strings, and on a tie the shorter path
        // comes first, so ancestors sort before descendants. For example, /a/z sorts before /a-b
        // because "a" < "a-b", although the strings "a/z" and "a-b" order the other way.
        int minCount = Math.min(pathElements.length, other.pathElements.length);
        for (int i = 0; i < minCount; i++) {
            int comparison = pathElements[i].compareTo(other.pathElements[i]);
            if (comparison != 0) {
                return comparison;
            }
        }
        return pathElements.length - other.pathElements.length;
    }
}
