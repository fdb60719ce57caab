/*
 * Copies or mirrors a tree from a read-only filesystem to a writable one, and sums file sizes. A
 * CopyBuilder is configured fluently; run() wraps the chosen CopyMethod factory with optional
 * hash-skip, retry and parallel layers, creates one instance, walks the tree with it and returns
 * its stats. Copy mode adds and overwrites entries, optionally after a simulated pass, while sync
 * mode also deletes destination entries the source lacks. The builder's filter gates every source
 * path, the starting one included, in both modes.
 */
package com.daltetra.dip.transactions.fs.utils;

import com.daltetra.dip.transactions.fs.NativeFS;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.ifaces.ReadOnlyFS;
import com.daltetra.dip.transactions.fs.ifaces.ReadWriteFS;
import com.daltetra.dip.transactions.fs.ifaces.RelFileAttribute;
import com.daltetra.dip.transactions.fs.utils.copy.CompressedBytesRefCopyMethod;
import com.daltetra.dip.transactions.fs.utils.copy.CopyMethod;
import com.daltetra.dip.transactions.fs.utils.copy.FileContentRefCopyMethod;
import com.daltetra.dip.transactions.fs.utils.copy.ParallelizedCopyMethod;
import com.daltetra.dip.transactions.fs.utils.copy.RetriableCopyMethod;
import com.daltetra.dip.transactions.fs.utils.copy.SkipUnlessHashChangedCopyMethod;
import com.daltetra.dip.transactions.fs.utils.copy.StreamCopyMethod;

import java.io.File;
import java.io.IOException;
import java.util.TreeSet;
import java.util.function.Supplier;

public class FSUtils {
    public static final int BUFFER_SIZE = 65536;

    /**
     * Copy mode never deletes anything at the destination; dryRun applies only here.
     */
    public static FSUtils.CopyBuilder newRecursiveCopy() {
        return new FSUtils.CopyBuilder().sync(false);
    }

    public static long calculateSize(ReadOnlyFS fs, RelFile path) throws IOException {
        return calculateSize(fs, path, new AcceptAllFilter());
    }

    /**
     * The filter is handed to listRecursive and only regular files are summed, so files of 10 and
     * 5 bytes plus a directory give 15.
     */
    public static long calculateSize(ReadOnlyFS fs, RelFile path, RelFileFilter filter) throws IOException {
        long total = 0;
        for (RelFile rf : fs.listRecursive(path, filter)) {
            if (fs.isFile(rf)) {
                total += fs.getLength(rf);
            }
        }
        return total;
    }

    /**
     * Sync mode makes the destination mirror the source, deleting entries that are absent from the
     * source or rejected by the filter.
     */
    public static FSUtils.CopyBuilder newRecursiveSync() {
        return new FSUtils.CopyBuilder().sync(true);
    }
    public static class CopyStats {
        public int nbFilesCopied;
        public int nbFilesSkipped;

        /**
         * Returns a new object with summed counters; neither operand is changed.
         */
        public CopyStats aggregate(CopyStats other) {
            CopyStats result = new CopyStats();
            result.nbFilesCopied = this.nbFilesCopied + other.nbFilesCopied;
            result.nbFilesSkipped = this.nbFilesSkipped + other.nbFilesSkipped;
            return result;
        }
    }

    /**
     * Suppliers rather than instances, so each run gets a fresh method and wrappers can obtain
     * inner instances on demand.
     */
    public static final Supplier<CopyMethod> COPY_STREAM = () -> new StreamCopyMethod();
    public static final Supplier<CopyMethod> COPY_COMPRESSED_BYTES_REF = CompressedBytesRefCopyMethod::new;
    public static final Supplier<CopyMethod> COPY_FILE_CONTENT_REF = FileContentRefCopyMethod::new;

    /**
     * Left unset, the mode is null and behaves like ALWAYS_OVERWRITE, since only
     * SKIP_UNLESS_HASH_CHANGED adds a wrapper.
     */
    public static enum OverwriteMode {
        ALWAYS_OVERWRITE,
        SKIP_UNLESS_HASH_CHANGED
    }

