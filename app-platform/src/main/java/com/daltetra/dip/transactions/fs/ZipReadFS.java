package com.daltetra.dip.transactions.fs;

import com.daltetra.dip.transactions.fs.ifaces.ReadOnlyFS;
import com.daltetra.dip.transactions.fs.imfs.InMemoryDiff;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;

/**
 * A read-only filesystem that reads the content of an existing ZIP file.
 *
 * After calling {@link ZipReadFS()}, the ZIP file handle is open so resources must be closed after use. Using
 * {@code ZipReadFS} in a try-with-resources block is recommended for this purpose.
 */
public class ZipReadFS extends ProxiedReadOnlyFS implements AutoCloseable {
    private final ZipFile zipFile;
    private final InMemoryDiff imfs = new InMemoryDiff();

    /**
     * Creates a new filesystem that reads the content from a zip file.
     * @param file the file to read
     * @throws IOException if an I/O error occured
     */
    public ZipReadFS(File file) throws IOException {
        this.zipFile = new ZipFile(file);
        populateInMemoryFS();
    }

    /**
     * Builds the whole tree in memory from the archive's entry list without reading any data. Each
     * file gets a supplier that opens its entry from zipFile on demand, so contents are readable
     * only while zipFile is open. An entry name whose ".." climbs above the root throws
     * IllegalArgumentException from fromPath.
     */
    private void populateInMemoryFS() throws IOException {
        Enumeration<? extends ZipArchiveEntry> entries = zipFile.getEntries();
        while (entries.hasMoreElements()) {
            ZipArchiveEntry entry = entries.nextElement();
            RelFile path = RelFile.fromPath(entry.getName());
            if (entry.isDirectory()) {
                imfs.makeDirectory(path);
            } else {
                if (!path.isRoot()) {
                    // Created first because writeContentUnsafeNoMkdir does not create parents.
                    imfs.makeDirectory(path.getParent());
                }
                FileContent lazyContent = FileContentFactory.DEFAULT.fromUncompressedStreamSupplier(() -> zipFile.getInputStream(entry), entry.getSize());
                imfs.writeContentUnsafeNoMkdir(path, lazyContent);
            }
        }
    }

    @Override
    public void close() throws IOException {
        zipFile.close();
    }

    @Override
    protected ReadOnlyFS getDelegateFS() {
        return imfs;
    }
}
