/*
 * Holds one file's payload as a parsed object, as compressed bytes, or as a supplier of an
 * uncompressed stream, and converts between these forms lazily with the instance's compressor.
 * Most readers go through getAsCompressedBytes, which drains the stream or serialises the object
 * to JSON, caches the compressed result and records uncompressedLength. Once those bytes exist,
 * each reader checks them first. Most methods are synchronized on the instance, so filling these
 * cached fields happens under the instance lock. Instances are built by the factory in this
 * package, which sets the fields directly.
 */
package com.daltetra.dip.transactions.fs;

import com.daltetra.dip.transactions.fs.ifaces.ReadOnlyFS;
import com.daltetra.dip.transactions.fs.ifaces.StreamSupplier;
import com.daltetra.dip.utils.CrudeJSONifiableObjectSizeEstimator;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.io.CountingInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.annotation.Nullable;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

/**
 * Wrapper around possible instances of file payload
 * - compressed bytes
 * - input stream
 * - in-memory JSON object
 */

public final class FileContent {
    /**
     * Size limit used in two places. In getAsNewStream, stream-backed content longer than this is
     * reopened from its supplier on each call instead of being cached in memory. In the factory's
     * writable stream, the same limit decides when written data spills to a temporary file.
     */
    public static final long SMALL_FILE_THRESHOLD_IN_BYTES = 1_048_576L;  // 1 MiB

    /**
     * getAsObject also stores its parsed result here, replacing any earlier value. A later call
     * asking for another class therefore parses again from the compressed bytes.
     */
    @VisibleForTesting
    Object object; // base helper to parse things as JSON object

    /** Not null if one of bytes/object/stream, and possibly update as one gets read */
    @VisibleForTesting
    byte[] compressedBytes;

    /** Not null if only streamSupplier */
    @VisibleForTesting
    StreamSupplier uncompressedStreamSupplier;

    /** -1 while not known, and a value >= 0 afterwards */
    long uncompressedLength = -1;

    /**
     * Set by the factory and used to decompress compressedBytes in every reader, so it must be the
     * codec that produced those bytes.
     */
    FileContentCompressor compressor;

    /**
     * SHA-1 of the uncompressed content. It is computed on the first getHash call and returned
     * from this field afterwards.
     */
    private byte[] hash;

    FileContent() {}

    /**
     * getAsCompressedBytes runs first, so by the time the length is read it has already been
     * counted or serialised.
     */
    public ReadOnlyFS.CompressedFileData getCompressedFileData() throws IOException {
        return new ReadOnlyFS.CompressedFileData(
                getAsCompressedBytes(),
                compressor,
                getUncompressedLength());
    }

    /**
     * Stream-backed content gets its length from the factory; object-backed content starts at -1.
     * A -1 triggers serialisation through getAsCompressedBytes, which sets the length. An
     * IOException is rethrown unchecked so callers need not declare it.
     */
    public synchronized long getUncompressedLength() {
        if (uncompressedLength == -1) {
            try {
                // same logic to cache the bytes if not ready
                getAsCompressedBytes();
            } catch (IOException e) {
                // better to fail now... if it's streaming
                throw new RuntimeException("Could not compute length", e);
            }
        }
        assert uncompressedLength >= 0;
        return uncompressedLength;
    }

    /**
     * Returns 0 while a stream supplier is still set, so memory accounting skips data that may
     * live on disk. After getAsCompressedBytes drains the supplier and clears it, the real length
     * is reported.
     */
    public synchronized long getInMemoryLength() {
        if (isPossiblyNotStoredInMemory()) {
            return 0;
        } else {
            return getUncompressedLength();
        }
    }

    /**
     * Hashes the uncompressed bytes read through getAsNewStream. For object-backed content this
     * also serialises the object and caches its compressed form as a side effect.
     */
    public synchronized byte[] getHash() throws IOException {
        if (hash != null) {
            return hash;
        } else {
            MessageDigest digest = DigestUtils.getSha1Digest();
            try (InputStream stream = getAsNewStream()) {
                DigestUtils.updateDigest(digest, stream);
                hash = digest.digest();
            }
            return hash;
        }
    }

