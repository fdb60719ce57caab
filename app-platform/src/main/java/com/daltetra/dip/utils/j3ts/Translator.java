/*
 * Base class for a translation run. It holds the input and output directories, a metadata flag and
 * root mappings that subclasses fill through addRootMapping. Subclasses implement translate, and
 * syncChangesToDisk copies generated files from an in-memory file system to disk.
 */
package com.daltetra.dip.utils.j3ts;

import com.daltetra.dip.transactions.fs.InMemoryFS;
import com.daltetra.dip.transactions.fs.NativeFS;
import com.daltetra.dip.transactions.fs.ifaces.ReadWriteFS;
import com.daltetra.dip.transactions.fs.utils.FSUtils;
import com.daltetra.dip.utils.DKUtils;
import com.google.common.base.Stopwatch;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public abstract class Translator {
    protected final List<ClassScanner.RootMapping> rootMappings = new ArrayList<>();

    final File inputDirectory;
    final File outputDirectory;
    final boolean shouldGenerateMetadata;

    public Translator(File inputDirectory, File outputDirectory, boolean shouldGenerateMetadata) {
        this.inputDirectory = inputDirectory;
        this.outputDirectory = outputDirectory;
        this.shouldGenerateMetadata = shouldGenerateMetadata;
    }

    /**
     * Copies every file recursively on eight threads and skips any file whose hash is unchanged,
     * then prints the elapsed time and the counts of written and skipped files.
     */
    protected static void syncChangesToDisk(InMemoryFS files, File outDir) throws IOException {
        Stopwatch sw = Stopwatch.createStarted();

        // mkdirs returns false both on failure and when the directory already exists, so
        // isDirectory tells the two apart.
        if (!outDir.mkdirs() && !outDir.isDirectory()) {
            throw new IOException("Cannot create output directory: " + outDir);
        }
        ReadWriteFS outFs = NativeFS.from(outDir).skipFileTypeCheck(true).atomicWrite(false).rejectSymlinks(false).build();

        FSUtils.CopyStats stats = FSUtils.newRecursiveSync().parallelism(8).overwriteMode(FSUtils.OverwriteMode.SKIP_UNLESS_HASH_CHANGED).from(files).to(outFs).run();
        System.out.println("[+] Sync files on disk: " + DKUtils.getElapsed(sw) + " (" + stats.nbFilesCopied + " written, " + stats.nbFilesSkipped + " unchanged)");
    }

    /**
     * Only the class location is resolved against inputDirectory, and the sources and target
     * directories are passed on as given.
     */
    public void addRootMapping(String inputDirectoryOrJar, String inputSourcesDirectory, String targetDirectory) {
        rootMappings.add(new ClassScanner.RootMapping(new File(inputDirectory, inputDirectoryOrJar), inputSourcesDirectory, targetDirectory));
    }

    abstract void translate() throws Exception;
}
