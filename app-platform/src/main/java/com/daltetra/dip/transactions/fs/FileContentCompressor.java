/*
 * Defines a codec that works on streams, with byte-array helpers built on its two stream methods.
 * Two ready-made instances are provided: deflate at its fastest level, and a pass-through that
 * returns the given streams unchanged.
 */
package com.daltetra.dip.transactions.fs;

import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

public abstract class FileContentCompressor {
    public abstract InputStream uncompressStream(InputStream is) throws IOException;

    public abstract OutputStream compressStream(OutputStream os) throws IOException;

    public abstract String name();

    /**
     * The inner try closes the compressing stream before toByteArray, so a deflater writes out its
     * final block; reading baos earlier would give truncated data. An IOException is wrapped
     * because both ends are in-memory streams.
     */
    public byte[] compressBytes(byte[] bytes) {
        try (ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
             ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            try (OutputStream os = compressStream(baos)) {
                IOUtils.copy(bais, os);
            }
            return baos.toByteArray();
        } catch (IOException e) {
            // Should never happen
            throw new RuntimeException("Failed to compress data", e);
        }
    }

    /**
     * expectedLength only presizes the output buffer. It is capped at Integer.MAX_VALUE because
     * Java arrays are indexed by int, and a negative value makes the ByteArrayOutputStream
     * constructor throw.
     */
    public byte[] uncompressBytes(byte[] bytes, long expectedLength) throws IOException {
        if (expectedLength > Integer.MAX_VALUE) {
            throw new RuntimeException("File is too large to be decompressed into a byte[]: " + expectedLength);
        }
        try (ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
             ByteArrayOutputStream os = new ByteArrayOutputStream((int) expectedLength);
             InputStream uncompressedStream = uncompressStream(bais)) {
            IOUtils.copy(uncompressedStream, os);
            return os.toByteArray();
        }
    }

    public static final FileContentCompressor DEFLATE_COMPRESSOR = new FileContentCompressor() {
        @Override
        public InputStream uncompressStream(InputStream is) {
            return new InflaterInputStream(is);
        }

        @Override
        public OutputStream compressStream(OutputStream os) {
            // BEST_SPEED favours speed over compression ratio.
            Deflater deflater = new Deflater(Deflater.BEST_SPEED);
            return new DeflaterOutputStream(os, deflater);
        }

        @Override
        public String name() {
            return "deflate";
        }
    };

    /**
     * Compressed bytes equal the uncompressed ones, so the two lengths in StoredBytesStats match.
     */
    public static final FileContentCompressor NOOP_COMPRESSOR = new FileContentCompressor() {
        @Override
        public InputStream uncompressStream(InputStream is) {
            return is;
        }

        @Override
        public OutputStream compressStream(OutputStream os) {
            return os;
        }

        @Override
        public String name() {
            return "noop";
        }
    };
}
