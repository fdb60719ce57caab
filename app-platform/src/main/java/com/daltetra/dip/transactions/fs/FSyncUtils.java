package com.daltetra.dip.transactions.fs;

import com.daltetra.dip.transactions.fs.ifaces.StreamSupplier;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.google.common.util.concurrent.Uninterruptibles;

import java.io.Closeable;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

/**
 * Write files using a thread pool and "fsync" calls on each file.
 * Provide a "flush" method to wait for all files to be written.
 */
public class FSyncUtils implements Closeable {
    /**
     * The first error is rethrown and later errors are logged only while the count stays below
     * this limit. Counting starts at the first error, so at most three extra errors are logged.
     */
    private static final int NB_LOGGED_ERRORS_LIMIT = 5;
    private static final DKULogger logger = DKULogger.getLogger(FSyncUtils.class);
    /**
     * One 64 KiB buffer per pool thread is reused for copying and for the CRC re-read, so a write
     * allocates no buffer of its own.
     */
    private final ThreadLocal<byte[]> threadLocalBuffers;
    private final ExecutorService pool;
    /**
     * Not synchronized: writeAndSync and flush must be called from one thread, or under the
     * caller's lock as in AtomicWriter.
     */
    private final LinkedList<Future<Void>> futures;
    private final boolean enableCRC32Check;
    private final boolean enableFSync;

    public FSyncUtils(int nThreads, boolean enableCRC32Check, boolean enableFSync) {
        threadLocalBuffers = ThreadLocal.withInitial(() -> new byte[65536]);
        futures = new LinkedList<>();
        pool = Executors.newFixedThreadPool(nThreads);
        this.enableFSync = enableFSync;
        this.enableCRC32Check = enableCRC32Check;
        logger.info("Setting up fsync pool with " + nThreads + " threads and CRC32 check is "
                + (enableCRC32Check ? "enabled" : "disabled"));
    }

    /**
     * Only queues the write. Errors come out of flush, not from here.
     */
    public void writeAndSync(File file, StreamSupplier streamSupplier) throws IOException {
        // Always submit to the thread pool (instead of opportunistic execution)
        futures.add(pool.submit(() -> {
            writeAndSyncNow(file, streamSupplier);
            return null;
        }));
    }

    @Override
    public void close() {
        pool.shutdown();
    }

    /**
     * Wait until all submitted files are written.
     */
    public void flush() throws IOException {
        // Wait for all IO operations to end
        int nbErrors = 0;
        Exception storedException = null;
        // Each future is removed before it is awaited, so a failed batch is not reported again on
        // the next flush.
        for (Iterator<Future<Void>> iterator = futures.iterator(); iterator.hasNext();) {
            Future<Void> future = iterator.next();
            try {
                iterator.remove();
                Uninterruptibles.getUninterruptibly(future);
            } catch (ExecutionException e) {
                nbErrors++;
                if (storedException == null) {
                    storedException = e;
                } else {
                    // The first error is rethrown; only log a few of the following ones
                    if (nbErrors < NB_LOGGED_ERRORS_LIMIT) {
                        logger.error("Error while writing file", e.getCause());
                    }
                }
            }
        }
        if (storedException != null) {
            // The count in the message is relative to the limit, not to the number actually
            // logged. For example, 8 errors give " (and 3 more)".
            String nbOtherErrors = nbErrors > NB_LOGGED_ERRORS_LIMIT
                    ? " (and " + (nbErrors - NB_LOGGED_ERRORS_LIMIT) + " more)"
                    : "";
            throw new IOException("Error while writing file" + nbOtherErrors, storedException);
        }
    }

    private void writeAndSyncNow(File file, StreamSupplier streamSupplier) throws IOException {
        try (InputStream dataStream = streamSupplier.openStream()) {
            writeAndSyncNow(file, dataStream);
        }
    }

    /**
     * An existing regular file at the destination is deleted first. A directory or any other entry
     * there is an error, so such an entry is never written through.
     */
    private void writeAndSyncNow(File file, InputStream dataStream) throws IOException {
        logger.debug("writeAndSync: " + file.getAbsolutePath());
        // Before writing anything, check what already exists at the destination: an existing file
        // is deleted, anything else is a critical error
        if (file.exists()) {
            if (file.isFile()) {
                /*
                 * If the destination temporary file exists already, it is safe to consider that the file needs to
                 * be overwritten: it is a leftover of a previous writer that didn't properly clean it up.
                 */
                logger.warn("The file " + file.getAbsolutePath()
                        + " already exists. This is unexpected, but we can still try to delete it .");
                file.delete();
                if (file.exists()) {
                    throw new IOException("Unable to delete file " + file.getAbsolutePath());
                }
            } else if (file.isDirectory()) {
                throw new IOException("This should not be a directory: " + file.getAbsolutePath());
            } else {
                throw new IOException("The path " + file.getAbsolutePath()
                        + " represents neither a file, nor a directory. This is highly unexpected.");
            }
        }

        // Retrieve the preallocated buffer.
        byte[] buffer = threadLocalBuffers.get();

        /*
         * Copy the content of the stream to the disk, and apply CRC32 checks if needed
         */
        CRC32 expectedCrc32 = new CRC32();
        // If we need to check CRC32, use a stream that updates a CRC32 calculator
        // otherwise just use the stream
        InputStream checkedDataStream = enableCRC32Check ? new CheckedInputStream(dataStream, expectedCrc32) : dataStream;
        // Write the stream to the disk
        try (FileOutputStream s = new FileOutputStream(file); FileChannel c = s.getChannel()) {
            // Clears any content that might still be there after the earlier delete check, so no
            // tail of older data is left.
            c.truncate(0);
            try (OutputStream os = Channels.newOutputStream(c)) {
                IOUtils.copyLarge(checkedDataStream, os, buffer);
                if (enableFSync) {
                    // force(true) also flushes metadata; fd.sync() then syncs the same descriptor
                    // once more. Both are skipped when fsync is disabled.
                    c.force(true);
                    FileDescriptor fd = s.getFD();
                    if (!fd.valid()) {
                        throw new IOException("The file descriptor for " + file.getAbsolutePath() + " isn't valid");
                    }
                    fd.sync();
                }
            } // close()
        }
        /*
         * Check that what we've written is OK : The file needs to exists, its crc32 needs to match the source and it
         * needs to be a file
         */
        CRC32 writtenCrc32 = new CRC32();
        if (file.exists()) {
            if (file.isFile()) {
                if (enableCRC32Check) {
                    // Reads the file back from disk and compares it with the CRC of the bytes that
                    // went in, which catches corruption on the write path. When fsync is off, the
                    // data read back may come from the page cache.
                    try (InputStream writtenFileStream = new FileInputStream(file);
                            InputStream writtenFileCheckedStream = new CheckedInputStream(writtenFileStream,
                                    writtenCrc32)) {
                        while (writtenFileCheckedStream.read(buffer) != -1) {
                            // no op (reading only updates the crc32)
                        }
                        if (writtenCrc32.getValue() != expectedCrc32.getValue()) {
                            throw new IOException("The file we just wrote is corrupted: " + file.getAbsolutePath());
                        }
                    }
                }
            } else if (file.isDirectory()) { // can't happen since we checked before ...
                throw new IOException(
                        "The impossible happens: we wrote a file and we created a directory : " + file.getAbsolutePath());
            } else {
                // can't happen
                throw new IOException(
                        "The impossible happens: we wrote a file and we created something which is neither a file or a directory : "
                                + file.getAbsolutePath());
            }
        } else {
            throw new IOException("The file we just wrote doesn't exist : " + file.getAbsolutePath());
        }
    }
}