    /**
     * Always parses a fresh instance and never stores it in object, so callers get their own copy.
     * Object-backed content is first turned into JSON bytes, and the compressed form and length
     * are cached along the way.
     */
    public synchronized <T> T getAsNewObject(Class<T> clazz) throws IOException {
        FileContentCompressor compressor = this.compressor;
        if (compressedBytes != null) {
            try (InputStream uncompressedStream = compressor.uncompressStream(new ByteArrayInputStream(compressedBytes))) {
                return JSON.parse(uncompressedStream, clazz);
            }
        } else if (uncompressedStreamSupplier != null) {
            // getAsCompressedBytes drains the supplier and caches the bytes, so later calls take
            // the first branch.
            try (ByteArrayInputStream bais = new ByteArrayInputStream(getAsCompressedBytes());
                 InputStream uncompressedBais = compressor.uncompressStream(bais)) {
                return JSON.parse(uncompressedBais, clazz);
            }
        } else if (object != null) {
            byte[] uncompressedBytes = JSON.prettyToBytesAsFile(object);
            compressedBytes = compressor.compressBytes(uncompressedBytes);
            uncompressedLength = uncompressedBytes.length;
            return JSON.parse(uncompressedBytes, clazz);
        } else {
            throw new RuntimeException("Unreachable");
        }
    }

    /**
     * When the cached object already has the requested type, that same instance is returned and
     * shared with other callers. Otherwise the content is parsed and the result replaces the
     * cache.
     */
    public synchronized <T> T getAsObject(Class<T> clazz) throws IOException {
        FileContentCompressor compressor = this.compressor;
        if (clazz.isInstance(object)) {
            return (T) object;
        } else {
            if (compressedBytes != null) {
                try (InputStream uncompressedStream = compressor.uncompressStream(new ByteArrayInputStream(compressedBytes))) {
                    return (T) (object = JSON.parse(uncompressedStream, clazz));
                }
            } else if (uncompressedStreamSupplier != null) {
                try (InputStream uncompressedStream = compressor.uncompressStream(new ByteArrayInputStream(getAsCompressedBytes()))) {
                    return (T) (object = JSON.parse(uncompressedStream, clazz));
                }
            } else if (object != null && !clazz.isInstance(object)) {
                // Re-serialize the object
                return JSON.parse(JSON.prettyToBytesAsFile(object), clazz);
            } else {
                throw new RuntimeException("Unreachable");
            }
        }
    }

    /**
     * Decodes the decompressed bytes as UTF-8. Stream- or object-backed content gets its
     * compressed form cached first.
     */
    public synchronized String getAsString() throws IOException {
        byte[] compressedBytes = getAsCompressedBytes();
        try (ByteArrayInputStream bais = new ByteArrayInputStream(compressedBytes);
             InputStream uncompressedBais = compressor.uncompressStream(bais)) {
            return IOUtils.toString(uncompressedBais, StandardCharsets.UTF_8);
        }
    }

    /**
     * Always return a different stream, to allow parallel readers
     * If you had a stream you want to reuse in a private fashion, OPEN IT YOURSELF.
     */
    public synchronized InputStream getAsNewStream() throws IOException {
        // Cached bytes come first, then the stream, then the object. A cached form is therefore
        // never re-derived.
        if (compressedBytes != null) {
            // From memory
            return compressor.uncompressStream(new ByteArrayInputStream(compressedBytes));
        } else if (uncompressedStreamSupplier != null) {
            // Large streams skip the in-memory cache and are reopened on every call. For example,
            // a length of 2,000,000 opens the supplier directly, while 500,000 is compressed and
            // cached once, and every later call reads from memory.
            if (uncompressedLength > SMALL_FILE_THRESHOLD_IN_BYTES) {
                return uncompressedStreamSupplier.openStream();
            } else {
                return compressor.uncompressStream(new ByteArrayInputStream(getAsCompressedBytes()));
            }
        } else if (object != null) {
            // The fresh uncompressed bytes are returned as they are, without compressing and then
            // decompressing them again.
            byte[] uncompressedBytes = JSON.prettyToBytesAsFile(object);
            compressedBytes = compressor.compressBytes(uncompressedBytes);
            uncompressedLength = uncompressedBytes.length;
            return new ByteArrayInputStream(uncompressedBytes);
        } else {
            throw new RuntimeException("Unreachable");
        }
    }

