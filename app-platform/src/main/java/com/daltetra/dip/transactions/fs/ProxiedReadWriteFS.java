/*
 * Extends the read-only proxy with write, delete, copy, move and directory operations. Each is
 * forwarded to a read-write delegate through the same wrapFSAccess hook, so one subclass override
 * covers reads and writes alike. Output streams get their own hook for writes made after the
 * opening call returns. Methods that return a value use the generic hook, while void writes reach
 * it through the inherited void adapter.
 */
package com.daltetra.dip.transactions.fs;

import com.daltetra.dip.transactions.fs.ifaces.ReadWriteFS;
import com.daltetra.dip.transactions.fs.ifaces.RelFileOutputStream;

import java.io.IOException;

public abstract class ProxiedReadWriteFS extends ProxiedReadOnlyFS implements ReadWriteFS {
    /**
     * Narrowing the return type lets the write methods call delegate write operations without a
     * cast, and the inherited read methods use this same delegate.
     */
    @Override
    protected abstract ReadWriteFS getDelegateFS();

    /**
     * Bytes written through the returned stream arrive after wrapFSAccess has finished, so this is
     * the hook for them; by default the stream is returned as is.
     */
    protected RelFileOutputStream wrapFSOutputStream(RelFileOutputStream stream) throws IOException {
        return stream;
    }

    @Override
    public boolean deleteFile(RelFile file) throws IOException {
        // The delegate's boolean result is returned unchanged, and this layer adds no check of its
        // own.
        return wrapFSAccess(() -> getDelegateFS().deleteFile(file));
    }

    @Override
    public boolean deleteDirectory(RelFile directory) throws IOException {
        return wrapFSAccess(() -> getDelegateFS().deleteDirectory(directory));
    }

    @Override
    public boolean makeDirectory(RelFile directory) throws IOException {
        return wrapFSAccess(() -> getDelegateFS().makeDirectory(directory));
    }

    @Override
    public void writeContentUnsafeNoMkdir(RelFile file, FileContent content) throws IOException {
         // A lambda whose body is a void call matches only WrappedMethodCallVoid, so this goes
         // through the adapter that returns null into the generic hook.
         wrapFSAccess(() -> getDelegateFS().writeContentUnsafeNoMkdir(file, content));
    }

    @Override
    public <T> void writeObjectNoMkdir(String path, T obj) throws IOException {
        // NoMkdir and plain variants are forwarded to their own delegate methods, so whether
        // parent directories get created is up to the delegate.
        wrapFSAccess(() -> getDelegateFS().writeObjectNoMkdir(path, obj));
    }

    @Override
    public boolean deleteFile(String path) throws IOException {
        return wrapFSAccess(() -> getDelegateFS().deleteFile(path));
    }

    @Override
    public RelFileOutputStream writeStream(String path) throws IOException {
        return wrapFSAccess(() -> wrapFSOutputStream(getDelegateFS().writeStream(path)));
    }

    @Override
    public boolean deleteDirectory(String path) throws IOException {
        return wrapFSAccess(() -> getDelegateFS().deleteDirectory(path));
    }

    @Override
    public boolean makeDirectory(String path) throws IOException {
        return wrapFSAccess(() -> getDelegateFS().makeDirectory(path));
    }

    @Override
    public void writeStringUTF8NoMkdir(String path, String content) throws IOException {
        wrapFSAccess(() -> getDelegateFS().writeStringUTF8NoMkdir(path, content));
    }

    @Override
    public <T> void writeObjectUnsafeNoMkdir(String path, T obj) throws IOException {
        wrapFSAccess(() -> getDelegateFS().writeObjectUnsafeNoMkdir(path, obj));
    }

    @Override
    public <T> void writeObjectNoMkdir(RelFile file, T obj) throws IOException {
        wrapFSAccess(() -> getDelegateFS().writeObjectNoMkdir(file, obj));
    }

    @Override
    public <T> void writeObject(RelFile file, T obj) throws IOException {
        wrapFSAccess(() -> getDelegateFS().writeObject(file, obj));
    }

    @Override
    public <T> void writeObject(String path, T obj) throws IOException {
        wrapFSAccess(() -> getDelegateFS().writeObject(path, obj));
    }

    @Override
    public void writeStringUTF8(String path, String content) throws IOException {
        wrapFSAccess(() -> getDelegateFS().writeStringUTF8(path, content));
    }

    @Override
    public void writeStringUTF8(RelFile file, String content) throws IOException {
        wrapFSAccess(() -> getDelegateFS().writeStringUTF8(file, content));
    }

    @Override
    public void copyFile(RelFile src, RelFile dst) throws IOException {
        // Source and destination are handled in one wrapped access, so a wrapper sees a copy or
        // move as a single operation.
        wrapFSAccess(() -> getDelegateFS().copyFile(src, dst));
    }

    @Override
    public void moveFile(RelFile src, RelFile dst) throws IOException {
        wrapFSAccess(() -> getDelegateFS().moveFile(src, dst));
    }

    @Override
    public void moveFile(String srcPath, String dstPath) throws IOException {
        wrapFSAccess(() -> getDelegateFS().moveFile(srcPath, dstPath));
    }

    @Override
    public void copyRelFile(RelFile src, RelFile dst) throws IOException {
        // copyRelFile is forwarded on its own rather than through copyFile, so a subclass
        // overriding one of them here leaves the other unchanged.
        wrapFSAccess(() -> getDelegateFS().copyRelFile(src, dst));
    }

    @Override
    public void writeBytes(RelFile file, byte[] bytes) throws IOException {
        wrapFSAccess(() -> getDelegateFS().writeBytes(file, bytes));
    }

    @Override
    public void writeBytes(String path, byte[] bytes) throws IOException {
        wrapFSAccess(() -> getDelegateFS().writeBytes(path, bytes));
    }

    @Override
    public void writeStringUTF8NoMkdir(RelFile file, String content) throws IOException {
        wrapFSAccess(() -> getDelegateFS().writeStringUTF8NoMkdir(file, content));
    }

    @Override
    public <T> void writeObjectUnsafeNoMkdir(RelFile file, T obj) throws IOException {
        wrapFSAccess(() -> getDelegateFS().writeObjectUnsafeNoMkdir(file, obj));
    }

    @Override
    public void writeCompressedBytesUnsafeNoMkdir(RelFile file, CompressedFileData compressedFileData)
            throws IOException {
        wrapFSAccess(() -> getDelegateFS().writeCompressedBytesUnsafeNoMkdir(file, compressedFileData));
    }

    @Override
    public RelFileOutputStream writeStreamNoMkdir(RelFile file) throws IOException {
        return wrapFSAccess(() -> wrapFSOutputStream(getDelegateFS().writeStreamNoMkdir(file)));
    }

    @Override
    public RelFileOutputStream writeStream(RelFile file) throws IOException {
        return wrapFSAccess(() -> wrapFSOutputStream(getDelegateFS().writeStream(file)));
    }

    @Override
    public ZipWriteFS writeZip(RelFile file) throws IOException {
        // The returned ZipWriteFS goes through no stream hook, so writes made through it after
        // return fall outside wrapFSAccess.
        return wrapFSAccess(() -> getDelegateFS().writeZip(file));
    }
}
