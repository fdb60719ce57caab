/*
 * Builds FileContent values from objects, strings, byte arrays and stream suppliers, or from an
 * OutputStream the caller writes into. That stream compresses data as it arrives into a memory
 * buffer. When a storage directory supplier exists and more than 1 MiB of uncompressed data has
 * been written, it moves the buffer to a temporary file and continues writing there. Closing the
 * stream hands the finished FileContent to the caller's consumer. Closing the factory closes the
 * storage directory it last obtained.
 */
package com.daltetra.dip.transactions.fs;

import com.daltetra.dip.transactions.fs.ifaces.StreamSupplier;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.output.ByteArrayOutputStream;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.Supplier;

import javax.annotation.Nullable;

public class FileContentFactory implements AutoCloseable {

    public interface FileContentConsumer {
        void consume(FileContent payload) throws IOException;
    }

    /**
     * The consumer receives the content only when the returned stream is closed. Nothing is
     * delivered while writing.
     */
    public OutputStream fromOutputStream(FileContentConsumer consumer) throws IOException {
        return new WritableFileData(consumer);
    }

    /**
     * Keeps the reference to obj, so later changes to that object show through this content until
     * it is serialised.
     */
    public <T> FileContent fromObject(T obj) {
        FileContent fc = new FileContent();
        fc.object = Preconditions.checkNotNull(obj);
        fc.compressedBytes = null;
        fc.compressor = compressor;
        return fc;
    }

    /**
     * The length must be known up front, because getUncompressedLength returns it without reading
     * the stream until the stream is drained.
     */
    public FileContent fromUncompressedStreamSupplier(StreamSupplier streamSupplier, long length) {
        Preconditions.checkArgument(length >= 0, "A valid length must be provided");

        FileContent fc = new FileContent();
        fc.object = null;
        fc.compressedBytes = null;
        fc.uncompressedLength = length;
        fc.uncompressedStreamSupplier = Preconditions.checkNotNull(streamSupplier);
        fc.compressor = compressor;
        return fc;
    }

    public FileContent fromString(String string) {
        FileContent fc = new FileContent();
        fc.object = null;
        byte[] bytes = string.getBytes(StandardCharsets.UTF_8);
        fc.compressedBytes = compressor.compressBytes(string.getBytes(StandardCharsets.UTF_8));
        fc.uncompressedLength = bytes.length;
        fc.compressor = compressor;
        return fc;
    }

    public FileContent fromUncompressedBytes(byte[] bytes) {
        return fromCompressedBytes(compressor.compressBytes(bytes), bytes.length, compressor);
    }

    /**
     * If the file was received, it's based on an existing byte buffer
     */
    public FileContent fromCompressedBytes(byte[] compressedBytes, long uncompressedLength, FileContentCompressor usedCompressor) {
        FileContent fc = new FileContent();
        fc.object = null;
        fc.compressedBytes = Preconditions.checkNotNull(compressedBytes);
        fc.uncompressedLength = uncompressedLength;
        fc.compressor = usedCompressor;
        return fc;
    }

    private final Supplier<AutoDelete> storageDirectorySupplier;
    /**
     * Set to the directory returned by the latest nextTempFile call. This is the directory close()
     * closes.
     */
    private @Nullable AutoDelete storageDirectory;
    private final FileContentCompressor compressor;

    /**
     * A null supplier disables spilling to disk, so written data stays in memory whatever its
     * size. DEFAULT is built this way.
     */
    public FileContentFactory(@Nullable Supplier<AutoDelete> storageDirectorySupplier, FileContentCompressor compressor) {
        this.storageDirectorySupplier = storageDirectorySupplier;
        this.compressor = compressor;
    }

    @Override
    public synchronized void close() {
        if (storageDirectory != null) {
            storageDirectory.close();
        }
    }

    /**
     * Asks the supplier for a directory on each call, creates it if needed, and names the file
     * with a random suffix.
     */
    private synchronized File nextTempFile() {
        storageDirectory = storageDirectorySupplier.get();
        storageDirectory.mkdirs();
        return new File(storageDirectory, "data_" + SecretKeyGenerator.generateSmall());
    }

