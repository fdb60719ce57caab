package com.daltetra.dip.utils;

import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.annotation.Nullable;

/**
 * File helpers: directory creation and deletion with errors, UTF-8 read/write, safe path resolution,
 * log compression and purge.
 */
public class DKUFileUtils {
    private static final DKULogger logger = DKULogger.getLogger("dku.utils.files");
    private static final String GZ_EXTENSION = ".gz";

    private DKUFileUtils() {
    }

    /** Creates the directory and its parents; succeeds if it already exists. */
    public static void mkdirs(File dir) throws IOException {
        // mkdirs() also returns false when the directory already exists, or when another thread
        // created it meanwhile. So only a directory still missing afterwards is an error.
        if (!dir.mkdirs() && !dir.isDirectory()) {
            throw new IOException("Failed to create directory " + dir.getAbsolutePath());
        }
    }

    /** Recursively deletes a directory (without following symbolic links); does nothing if it is absent. */
    public static void deleteDirectory(File dir) throws IOException {
        FileUtils.deleteDirectory(dir);
    }

    /** Deletes a file or a directory tree; fails if it does not exist or cannot be deleted. */
    public static void forceDelete(File f) throws IOException {
        FileUtils.forceDelete(f);
    }

    /** Deletes a file or a directory tree if present; failures are only logged. */
    public static void delete(File f) {
        // deleteQuietly also returns false for a file that was never there; only something still
        // present is worth a warning.
        if (!FileUtils.deleteQuietly(f) && f.exists()) {
            logger.warn("Failed to delete " + f.getAbsolutePath());
        }
    }

    public static boolean exists(File base, String relPath) {
        return getWithin(base, relPath).exists();
    }

    /**
     * base/path[0]/path[1]/..., refusing (IllegalArgumentException) any path that, once "." and ".." are
     * resolved, is outside base. Each chunk may itself hold several path elements ("a/b").
     */
    public static File getWithin(File base, String... path) {
        // Starting from base, an empty path returns base itself.
        File ret = base;
        for (String chunk : path) {
            if (chunk == null) {
                throw new IllegalArgumentException("Null path element within " + base);
            }
            ret = new File(ret, chunk);
        }
        // Both sides are made absolute and normalized, so a relative base and chunks like
        // "a/../.." compare alike. startsWith compares whole path elements, so "base2/x" is not
        // within "base".
        Path normalizedBase = base.toPath().toAbsolutePath().normalize();
        Path normalized = ret.toPath().toAbsolutePath().normalize();
        if (!normalized.startsWith(normalizedBase)) {
            throw new IllegalArgumentException("Path " + String.join("/", path) + " is not within " + base);
        }
        return ret;
    }

