/*
 * Presents a local directory as a read-write filesystem addressed by relative files. Each
 * operation resolves the relative path against root and refuses protected files. When
 * rejectSymlinks is on, it also checks the path for symbolic links. All writes go through
 * writeStreamNoMkdir. With atomic writing, it writes to a randomly named sibling file and moves it
 * over the target on close. Instances come from the Builder, whose defaults are read from
 * application parameters; debugging parameters can add delays, attribute logging or timing.
 */
package com.daltetra.dip.transactions.fs;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.transactions.fs.ifaces.RelFileAttribute;
import com.daltetra.dip.transactions.fs.ifaces.RelFileOutputStream;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dss.shadelib.com.google.common.annotations.VisibleForTesting;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import javax.annotation.Nullable;

import org.apache.log4j.Logger;

public class NativeFS extends ReadWriteFSBase {

    protected final File root;
    /**
     * When true, operations throw on a symbolic link found in the checked paths, getAttributes
     * reports such paths as absent, and listings skip linked entries.
     */
    protected boolean rejectSymlinks;
    private final boolean atomicWrite;
    /**
     * When false, listings read each entry's attributes and drop anything that is neither a
     * directory nor a regular file.
     */
    private boolean skipFileTypeCheck;
    protected ProtectedFiles protectedFiles = ProtectedFiles.TRANSACTION_PROTECTED_FILES;
    private final boolean measurePerformance = DKUApp.getParams().getBoolParam(
            "dku.debugging.toggles.nativeFS.measurePerformance", false);
    private final boolean logGetAttributes = DKUApp.getParams().getBoolParam(
            "dku.debugging.toggles.nativeFS.logGetAttributes", false);

    private final long mkdirDelayMs = DKUApp.getParams().getLongParam(
            "dku.debugging.delays.nativeFS.mkdir", 0);

    private final long writeStreamNoMkdirDelayMs = DKUApp.getParams().getLongParam(
            "dku.debugging.delays.nativeFS.writeStreamNoMkdir", 0);

    private final long getAttributesDelayMs = DKUApp.getParams().getLongParam(
            "dku.debugging.delays.nativeFS.getAttributes", 0);

    /**
     * The temporary name is the target path plus a random suffix, so it sits in the same directory
     * as the target that it is later moved onto.
     */
    private Function<File, File> temporaryFileProvider = file -> new File(
            file.getPath() + ".tmp." + SecretKeyGenerator.generateSmall());

    private NativeFS(File root, boolean skipFileTypeCheck, boolean atomicWrite, boolean rejectSymlinks,
            FileContentFactory fileContentFactory) throws IOException {
        super(fileContentFactory);
        // The root must already exist as a directory when the instance is built.
        if (!root.isDirectory()) {
            throw new FileNotFoundException(root.getAbsolutePath() + " is not a directory");
        }
        this.root = root;
        this.skipFileTypeCheck = skipFileTypeCheck;
        this.rejectSymlinks = rejectSymlinks;
        if (DKUtils.isOsWindows()) {
            this.atomicWrite = false; // Atomic writes are always disabled on Windows
        } else {
            this.atomicWrite = atomicWrite;
        }
    }

    public static Builder from(File root) {
        return new Builder().root(root);
    }

    /**
     * Defaults are atomic writes on, file type checks skipped and symlinks accepted, unless
     * application parameters say otherwise; root has no default and must be set before build.
     */
    public static class Builder {

        private File root;
        private boolean skipFileTypeCheck = DKUApp
                .getParams()
                .getBoolParam(
                        "dku.core.fs.native.skipFileTypeCheck", true);
        private boolean atomicWrite = true;
        private boolean rejectSymlinks = DKUApp.getParams().getBoolParam(
                "dku.core.fs.checkSymlinksAtReadTime", false);
        private FileContentFactory fileContentFactory = FileContentFactory.DEFAULT;

        public Builder root(File root) {
            this.root = root;
            return this;
        }

        public Builder skipFileTypeCheck(boolean skipFileTypeCheck) {
            this.skipFileTypeCheck = skipFileTypeCheck;
            return this;
        }

        public Builder atomicWrite(boolean atomicWrite) {
            this.atomicWrite = atomicWrite;
            return this;
        }

