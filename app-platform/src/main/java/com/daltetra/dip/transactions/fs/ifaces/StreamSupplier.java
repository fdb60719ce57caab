package com.daltetra.dip.transactions.fs.ifaces;

import java.io.IOException;
import java.io.InputStream;

/**
 * Interface representing a reopenable input stream
 */
public interface StreamSupplier {
    /**
     * Return an opened inputstream
     * @return a non-null opened inputstream
     * @throws IOException if there is an exception while opening the stream
     */
    InputStream openStream() throws IOException;
}