    public static String readFileToStringUTF8(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /** Reads the whole file as UTF-8 text. */
    public static String fileToString(File f) throws IOException {
        return readFileToStringUTF8(f);
    }

    public static void writeFileUTF8(File f, String content) throws IOException {
        writeFileUTF8(f, content, false);
    }

    /** Writes (replaces) the file with the content as UTF-8, first creating its parent directories if asked. */
    public static void writeFileUTF8(File f, String content, boolean createParentDirs) throws IOException {
        // getAbsoluteFile gives a bare file name a parent to create. A root path has none and is
        // skipped.
        if (createParentDirs && f.getAbsoluteFile().getParentFile() != null) {
            mkdirs(f.getAbsoluteFile().getParentFile());
        }
        // Creates the file or truncates an existing one in place; the replacement is not atomic.
        Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    /** Opens the file, transparently decompressing it when it is gzip-compressed (detected from its content). */
    public static InputStream readWithAutoDecompress(File f) throws IOException {
        BufferedInputStream is = new BufferedInputStream(new FileInputStream(f));
        try {
            // The two peeked bytes are put back by reset(), which the buffered stream makes
            // possible.
            is.mark(2);
            int b1 = is.read();
            int b2 = is.read();
            is.reset();
            // 0x1f 0x8b is the gzip magic number. A file shorter than two bytes reads -1 and is
            // returned undecompressed.
            if (b1 == 0x1f && b2 == 0x8b) {
                return new GZIPInputStream(is);
            }
            return is;
        } catch (IOException | RuntimeException e) {
            // On success the caller owns and closes the stream; on failure nothing else would
            // close the file.
            is.close();
            throw e;
        }
    }

    /**
     * Manages rotated files of dir named prefix*suffix: gzips each of them into prefix*suffix.gz (keeping its
     * modification date), then deletes the oldest compressed files until their total size is at most
     * maxTotalBytes (so the newest files are kept).
     *
     * @param inUseFile a file matching the pattern that is still being written: left alone and not counted.
     *                  Null when there is none.
     */
    public static void compressAndKeepLastFilesUpToSize(File dir, String prefix, String suffix, long maxTotalBytes,
                                                        @Nullable File inUseFile) throws IOException {
        // First pass: only plain files are compressed; the .gz files it also lists are skipped.
        for (File f : listMatching(dir, prefix, suffix, inUseFile)) {
            if (f.getName().endsWith(suffix) && !f.getName().endsWith(GZ_EXTENSION)) {
                gzip(f);
            }
        }
        // Listed again so the purge sees the new .gz names and compressed sizes.
        List<File> files = listMatching(dir, prefix, suffix, inUseFile);
        // Newest first, ties broken by reversed name. The running total never shrinks, so from the
        // first overflow on every older file goes. For example, with a limit of 100 and sizes 40,
        // 50, 30 and 10 (newest first), the totals are 40, 90, 120 and 130, so the last two are
        // deleted.
        files.sort(Comparator.comparingLong(File::lastModified).thenComparing(File::getName).reversed());
        long total = 0;
        for (File f : files) {
            total += f.length();
            if (total > maxTotalBytes) {
                logger.info("Deleting old file " + f.getAbsolutePath());
                if (!f.delete() && f.exists()) {
                    throw new IOException("Failed to delete " + f.getAbsolutePath());
                }
            }
        }
    }

    private static List<File> listMatching(File dir, String prefix, String suffix, @Nullable File inUseFile) throws IOException {
        File[] all = dir.listFiles();
        if (all == null) {
            throw new IOException("Cannot list directory " + dir.getAbsolutePath());
        }
        List<File> ret = new ArrayList<>();
        for (File f : all) {
            String name = f.getName();
            boolean matches = name.startsWith(prefix) && (name.endsWith(suffix) || name.endsWith(suffix + GZ_EXTENSION));
            // Absolute forms are compared so a relative and an absolute inUseFile both match.
            if (matches && f.isFile() && (inUseFile == null || !f.getAbsoluteFile().equals(inUseFile.getAbsoluteFile()))) {
                ret.add(f);
            }
        }
        return ret;
    }

    private static void gzip(File f) throws IOException {
        File gz = new File(f.getParentFile(), f.getName() + GZ_EXTENSION);
        // Compressing into a temporary name, then moving it, means a .gz name only ever holds a
        // complete archive.
        File tmp = new File(f.getParentFile(), f.getName() + GZ_EXTENSION + ".tmp");
        logger.info("Compressing " + f.getAbsolutePath());
        try (InputStream is = new FileInputStream(f);
             OutputStream os = new GZIPOutputStream(new FileOutputStream(tmp))) {
            is.transferTo(os);
        } catch (IOException e) {
            tmp.delete();
            throw e;
        }
        // The date is set before the move so the .gz keeps the original's age, which orders the
        // purge.
        tmp.setLastModified(f.lastModified());
        try {
            // REPLACE_EXISTING overwrites a .gz left by an earlier run whose source could not be
            // deleted.
            Files.move(tmp.toPath(), gz.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            tmp.delete();
            throw e;
        }
        // The source goes only once the .gz is in place. Any earlier failure leaves it to be
        // compressed on the next call.
        if (!f.delete()) {
            throw new IOException("Failed to delete " + f.getAbsolutePath() + " after compressing it");
        }
    }
}