        public Builder rejectSymlinks(boolean rejectSymlinks) {
            this.rejectSymlinks = rejectSymlinks;
            return this;
        }

        public Builder fileContentFactory(FileContentFactory fileContentFactory) {
            this.fileContentFactory = fileContentFactory;
            return this;
        }

        public NativeFS build() throws IOException {
            return new NativeFS(root, skipFileTypeCheck, atomicWrite, rejectSymlinks, fileContentFactory);
        }
    }

    public File getRoot() {
        return root;
    }

    void setSkipFileTypeCheck(boolean skipFileTypeCheck) {
        this.skipFileTypeCheck = skipFileTypeCheck;
    }

    @VisibleForTesting
    void setTemporaryFileProvider(Function<File, File> temporaryFileProvider) {
        this.temporaryFileProvider = temporaryFileProvider;
    }

    private void ensureNoSymlinkSingleFile(RelFile rf) throws IOException {
        if (!rejectSymlinks) {
            return;
        }
        File file = rf.resolve(root);
        ensureNoSymlinkSingleFile(file);
    }

    /**
     * NOFOLLOW_LINKS makes this inspect the link itself. A missing path passes, so checks on files
     * about to be created do not fail.
     */
    private void ensureNoSymlinkSingleFile(File file) throws IOException {
        if (!rejectSymlinks) {
            return;
        }
        BasicFileAttributes attrs = readAttributesImpl(file, LinkOption.NOFOLLOW_LINKS);
        if (attrs == null) {
            return;
        }
        if (attrs.isSymbolicLink()) {
            throw new IOException("Rejected symlink: " + file.toPath());
        }
    }

    private void ensureNoSymlinks(RelFile rf) throws IOException {
        if (!rejectSymlinks) {
            return;
        }
        // Checks every path that rf.walk() yields, each with one attribute read, so the cost grows
        // with path depth.
        for (RelFile parentRf : rf.walk()) {
            ensureNoSymlinkSingleFile(parentRf);
        }
    }

    @Override
    public List<RelFile> listFilesUnordered(RelFile directory) throws IOException {
        // The directory itself must not be protected, but protected children are silently left out
        // of the result.
        protectedFiles.assertNotProtected(directory);
        ensureNoSymlinks(directory);

        List<RelFile> out = new ArrayList<RelFile>();
        File realFile = directory.resolve(root);
        if (realFile.isDirectory()) {
            String[] names = realFile.list();
            // list() can return null on an I/O error even after isDirectory succeeded.
            if (names == null) {
                throw new IOException("Unable to list directory: "
                        + realFile.getAbsolutePath());
            }
            out_loop: for (String name : names) {
                RelFile newRelFile = directory.append(name);
                if (protectedFiles.isProtected(newRelFile)) {
                    continue;
                }
                if (!skipFileTypeCheck) {
                    BasicFileAttributes attrs = readAttributesImpl(newRelFile.resolve(root));
                    if (attrs == null || !(attrs.isDirectory() || attrs.isRegularFile())) {
                        continue out_loop;
                    }
                }
                // A linked child is left out of the result instead of failing the whole listing.
                try {
                    ensureNoSymlinkSingleFile(newRelFile);
                } catch (IOException e) {
                    continue out_loop;
                }
                out.add(newRelFile);
            }
            return out;
        } else {
            throw new IOException(directory + " is not a directory");
        }
    }

    public ZipReadFS readZip(RelFile file) throws IOException {
        protectedFiles.assertNotProtected(file);
        ensureNoSymlinks(file);
        return new ZipReadFS(this.resolve(file));
    }

    @Override
    public FileContent readContentUnsafe(RelFile file) throws IOException {
        protectedFiles.assertNotProtected(file);
        ensureNoSymlinks(file);
        File resolvedFile = file.resolve(root);
        BasicFileAttributes attrs = readAttributesImpl(resolvedFile);
        if (attrs == null || attrs.isDirectory()) {
            throw new IOException("Not a file: " + file);
        }
        if (!attrs.isRegularFile()) {
            // Neither a directory nor a regular file (e.g. a FIFO): return an empty file
            return fileContentFactory.fromUncompressedBytes(new byte[0]);
        }
        // Content is opened lazily through the supplier, each time with a new stream, and the size
        // passed is the one read before any stream is opened.
        return fileContentFactory.fromUncompressedStreamSupplier(() -> new FileInputStream(resolvedFile), attrs.size());
    }

