/*
 * Holds an operating-system file lock on a file under a root directory so that cooperating
 * processes can exclude each other. acquireLockOfFail uses tryLock and throws when another holder
 * has the lock, while acquireLockWait blocks until it is granted; both return at once if this
 * instance already holds it. The channel, lock and file fields are set together during acquisition
 * and cleared together by releaseLock, which acquisition also calls to undo partial state on
 * failure.
 */
package com.daltetra.dip.transactions.fs.utils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

public class FSLock {

    private FileChannel lockChannel;
    private FileLock lock;
    private RandomAccessFile lockFile;
    private final File lockFilePath;

    public FSLock(File root, String lockFilename) {
        this.lockFilePath = new File(root, lockFilename);
    }

    public synchronized void acquireLockOfFail() throws IOException {
        if (lock != null) return;

        try {
            lockFile = new RandomAccessFile(lockFilePath, "rw");
            lockChannel = lockFile.getChannel();
            lock = lockChannel.tryLock();
            if (lock == null) {
                throw new IOException("Unable to acquire filesystem lock: " + lockFilePath);
            }
        } catch (IOException e) {
            releaseLock();
            throw e;
        }
    }

    /**
     * Being synchronized, a blocked call keeps this object's monitor, so releaseLock from another
     * thread waits until it returns.
     */
    public synchronized void acquireLockWait() throws IOException {
        if (lock != null) return;

        try {
            lockFile = new RandomAccessFile(lockFilePath, "rw");
            lockChannel = lockFile.getChannel();
            lock = lockChannel.lock();
            if (lock == null) {
                throw new IOException("Unable to acquire filesystem lock");
            }
        } catch (IOException e) {
            releaseLock();
            throw e;
        }
    }

    /**
     * Nested finally blocks null every field even if a release or close throws, so a later acquire
     * starts fresh; calling it with nothing held does nothing.
     */
    public synchronized void releaseLock() throws IOException {
        try {
            if (lock != null) {
                lock.release();
            }
        } finally {
            lock = null;
            try {
                if (lockChannel != null) {
                    lockChannel.close();
                }
            } finally {
                lockChannel = null;
                try {
                    if (lockFile != null) {
                        lockFile.close();
                    }
                } finally {
                    lockFile = null;
                }
            }
        }
    }
}
