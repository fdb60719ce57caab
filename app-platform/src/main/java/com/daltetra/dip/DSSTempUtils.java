/*
 * Provides temporary files and folders under the directory that DKUApp.getFile resolves from "tmp"
 * and a caller-given subpath. Every method first creates that subdirectory and turns a failure to
 * do so into a RuntimeException. The NoCreate and SpecificName file methods only build a File
 * object and leave it to the caller to create the file. getTempFile and getTempFolder create a
 * uniquely named entry and return it wrapped in AutoDelete.
 */
package com.daltetra.dip;

import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKUFileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class DSSTempUtils {
    public static File getTempFileNoCreate(final String path, final String prefix, final String suff) {
        final File subpath = DKUApp.getFile("tmp", path);
        File ret = null;
        try {
            DKUFileUtils.mkdirs(subpath);
            // The name joins the prefix, a dash, the result of SecretKeyGenerator.generate(12), a
            // dot and the suffix. With an empty suffix the name ends in a bare dot.
            ret = new File(subpath, prefix + "-" + SecretKeyGenerator.generate(12) + "." + suff);
        } catch (IOException e) {
            throw new RuntimeException("Failed to create temporary directory", e);
        }
        return ret;
    }

    public static File getTempFileNoCreate(final String path, final String fileName) {
        final File subpath = DKUApp.getFile("tmp", path);
        File ret = null;
        try {
            DKUFileUtils.mkdirs(subpath);
            ret = new File(subpath, fileName);
        } catch (IOException e) {
            throw new RuntimeException("Failed to create temporary directory", e);
        }
        return ret;
    }

    public static AutoDelete getTempFile(final String path, String prefix, final String suff) throws IOException {
        final File subpath = DKUApp.getFile("tmp", path);
        try {
            DKUFileUtils.mkdirs(subpath);
        } catch (IOException e) {
            throw new RuntimeException("Failed to create temporary directory", e);
        }

        // File.createTempFile throws IllegalArgumentException for a prefix shorter than three
        // characters, so the prefix is padded with underscores first. For example, "a" becomes
        // "a__".
        while (prefix.length() < 3)
            prefix = prefix + "_";
        return new AutoDelete(File.createTempFile(prefix, "." + suff, subpath));
    }

    /** If you provide your own prefix, it may contain characters that are not
     *  valid for file names. */
    public static AutoDelete getTempFolder(final String path, final String prefix) throws IOException {
        return getTempFolder(path, prefix, false);
    }

    /**
     * When slugify is false the prefix is passed to Files.createTempDirectory as it is.
     */
    public static AutoDelete getTempFolder(final String path, final String prefix, boolean slugify) throws IOException {
        final File subpath = DKUApp.getFile("tmp", path);
        try {
            DKUFileUtils.mkdirs(subpath);
        } catch (IOException e) {
            throw new RuntimeException("Failed to create temporary directory", e);
        }
        String processedPrefix = prefix;
        if (slugify) {
            // Each of / $ ? * : \ < > " | is replaced by an underscore, so "a/b:c" becomes
            // "a_b_c".
            processedPrefix = prefix.replaceAll("[/$?*:\\\\<>\"|]","_");
        }
        return new AutoDelete(Files.createTempDirectory(subpath.toPath(), processedPrefix).toFile());
    }

    public static AutoDelete getTempFolder(String path) throws IOException {
        // Uses the current time in milliseconds as the prefix, without slugifying.
        return getTempFolder(path, Long.toString(System.currentTimeMillis()));
    }

    public static File getTempFolderWithSpecificName(String path, String name) throws IOException {
        // Unlike the other methods, this one creates the named directory itself and not just its
        // parent.
        File target = DKUApp.getFile("tmp", path, name);
        try {
            DKUFileUtils.mkdirs(target);
        } catch (IOException e) {
            throw new RuntimeException("Failed to create temporary directory", e);
        }
        return target;
    }

    public static File getTempFileWithSpecificName(String path, String name, String extension) throws IOException {
        final File subpath = DKUApp.getFile("tmp", path);
        try {
            DKUFileUtils.mkdirs(subpath);
        } catch (IOException e) {
            throw new RuntimeException("Failed to create temporary directory", e);
        }
        // Only the parent directory exists when this returns, and a file that is already there is
        // reused.
        return new File(subpath, (name + "." + extension));
    }
}