    @Nullable
    private static BasicFileAttributes readAttributesImpl(File file, LinkOption... options)
            throws IOException {
        // Follows links unless told otherwise. A missing path yields null; another IOException
        // also yields null when the file no longer exists, and is rethrown otherwise.
        try {
            BasicFileAttributes bfa =
                    Files.readAttributes(file.toPath(), BasicFileAttributes.class, options);
            return bfa;
        } catch (NoSuchFileException e) {
            return null;
        } catch (IOException e) {
            if (!file.exists()) {
                return null;
            }
            throw e;
        }
    }

    @Override
    @Nullable
    public RelFileAttribute getAttributes(RelFile file) throws IOException {
        if (getAttributesDelayMs > 0) {
            DKUtils.unsafeSleep(getAttributesDelayMs);
        }
        if (logGetAttributes) {
            logger.info("NativeFS.getAttributes: " + resolve(file));
        }
        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtxIf(
                measurePerformance, "dku.core.fs.native.getAttributes")) {
            protectedFiles.assertNotProtected(file);

            // A rejected symlink makes the path look absent instead of raising, while a protected
            // path still throws above.
            try {
                ensureNoSymlinks(file);
            } catch (IOException e) {
                return null;
            }

            File resolvedFile = file.resolve(root);
            BasicFileAttributes bfa = readAttributesImpl(resolvedFile);

            if (bfa == null) {
                return null;
            }
            if (bfa.isRegularFile()) {
                return new ConcreteRelFileAttribute(file, RelFileAttribute.FileType.FILE, bfa.lastModifiedTime()
                        .toMillis(), bfa.size());
            }
            if (bfa.isDirectory()) {
                // Directories report -1 for both modification time and length.
                return new ConcreteRelFileAttribute(file, RelFileAttribute.FileType.DIRECTORY, -1, -1);
            } else {
                // We're not a file but no matter how weird the thing we're trying to read is,
                // pretend its length is 0
                return new ConcreteRelFileAttribute(file, RelFileAttribute.FileType.FILE, bfa.lastModifiedTime()
                        .toMillis(), 0);
            }
        }
    }

    @Override
    public boolean deleteFile(RelFile file) throws IOException {
        protectedFiles.assertNotProtected(file);
        ensureNoSymlinks(file);
        File resolved = file.resolve(root);
        // Only regular files are deleted and the delete result is ignored; the return is true when
        // nothing exists afterwards, so a missing path gives true and a directory at that path
        // gives false.
        if (resolved.isFile()) {
            resolved.delete();
        }
        return !resolved.exists();
    }

    @Override
    public boolean deleteDirectory(RelFile directory) throws IOException {
        protectedFiles.assertNotProtected(directory);
        ensureNoSymlinks(directory);
        File resolved = directory.resolve(root);
        if (resolved.isDirectory()) {
            // Deletion errors are swallowed; the returned value tells whether anything remains.
            try {
                DKUFileUtils.deleteDirectory(resolved);
            } catch (IOException e) {
            }
        }
        return !resolved.exists();
    }

    @Override
    public boolean makeDirectory(RelFile directory) throws IOException {
        if (mkdirDelayMs > 0) {
            DKUtils.unsafeSleep(mkdirDelayMs);
        }
        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtxIf(
                measurePerformance, "dku.core.fs.native.makeDirectory")) {
            protectedFiles.assertNotProtected(directory);
            ensureNoSymlinks(directory);
            File resolved = directory.resolve(root);
            // mkdirs returns false when the directory already exists, so its result is ignored and
            // isDirectory gives the answer.
            resolved.mkdirs();
            return resolved.isDirectory();
        }
    }

    @Override
    public void writeBytes(RelFile file, byte[] bytes) throws IOException {
        // The parent is created here because writeStreamNoMkdir does not create directories.
        if (file.getParent() != null) {
            makeDirectory(file.getParent());
        }
        try (OutputStream os = writeStreamNoMkdir(file)) {
            os.write(bytes);
        }

    }

    @Override
    public RelFileOutputStream writeStreamNoMkdir(RelFile rfile) throws IOException {

        if (writeStreamNoMkdirDelayMs > 0) {
            DKUtils.unsafeSleep(writeStreamNoMkdirDelayMs);
        }

        protectedFiles.assertNotProtected(rfile);
        ensureNoSymlinks(rfile);
        File nativeFile = rfile.resolve(root);

        final File tmpFile;
        final FileOutputStream fos;

        if (atomicWrite) {
            tmpFile = temporaryFileProvider.apply(nativeFile);
            // The temporary path is checked as well because FileOutputStream follows links.
            ensureNoSymlinkSingleFile(tmpFile);
            fos = new FileOutputStream(tmpFile);
        } else {
            tmpFile = null;
            // Without atomic writing the target is truncated as soon as the stream opens, so a
            // failed write leaves partial content. A special file at the path is deleted first so
            // the write produces a regular file.
            BasicFileAttributes attrs = readAttributesImpl(nativeFile);
            if (attrs != null && !(attrs.isDirectory() || attrs.isRegularFile())) {
                // a weird file so deleting it
                DKUFileUtils.forceDelete(nativeFile);
            }

            fos = new FileOutputStream(nativeFile);
        }

        return new RelFileOutputStream(rfile, fos) {
            boolean closed = false;
            boolean failed = false;

            // Records that a write error passed through handleIOException; close reads the flag to
            // choose between deleting the temporary file and moving it.
            @Override
            protected void handleIOException(IOException e) throws IOException {
                failed = true;
                super.handleIOException(e);
            }

            @Override
            public void close() throws IOException {
                // The closed flag makes close idempotent so the move runs at most once. The target
                // is deleted before the move because moveFile fails when the destination exists; a
                // crash between the two steps leaves only the temporary file. After a failed write
                // the temporary file is dropped and the target stays as it was.
                if (!closed) {
                    closed = true;
                    super.close();
                    if (tmpFile != null && failed) {
                        FileUtils.deleteQuietly(tmpFile);
                    } else if (tmpFile != null) {
                        if (nativeFile.exists()) {
                            DKUFileUtils.forceDelete(nativeFile);
                        }
                        FileUtils.moveFile(tmpFile, nativeFile);
                    }
                }
            }
        };
    }

    @Override
    public void writeContentUnsafeNoMkdir(RelFile rfile, FileContent content) throws IOException {
        // Try-with-resources closes the input before the output, so the move in close happens
        // after copying ends; data is copied in 64 KiB chunks.
        try (OutputStream os = writeStreamNoMkdir(rfile);
                InputStream is = content.getAsNewStream()) {
            IOUtils.copyLarge(is, os, new byte[64 * 1024]); // 64k buffers
        }
    }

    public File resolve(RelFile f) {
        return f.resolve(root);
    }

    public RelFile relativize(File file) throws IOException {
        String relativized = root.toPath().relativize(file.toPath()).toString();
        // On Windows, backslashes are turned into forward slashes so RelFile.fromPath gets the
        // separator used elsewhere.
        if (DKUtils.isOsWindows()) {
            relativized = relativized.replace('\\', '/');
        }
        return RelFile.fromPath(relativized);
    }

    @Override
    public void moveFile(RelFile src, RelFile dst) throws IOException {
        // The source must exist, the destination must not be root and gets its parent created, and
        // moving a path onto itself does nothing.
        if (!exists(src)) {
            throw new IOException(src + " doesn't exist");
        }
        protectedFiles.assertNotProtected(dst);
        ensureNoSymlinks(dst);
        if (dst.isRoot()) {
            throw new IOException("/ is not a valid destination filename");
        }
        if (dst.getParent() != null) {
            this.makeDirectory(dst.getParent());
        }
        if (!src.equals(dst)) {
            File from = src.resolve(root);
            File to = dst.resolve(root);
            // renameTo reports failure only through its return value, which is turned into an
            // IOException here.
            if (!from.renameTo(to)) {
                throw new IOException("Unable to rename " + from + " into " + to);
            }
        }
    }

    private static final Logger logger = Logger
            .getLogger("dku.transactions.nativefs");

}
