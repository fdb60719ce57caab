/*
 * A read-write filesystem that records its changes in an InMemoryDiff on top of a read-only base,
 * optionally wrapping that base in InMemoryCache. Every operation is synchronized and first checks
 * its path or paths against the current ProtectedFiles, which default to
 * TRANSACTION_PROTECTED_FILES. Listings also drop protected entries from their results.
 * buildJournal exports the accumulated changes as a Journal.
 */
package com.daltetra.dip.transactions.fs;

import com.daltetra.dip.transactions.fs.ifaces.JournalizedFS;
import com.daltetra.dip.transactions.fs.ifaces.ReadOnlyFS;
import com.daltetra.dip.transactions.fs.ifaces.RelFileAttribute;
import com.daltetra.dip.transactions.fs.imfs.InMemoryCache;
import com.daltetra.dip.transactions.fs.imfs.InMemoryDiff;
import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.util.List;

/**
 * Read-write FS keeping its changes in memory as a diff over a base FS
 */
public class InMemoryFS extends ReadWriteFSBase implements JournalizedFS {
    private final InMemoryDiff diff;
    /**
     * Can be replaced through setProtectedFiles; the new rules apply to every call after that.
     */
    private ProtectedFiles protectedFiles = ProtectedFiles.TRANSACTION_PROTECTED_FILES;

    /**
     * When cached is true, the base is wrapped in InMemoryCache before the diff receives it. The
     * same factory serves both this class and the diff.
     */
    public InMemoryFS(ReadOnlyFS base, boolean cached, FileContentFactory fileContentFactory) {
        super(fileContentFactory);
        this.diff = new InMemoryDiff(cached ? new InMemoryCache(base) : base, fileContentFactory);
    }

    public InMemoryFS(ReadOnlyFS base, boolean cached) {
        this(base, cached, FileContentFactory.DEFAULT);
    }

    /**
     * With no base given, builds on a BlackHoleFS without caching, using the default factory.
     */
    public InMemoryFS() {
        this(new BlackHoleFS(), false);
    }

    @Override
    public synchronized void setProtectedFiles(ProtectedFiles pf) {
        protectedFiles = pf;
    }

    @Override
    public synchronized Journal buildJournal() throws IOException {
        return diff.buildJournal();
    }

    @Override
    public synchronized boolean deleteFile(RelFile file) throws IOException {
        protectedFiles.assertNotProtected(file);
        return diff.deleteFile(file);
    }

    @Override
    public synchronized boolean deleteDirectory(RelFile directory) throws IOException {
        protectedFiles.assertNotProtected(directory);
        return diff.deleteDirectory(directory);
    }

    @Override
    public synchronized boolean makeDirectory(RelFile directory) throws IOException {
        protectedFiles.assertNotProtected(directory);
        return diff.makeDirectory(directory);
    }

    @Override
    public synchronized void writeContentUnsafeNoMkdir(RelFile file, FileContent dataWrapper) throws IOException {
        protectedFiles.assertNotProtected(file);
        diff.writeContentUnsafeNoMkdir(file, dataWrapper);
    }

    @Override
    public synchronized List<RelFile> listFilesUnordered(RelFile directory) throws IOException {
        protectedFiles.assertNotProtected(directory);
        List<RelFile> files = diff.listFilesUnordered(directory);
        // The directory itself may be allowed, but any protected entries inside it are removed, so
        // callers never see them.
        files.removeIf((f) -> protectedFiles.isProtected(f));
        return files;
    }

    @Override
    public synchronized List<RelFile> listFiles(RelFile directory) throws IOException {
        protectedFiles.assertNotProtected(directory);
        List<RelFile> files = diff.listFiles(directory);
        files.removeIf((f) -> protectedFiles.isProtected(f));
        return files;
    }

    @Override
    public synchronized void moveFile(RelFile src, RelFile dst) throws IOException {
        // Both ends of the move are checked, so a protected file can be neither moved away nor
        // overwritten.
        protectedFiles.assertNotProtected(src);
        protectedFiles.assertNotProtected(dst);
        diff.moveFile(src, dst);
    }

    @Override
    public synchronized FileContent readContentUnsafe(RelFile file) throws IOException {
        protectedFiles.assertNotProtected(file);
        return diff.readContentUnsafe(file);
    }

    @Override
    public synchronized RelFileAttribute getAttributes(RelFile file) throws IOException {
        protectedFiles.assertNotProtected(file);
        return diff.getAttributes(file);
    }

    @VisibleForTesting
    public synchronized void checkInvariants() {
        diff.checkInvariants();
    }
}