    /**
     * from and to must be called before run, because the source and destination fields have no
     * defaults and run uses them unconditionally.
     */
    public static class CopyBuilder {
        private ReadOnlyFS srcFS;
        private RelFile srcFile;
        private ReadWriteFS dstFS;
        private RelFile dstFile;
        private RelFileFilter filter = new AcceptAllFilter();
        private boolean performADryRunFirst = true;
        private Supplier<CopyMethod> copyMethodFactory = FSUtils.COPY_STREAM;
        private boolean sync = false;
        /**
         * A parallelism of 1 and maxRetry of 0 mean no parallel or retry wrapper is added.
         */
        private int parallelism = 1;
        private int maxRetry = 0;
        private OverwriteMode overwriteMode;

        private CopyBuilder() {}

        public FSUtils.CopyBuilder from(ReadOnlyFS srcFS, RelFile srcFile) {
            this.srcFS = srcFS;
            this.srcFile = srcFile;
            return this;
        }

        public FSUtils.CopyBuilder from(ReadOnlyFS srcFS, String path) {
            return from(srcFS, RelFile.fromPath(path));
        }

        public FSUtils.CopyBuilder from(ReadOnlyFS srcFS) {
            return from(srcFS, RelFile.root());
        }

        /**
         * Wraps the native folder in a NativeFS and copies from its root.
         */
        public FSUtils.CopyBuilder from(File src) throws IOException {
            return from(NativeFS.from(src).build());
        }

        public FSUtils.CopyBuilder overwriteMode(OverwriteMode overwriteMode) {
            this.overwriteMode = overwriteMode;
            return this;
        }

        /**
         * Repeated calls accumulate: each new filter is ANDed with the ones already set.
         */
        public FSUtils.CopyBuilder filter(RelFileFilter filter) {
            this.filter = this.filter.and(filter);
            return this;
        }

        public FSUtils.CopyBuilder dryRun(boolean performADryRunFirst) {
            this.performADryRunFirst = performADryRunFirst;
            return this;
        }

        public FSUtils.CopyBuilder copyMethod(Supplier<CopyMethod> copyMethodFactory) {
            this.copyMethodFactory = copyMethodFactory;
            return this;
        }

        /**
         * Private, so the mode is fixed by newRecursiveCopy or newRecursiveSync.
         */
        private FSUtils.CopyBuilder sync(boolean sync) {
            this.sync = sync;
            return this;
        }

        public FSUtils.CopyBuilder parallelism(int parallelism) {
            this.parallelism = parallelism;
            return this;
        }

        public FSUtils.CopyBuilder maxRetry(int maxRetry) {
            this.maxRetry = maxRetry;
            return this;
        }

        public FSUtils.CopyBuilder to(ReadWriteFS dstFS, RelFile dstFile) throws IOException {
            this.dstFS = dstFS;
            this.dstFile = dstFile;
            return this;
        }
        public FSUtils.CopyBuilder to(ReadWriteFS dstFS) throws IOException {
            return to(dstFS, RelFile.root());
        }
        public FSUtils.CopyBuilder to(ReadWriteFS dstFS, String path) throws IOException {
            return to(dstFS, RelFile.fromPath(path));
        }


        private static Supplier<CopyMethod> enhanceCopyMethodToSkipOverwriteUnlessHashChanged(Supplier<CopyMethod> copyMethodSupplier) {
            return () -> new SkipUnlessHashChangedCopyMethod(copyMethodSupplier.get());
        }

        private static Supplier<CopyMethod> enhanceCopyMethodToAddRetry(Supplier<CopyMethod> copyMethodSupplier, int maxRetry) {
            return () -> new RetriableCopyMethod(copyMethodSupplier.get(), maxRetry);
        }

        private static Supplier<CopyMethod> enhanceCopyMethodToAddParallelism(Supplier<CopyMethod> copyMethodSupplier, int nbThreads, int queueSize) {
            return () -> new ParallelizedCopyMethod(nbThreads, queueSize, copyMethodSupplier);
        }