    public boolean isPossiblyNotStoredInMemory() {
        return uncompressedStreamSupplier != null;
    }

    /**
     * Gets the compressed bytes. If it was previously derived from a stream or an object,
     * it caches those bytes.
     */
    public synchronized byte[] getAsCompressedBytes() throws IOException {
        // After draining, the supplier is set to null, so isPossiblyNotStoredInMemory turns false
        // and the content counts toward in-memory length.
        if (compressedBytes != null) {
            return compressedBytes;
        } else if (uncompressedStreamSupplier != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try (InputStream is = uncompressedStreamSupplier.openStream();
                 CountingInputStream cis = new CountingInputStream(is);
                 OutputStream compressedOs = compressor.compressStream(baos)) {
                IOUtils.copyLarge(cis, compressedOs);
                // Replaces the length given to the factory with the number of bytes actually read.
                uncompressedLength = cis.getCount();
            }
            compressedBytes = baos.toByteArray();
            uncompressedStreamSupplier = null;
            return compressedBytes;
        } else if (object != null) {
            byte[] uncompressedBytes = JSON.prettyToBytesAsFile(object);
            uncompressedLength = uncompressedBytes.length;
            compressedBytes = compressor.compressBytes(uncompressedBytes);
            return compressedBytes;
        } else {
            throw new RuntimeException("Unreachable");
        }
    }

    /**
     * Not synchronized. It relies on getAsCompressedBytes having set uncompressedLength, which
     * uncompressBytes uses to presize its buffer.
     */
    public byte[] getAsNewBytes() throws IOException {
        byte[] bytes = getAsCompressedBytes();
        return compressor.uncompressBytes(bytes, uncompressedLength);
    }

    public static class StoredBytesStats {
        public long uncompressedLength;
        public long compressedLength;
    }

    /**
     * Returns null unless the compressed form and the length both already exist, so calling it
     * never triggers compression.
     */
    @Nullable
    public synchronized FileContent.StoredBytesStats getBytesStatsIfAvailable() {
        if (uncompressedLength != -1 && compressedBytes != null) {
            StoredBytesStats stats = new StoredBytesStats();
            stats.uncompressedLength = uncompressedLength;
            stats.compressedLength = compressedBytes.length;
            return stats;
        } else {
            return null;
        }
    }

    public synchronized boolean hasObject() {
        return object != null;
    }

    // Warning: expensive diagnostics, serializes the object to estimate its size
    public synchronized String inspectionData() {
        // objBytesJSON doubles the JSON character count, as a rough estimate of two bytes per
        // character.
        return String.format("hasStream=%s hasObject=%s hasCompressedBytes=%s objBytesJSON=%d compressedBytesBytes=%d uncompressedLength=%s compressor=%s detailedObject=[%s] hash=%s",
                uncompressedStreamSupplier != null ? "true" : "false",
                object != null,
                compressedBytes != null,
                object == null ? 0 : JSON.prettyAsFile(object).length() * 2,
                compressedBytes == null ? 0 : compressedBytes.length,
                uncompressedLength,
                compressor.name(),
                object == null ? 0 : CrudeJSONifiableObjectSizeEstimator.estimateObjectSize(object),
                hash == null ? "null" : Hex.encodeHexString(hash));
    }

    public synchronized String fullDumpObject() {
        return object == null ? "null" : CrudeJSONifiableObjectSizeEstimator.dumpObjectStructure(object);
    }
}
