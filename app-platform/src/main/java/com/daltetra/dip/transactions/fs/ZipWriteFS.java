package com.daltetra.dip.transactions.fs;

import com.daltetra.dip.transactions.fs.ifaces.RelFileAttribute;
import com.daltetra.dip.transactions.fs.ifaces.RelFileOutputStream;
import com.daltetra.dip.transactions.fs.imfs.InMemoryDiff;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.output.CountingOutputStream;
import com.daltetra.dss.shadelib.org.apache.commons.io.output.ProxyOutputStream;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * A write-only filesystem that writes to a ZIP file.
 *
 * After calling {@link ZipWriteFS()}, the ZIP file handle is open so resources must be closed after use. Using
 * {@code ZipWriteFS} in a try-with-resources block is recommended for this purpose.
 *
 * A {@code ZipWriteFS} keeps track of its state (file hierarchy and some file attributes) in memory, in a
 * {@link InMemoryDiff}. Consequently, the {@code ZipWriteFS} is functional while it is in write mode, until the ZIP file
 * handle is closed.
 *
 * Most methods of this class are inherited from {@link ReadWriteFSBase} but certain restrictions apply:
 * <ul>
 *     <li>Deleting files or directories is not supported.</li>
 *     <li>{@link #writeStreamNoMkdir(RelFile)} returns a {@link RelFileOutputStream} that cannot be opened for reading.</li>
 *     <li>Only one {@code RelFileOutputStream} can be opened at a time, and it must be closed before creating another file or
 *     directory.
 *     <li>Opening a {@link RelFileOutputStream} for a file that is at the root level, or whose parent directory does not
 *     exist, is not supported.</li>
 * </ul>
 */
public class ZipWriteFS extends ReadWriteFSBase implements AutoCloseable {
    /**
     * 1 MiB, that is 1,048,576 bytes, buffered in front of the given stream.
     */
    private static final int BUFFER_SIZE = 1024 * 1024;

    private final InMemoryDiff imfs = new InMemoryDiff();
    private final ZipOutputStream zipOutputStream;
    private RelFile currentFile = null;

    /**
     * level goes to ZipOutputStream.setLevel and must be 0 to 9 or Deflater.DEFAULT_COMPRESSION
     * (-1).
     */
    public ZipWriteFS(OutputStream outputStream, int level) {
        super(FileContentFactory.DEFAULT);
        this.zipOutputStream = new ZipOutputStream(new BufferedOutputStream(outputStream, BUFFER_SIZE));
        this.zipOutputStream.setLevel(level);
    }

    public ZipWriteFS(OutputStream outputStream) {
        this(outputStream, Deflater.DEFAULT_COMPRESSION);
    }

    public ZipWriteFS(File outputFile, int level) throws IOException {
        this(Files.newOutputStream(outputFile.toPath()), level);
    }

    @Override
    public List<RelFile> listFilesUnordered(RelFile directory) throws IOException {
        return imfs.listFilesUnordered(directory);
    }

    @Override
    public FileContent readContentUnsafe(RelFile file) throws IOException {
        return imfs.readContentUnsafe(file);
    }

    @Override
    public RelFileAttribute getAttributes(RelFile file) throws IOException {
        return imfs.getAttributes(file);
    }

    @Override
    public boolean deleteFile(RelFile file) throws IOException {
        throw new IOException("File deletion is not supported");
    }

    @Override
    public boolean deleteDirectory(RelFile directory) throws IOException {
        throw new IOException("Directory deletion is not supported");
    }

    @Override
    public boolean makeDirectory(RelFile directory) throws IOException {
        // Refused while a file entry is open, because putNextEntry would close that entry
        // underneath the caller's stream.
        if (currentFile != null) {
            throw new IOException("Already writing to " + currentFile);
        }
        // walk() runs from the root down, so each missing ancestor gets its own entry before its
        // children.
        for (RelFile currentDirectory : directory.walk()) {
            if (imfs.isDirectory(currentDirectory)) {
                continue;
            }
            // If imfs refuses a level, deeper levels are skipped, and the result reports whether
            // directory exists.
            if (!imfs.makeDirectory(currentDirectory)) {
                break;
            }
            // In the ZIP format, a trailing slash marks a directory entry.
            ZipEntry directoryEntry = new ZipEntry(currentDirectory.getFullPath() + "/");
            zipOutputStream.putNextEntry(directoryEntry);
            zipOutputStream.closeEntry();
        }
        return imfs.isDirectory(directory);
    }

    @Override
    public void writeContentUnsafeNoMkdir(RelFile file, FileContent content) throws IOException {
        // The parent must already exist. The file is recorded in imfs when os closes at the end of
        // this block.
        try (OutputStream os = writeStreamNoMkdir(file);
             InputStream is = content.getAsNewStream()) {
            IOUtils.copyLarge(is, os);
        }
    }

    @Override
    public void writeBytes(RelFile file, byte[] bytes) throws IOException {
        // Unlike the NoMkdir methods, this creates missing parents first.
        if (file.getParent() != null) {
            makeDirectory(file.getParent());
        }
        try (OutputStream os = writeStreamNoMkdir(file)) {
            os.write(bytes);
        }
    }

    @Override
    public RelFileOutputStream writeStreamNoMkdir(RelFile file) throws IOException {
        if (currentFile != null) {
            throw new IOException("Already writing to " + currentFile);
        } else if (file.isRoot() || !imfs.isDirectory(file.getParent())) {
            throw new IOException("Parent directory does not exist");
        } else if (imfs.exists(file)) {
            throw new IOException("File already exists");
        }
        ZipEntry directoryEntry = new ZipEntry(file.getFullPath());
        zipOutputStream.putNextEntry(directoryEntry);
        // Set only after putNextEntry succeeds.
        currentFile = file;
        CountingOutputStream counting = new CountingOutputStream(zipOutputStream);
        ProxyOutputStream proxied = new ProxyOutputStream(counting) {
            private boolean closed = false;
            @Override
            public void close() throws IOException {
                if (!closed) {
                    closed = true;
                    zipOutputStream.closeEntry();
                    currentFile = null;
                    // Records the uncompressed byte count as the file's length. Its content
                    // supplier throws, so reading a written file fails.
                    imfs.writeContentUnsafeNoMkdir(file, FileContentFactory.DEFAULT.fromUncompressedStreamSupplier(() -> {
                        throw new IOException("Reading data is not supported");
                    }, counting.getByteCount()));
                }
            }
        };
        return new RelFileOutputStream(file, proxied);
    }

    @Override
    public void close() throws IOException {
        // Writes the archive's central directory and closes the given output stream. Without this
        // call the archive is incomplete.
        zipOutputStream.close();
    }
}
