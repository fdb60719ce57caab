/*
 * Wraps the input and output streams a transaction hands out so that every read or write first
 * checks the transaction is still alive, and keeps a map of the still-open wrappers with the file
 * each one reads or writes. A wrapper removes itself from the map when closed, and closing the
 * tracker force-closes whatever remains, logging a warning for each.
 */
package com.daltetra.dip.transactions.impl;

import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.ifaces.RelFileInputStream;
import com.daltetra.dip.transactions.fs.ifaces.RelFileOutputStream;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class StreamTracker implements AutoCloseable {

    /**
     * Keyed by the wrapper returned to the caller, not the inner stream, since that wrapper is
     * what removes itself on close.
     */
    private final Map<AutoCloseable, RelFile> streams = new HashMap<AutoCloseable, RelFile>();
    private final Transaction transaction;

    public StreamTracker(Transaction transaction) {
        this.transaction = transaction;
    }

    public synchronized RelFileInputStream track(RelFileInputStream stream) {
        RelFileInputStream proxiedStream = new RelFileInputStream(stream) {
            protected void beforeRead(int n) {
                checkAlive();
            }
            @Override
            public void close() throws IOException {
                // Locks the tracker, not the stream, because the tracker's monitor is what guards
                // the map in track and close.
                synchronized (StreamTracker.this) {
                    streams.remove(this);
                }
                super.close();
            }
        };
        streams.put(proxiedStream, stream.file);
        return proxiedStream;
    }

    private void checkAlive() {
        if (!transaction.isAlive()) {
            throw new RuntimeException("The transaction has been closed");
        }
    }

    public synchronized RelFileOutputStream track(RelFileOutputStream stream) {
        RelFileOutputStream proxiedStream = new RelFileOutputStream(stream) {
            protected void beforeWrite(int n) {
                checkAlive();
            }
            @Override
            public void close() throws IOException {
                synchronized (StreamTracker.this) {
                    streams.remove(this);
                }
                super.close();
            }
        };
        streams.put(proxiedStream, stream.file);
        return proxiedStream;
    }

    @Override
    public void close() {
        // The map is copied and cleared under the lock, then the streams are closed outside it, so
        // stream I/O never runs while the monitor is held and each wrapper's own remove finds
        // nothing left to remove.
        Map<AutoCloseable, RelFile> copy = null;
        synchronized(this) {
            copy = new HashMap<AutoCloseable, RelFile>(streams);
            streams.clear();
        }
        for (Map.Entry<AutoCloseable, RelFile> entry : copy.entrySet()) {
            // Each failure is caught and logged per stream, so one stream that fails to close does
            // not stop the rest from being closed.
            try {
                logger.warn("Unclosed stream in transaction: " + entry.getValue());
                entry.getKey().close();
            } catch(Exception e) {
                logger.error("Error while closing stream", e);
            }
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dip.transactions");
}