        /**
         * The hash-skip wrapper is innermost and parallelism outermost: with
         * SKIP_UNLESS_HASH_CHANGED, maxRetry 3 and parallelism 4 the result is Parallelized(4,
         * 100, () -> Retriable(SkipUnlessHashChanged(base), 3)).
         */
        public CopyStats run() throws IOException {
            Supplier<CopyMethod> actualCopyMethodFactory = this.copyMethodFactory;
            if (overwriteMode == OverwriteMode.SKIP_UNLESS_HASH_CHANGED) {
                actualCopyMethodFactory = enhanceCopyMethodToSkipOverwriteUnlessHashChanged(actualCopyMethodFactory);
            }
            if (maxRetry > 0) { // Retry wraps each underlying copy, before parallelism is added
                actualCopyMethodFactory = enhanceCopyMethodToAddRetry(actualCopyMethodFactory, maxRetry);
            }
            if (parallelism > 1) {
                // 100 is passed through as the queue size argument.
                actualCopyMethodFactory = enhanceCopyMethodToAddParallelism(actualCopyMethodFactory, parallelism, 100);
            }

            // One instance serves the whole traversal; it is closed even on failure, and its stats
            // are read after close.
            CopyMethod copyMethod = actualCopyMethodFactory.get();
            try {
                if (sync) {
                    // The recursion creates only the target entry itself, so its parent must exist
                    // first; the root has no parent.
                    if (!dstFile.isRoot()) {
                        dstFS.makeDirectory(dstFile.getParent());
                    }
                    recursiveSyncInternal(srcFile, dstFile, copyMethod, true);
                } else {
                    if (performADryRunFirst) {
                        // The simulated pass runs the same missing-source and file/directory
                        // conflict checks without writing, so such an error is thrown before any
                        // part of the tree is copied.
                        recursiveCopyInternal(srcFile, dstFile, true, copyMethod, true);
                    }
                    if (!dstFile.isRoot()) {
                        dstFS.makeDirectory(dstFile.getParent());
                    }
                    recursiveCopyInternal(srcFile, dstFile, true, copyMethod, false);
                }
            } finally {
                copyMethod.close();
            }
            return copyMethod.getStats();
        }