    /**
     * At most one of memoryStream and diskStream is non-null while writing. After the data moves
     * to disk or the stream is closed, the sink's fallback branch makes further writes fail.
     */
    private class WritableFileData extends OutputStream {

        private final FileContentConsumer consumer;
        private final OutputStream compressedOutputStream;
        private OutputStream diskStream;
        private ByteArrayOutputStream memoryStream;
        private File tempFile;
        private long uncompressedLength;

        /**
         * Reused buffer for single-byte writes, so each call does not allocate a new array.
         */
        private final byte[] oneByte = new byte[1];

        private WritableFileData(FileContentConsumer consumer) throws IOException {
            this.memoryStream = new ByteArrayOutputStream();
            this.consumer = consumer;
            // The anonymous sink receives the compressed output and passes it to whichever buffer
            // is currently active.
            this.compressedOutputStream = compressor.compressStream(new OutputStream() {
                @Override
                public void write(int b) throws IOException {
                    oneByte[0] = (byte) b;
                    write(oneByte);
                }

                @Override
                public void write(byte[] b) throws IOException {
                    write(b, 0, b.length);
                }

                @Override
                public void write(byte[] b, int off, int len) throws IOException {
                    if (memoryStream != null) {
                        memoryStream.write(b, off, len);
                    } else if (diskStream != null) {
                        diskStream.write(b, off, len);
                    } else {
                        throw new IOException("Broken stream");
                    }
                }

                @Override
                public void close() throws IOException {
                    if (memoryStream != null) {
                        // Memory path: the compressed bytes and the counted uncompressed length go
                        // to the consumer as one FileContent.
                        byte[] data = memoryStream.toByteArray();
                        memoryStream = null;
                        consumer.consume(fromCompressedBytes(data, uncompressedLength, compressor));
                    } else if (diskStream != null && storageDirectorySupplier != null) {
                        OutputStream copiedDiskStream = diskStream;
                        diskStream = null;  // Basically makes sure that all operations by consumer will break

                        // Passing a file might be dangerous (as it could be removed) => done during streaming
                        // So we pass an opener lambda and the job of the consumer is to not assume it's still valid when returning
                        copiedDiskStream.close();
                        consumer.consume(fromUncompressedStreamSupplier(() -> {
                            return compressor.uncompressStream(Files.newInputStream(tempFile.toPath()));
                        }, uncompressedLength));
                    }
                }
            });

        }

        /**
         * The threshold applies to the uncompressed count, not to the compressed bytes held in
         * memory. For example, once writes total 1,048,577 bytes, the buffered compressed data is
         * copied to a new file and the memory buffer is dropped.
         */
        private void switchToDiskIfLarge() throws IOException {
            if (storageDirectorySupplier != null && memoryStream != null && diskStream == null && uncompressedLength > FileContent.SMALL_FILE_THRESHOLD_IN_BYTES) {
                tempFile = nextTempFile();

                byte[] data = memoryStream.toByteArray();
                memoryStream = null;

                diskStream = Files.newOutputStream(tempFile.toPath());
                // Asks the JVM to delete the file at exit, alongside whatever cleanup closing the
                // storage directory does.
                tempFile.deleteOnExit();
                IOUtils.write(data, diskStream);
            }
        }

        @Override
        public void write(int b) throws IOException {
            // The count is updated before switchToDiskIfLarge, so the check includes the bytes of
            // this write.
            uncompressedLength = uncompressedLength + 1;
            switchToDiskIfLarge();
            compressedOutputStream.write(b);
        }

        @Override
        public void write(byte[] b) throws IOException {
            uncompressedLength = uncompressedLength + b.length;
            switchToDiskIfLarge();
            compressedOutputStream.write(b);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            uncompressedLength = uncompressedLength + len;
            switchToDiskIfLarge();
            compressedOutputStream.write(b, off, len);
        }

        @Override
        public void close() throws IOException {
            // Closing the compressing stream writes any remaining compressed data to the sink and
            // then closes the sink, which delivers the content to the consumer.
            compressedOutputStream.close();
        }
    }

    /**
     * No storage directory and no compression: all content built by this factory stays in memory
     * as plain bytes.
     */
    public static final FileContentFactory DEFAULT = new FileContentFactory(null, FileContentCompressor.NOOP_COMPRESSOR);
}