        /**
         * At each path the source and destination attributes are compared and the destination is
         * deleted, created, replaced or updated to match, recursing into directories.
         */
        private void recursiveSyncInternal(RelFile curSrcFile, RelFile curDstFile, CopyMethod copyMethod, boolean checkDestinationExistence) throws IOException {
            // A filtered-out source entry counts as absent, just like a missing one.
            RelFileAttribute srcAttr = filter.accept(srcFS, curSrcFile) ? srcFS.getAttributes(curSrcFile) : null;
            // False means the destination parent was just created, so the entry is known absent
            // and the lookup is skipped.
            RelFileAttribute dstAttr = checkDestinationExistence ? dstFS.getAttributes(curDstFile) : null;

            boolean syncDirectoryContent = false;
            if (srcAttr == null && dstAttr != null) {
                if (dstAttr.getFileType() == RelFileAttribute.FileType.FILE) {
                    dstFS.deleteFile(curDstFile);
                } else if (dstAttr.getFileType() == RelFileAttribute.FileType.DIRECTORY) {
                    dstFS.deleteDirectory(curDstFile);
                }
            }
            // A new directory is empty, so its children skip the destination lookup; a new file
            // gets a null destination attribute.
            if (srcAttr != null && dstAttr == null) {
                if (srcAttr.getFileType() == RelFileAttribute.FileType.DIRECTORY) {
                    dstFS.makeDirectory(curDstFile);
                    syncDirectoryContent = true;
                    checkDestinationExistence = false;
                } else if (srcAttr.getFileType() == RelFileAttribute.FileType.FILE) {
                    copyMethod.copyFile(srcFS, curSrcFile, srcAttr, dstFS, curDstFile, null);
                }
            }
            // Type mismatches are deleted and recreated; file-to-file passes the destination
            // attributes so the copy method can compare them.
            if (srcAttr != null && dstAttr != null) {
                if (srcAttr.getFileType() == RelFileAttribute.FileType.FILE) {
                    if (dstAttr.getFileType() == RelFileAttribute.FileType.DIRECTORY) {
                        dstFS.deleteDirectory(curDstFile);
                        copyMethod.copyFile(srcFS, curSrcFile, srcAttr, dstFS, curDstFile, null);
                    } else if (dstAttr.getFileType() == RelFileAttribute.FileType.FILE) {
                        copyMethod.copyFile(srcFS, curSrcFile, srcAttr, dstFS, curDstFile, dstAttr);
                    }
                }
                if (srcAttr.getFileType() == RelFileAttribute.FileType.DIRECTORY) {
                    if (dstAttr.getFileType() == RelFileAttribute.FileType.FILE) {
                        dstFS.deleteFile(curDstFile);
                        dstFS.makeDirectory(curDstFile);
                        checkDestinationExistence = false;
                    }
                    syncDirectoryContent = true;
                }
            }
            if (syncDirectoryContent) {
                // The sorted union lists each name once: source {a,b} and destination {b,c} yield
                // a, b, c, so a is copied, b compared and c deleted.
                TreeSet<String> filenamesToUpdate = new TreeSet<>();
                for (RelFile srf : srcFS.listFilesUnordered(curSrcFile)) {
                    filenamesToUpdate.add(srf.getLeafName());
                }
                for (RelFile drf : dstFS.listFilesUnordered(curDstFile)) {
                    filenamesToUpdate.add(drf.getLeafName());
                }
                for (String filenameToUpdate : filenamesToUpdate) {
                    recursiveSyncInternal(curSrcFile.append(filenameToUpdate), curDstFile.append(filenameToUpdate), copyMethod, checkDestinationExistence);
                }
            }
        }

        /**
         * A rejected path is skipped with its whole subtree; a missing source, or a file where a
         * directory is needed or the reverse, throws.
         */
        private void recursiveCopyInternal(RelFile curSrcFile, RelFile curDstFile, boolean checkDestinationExistence, CopyMethod copyMethod, boolean simulate) throws IOException {
            if (filter.accept(srcFS, curSrcFile)) {
                RelFileAttribute dstAttr = checkDestinationExistence ? dstFS.getAttributes(curDstFile) : null;
                RelFileAttribute srcAttr = srcFS.getAttributes(curSrcFile);

                if (srcAttr != null && srcAttr.getFileType() == RelFileAttribute.FileType.DIRECTORY) {
                    if (dstAttr != null && dstAttr.getFileType() == RelFileAttribute.FileType.FILE) {
                        throw new IOException("Unable to create directory " + curDstFile + ", because it already exists as a file");
                    }
                    if (!simulate) {
                        dstFS.makeDirectory(curDstFile);
                    }
                    for (RelFile srf : srcFS.listFilesUnordered(curSrcFile)) {
                        RelFile drf = curDstFile.append(srf.getLeafName());
                        // Children look up their destination only if this directory already
                        // existed there, which holds in the simulated pass as well.
                        recursiveCopyInternal(srf, drf, dstAttr != null, copyMethod, simulate);
                    }
                } else if (srcAttr != null && srcAttr.getFileType() == RelFileAttribute.FileType.FILE) {
                    if (dstAttr != null && dstAttr.getFileType() == RelFileAttribute.FileType.DIRECTORY) {
                        throw new IOException("Unable to create/truncate file " + curDstFile + ", because it already exists as a directory");
                    }
                    if (!simulate) {
                        // dstAttr is null when the destination was absent or not checked.
                        copyMethod.copyFile(srcFS, curSrcFile, srcAttr, dstFS, curDstFile, dstAttr);
                    }
                } else {
                    throw new IOException(curSrcFile + " doesn't exist in source");
                }
            }
        }
    }
}
