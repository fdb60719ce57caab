/*
 * Forwards every read-only file system operation to a delegate chosen by the subclass. Each call
 * is routed through one overridable hook, so a subclass can add behaviour around all accesses in a
 * single place. Each method builds a lambda that fetches the delegate and invokes the same method
 * with the same arguments. The void hook adapts to the value-returning one, and streams get a
 * second hook because reads on them happen after the call returns.
 */
package com.daltetra.dip.transactions.fs;

import com.daltetra.dip.transactions.fs.ifaces.ReadOnlyFS;
import com.daltetra.dip.transactions.fs.ifaces.RelFileAttribute;
import com.daltetra.dip.transactions.fs.ifaces.RelFileInputStream;
import com.daltetra.dip.transactions.fs.utils.RelFileFilter;

import java.io.IOException;
import java.util.List;

public abstract class ProxiedReadOnlyFS implements ReadOnlyFS {

    /**
     * Lets a delegated call that throws IOException be passed around as a value; the void variant
     * below exists because a lambda whose body is a void call cannot produce a value.
     */
    public interface WrappedMethodCall<T> {
        T call() throws IOException;
    }

    public interface WrappedMethodCallVoid {
        void call() throws IOException;
    }

    /**
     * Called inside each lambda rather than once up front, so the delegate is looked up anew on
     * every access and the lookup itself runs inside wrapFSAccess.
     */
    protected abstract ReadOnlyFS getDelegateFS();

    // Every delegated call goes through here, so subclasses can wrap all accesses
    protected <T> T wrapFSAccess(WrappedMethodCall<T> method) throws IOException {
        // By default just runs the call; its result and any IOException reach the caller
        // unchanged.
        return method.call();
    }

    protected void wrapFSAccess(WrappedMethodCallVoid method) throws IOException {
        // Adapts a void call to the generic hook by returning null, so a subclass that overrides
        // only the generic method also covers void operations.
        wrapFSAccess(() -> { method.call(); return null; });
    }

    /**
     * Reads on the returned stream happen after wrapFSAccess has returned, so this hook is the
     * only place a subclass can reach them; the default returns the stream as is.
     */
    protected RelFileInputStream wrapFSInputStream(RelFileInputStream stream) throws IOException {
        return stream;
    }

    @Override
    public List<RelFile> listFilesUnordered(RelFile directory) throws IOException {
        // String and RelFile overloads throughout are forwarded separately, with no conversion
        // here, so how the two forms relate is left to the delegate.
        return wrapFSAccess(() -> getDelegateFS().listFilesUnordered(directory));
    }

    @Override
    public FileContent readContentUnsafe(RelFile file) throws IOException {
        // The unsafe read variants pass through with no extra checks added at this level.
        return wrapFSAccess(() -> getDelegateFS().readContentUnsafe(file));
    }

    @Override
    public boolean isFile(RelFile file) throws IOException {
        return wrapFSAccess(() -> getDelegateFS().isFile(file));
    }

    @Override
    public boolean isDirectory(RelFile file) throws IOException {
        return wrapFSAccess(() -> getDelegateFS().isDirectory(file));
    }

    @Override
    public long getLastModified(RelFile file) throws IOException {
        // Primitive results such as this long are boxed by the generic hook and unboxed on return,
        // so a hook returning null here would throw NullPointerException.
        return wrapFSAccess(() -> getDelegateFS().getLastModified(file));
    }

    @Override
    public long getLength(RelFile file) throws IOException {
        return wrapFSAccess(() -> getDelegateFS().getLength(file));
    }

    @Override
    public List<RelFile> listFiles(String path) throws IOException {
        return wrapFSAccess(() -> getDelegateFS().listFiles(path));
    }

    @Override
    public <T> T readObject(RelFile file, Class<T> clazz) throws IOException {
        return wrapFSAccess(() -> getDelegateFS().readObject(file, clazz));
    }

    @Override
    public <T> T readObject(String path, Class<T> clazz) throws IOException {
        return wrapFSAccess(() -> getDelegateFS().readObject(path, clazz));
    }

    @Override
    public String readStringUTF8(String path) throws IOException {
        return wrapFSAccess(() -> getDelegateFS().readStringUTF8(path));
    }

    @Override
    public boolean isFile(String path) throws IOException {
        return wrapFSAccess(() -> getDelegateFS().isFile(path));
    }

    @Override
    public boolean isDirectory(String path) throws IOException {
        return wrapFSAccess(() -> getDelegateFS().isDirectory(path));
    }

    @Override
    public <T> T readObjectUnsafe(String path, Class<T> clazz) throws IOException {
        return wrapFSAccess(() -> getDelegateFS().readObjectUnsafe(path, clazz));
    }

    @Override
    public String dumpTree() throws IOException {
        // The tree dump is a single wrapped access, however many files the delegate visits.
        return wrapFSAccess(() -> getDelegateFS().dumpTree());
    }

    @Override
    public List<RelFile> listRecursive(RelFile file) throws IOException {
        return wrapFSAccess(() -> getDelegateFS().listRecursive(file));
    }

    @Override
    public List<RelFile> listRecursive(RelFile file, RelFileFilter filter) throws IOException {
        // The filter is handed to the delegate as given; matching happens there, within the same
        // single wrapped access.
        return wrapFSAccess(() -> getDelegateFS().listRecursive(file, filter));
    }

    @Override
    public List<RelFile> listRecursive(String path, RelFileFilter filter) throws IOException {
        return wrapFSAccess(() -> getDelegateFS().listRecursive(path, filter));
    }

    @Override
    public List<RelFile> listRecursive(String path) throws IOException {
        return wrapFSAccess(() -> getDelegateFS().listRecursive(path));
    }

    @Override
    public boolean exists(RelFile file) throws IOException {
        return wrapFSAccess(() -> getDelegateFS().exists(file));
    }

    @Override
    public boolean exists(String path) throws IOException {
        return wrapFSAccess(() -> getDelegateFS().exists(path));
    }

    @Override
    public List<RelFile> listFiles(RelFile directory) throws IOException {
        return wrapFSAccess(() -> getDelegateFS().listFiles(directory));
    }

    @Override
    public List<RelFile> listFiles(RelFile directory, RelFileFilter filter) throws IOException {
        return wrapFSAccess(() -> getDelegateFS().listFiles(directory, filter));
    }

    @Override
    public List<RelFile> listFiles(String path, RelFileFilter filter) throws IOException {
        return wrapFSAccess(() -> getDelegateFS().listFiles(path, filter));
    }

    @Override
    public long getLastModified(String path) throws IOException {
        return wrapFSAccess(() -> getDelegateFS().getLastModified(path));
    }

    @Override
    public long getLength(String path) throws IOException {
        return wrapFSAccess(() -> getDelegateFS().getLength(path));
    }

    @Override
    public <T> T readObjectDefault(String path, Class<T> clazz) throws IOException {
        // Default-reading variants forward unchanged, so what a missing file yields is decided by
        // the delegate.
        return wrapFSAccess(() -> getDelegateFS().readObjectDefault(path, clazz));
    }

    @Override
    public <T> T readObjectDefault(RelFile file, Class<T> clazz) throws IOException {
        return wrapFSAccess(() -> getDelegateFS().readObjectDefault(file, clazz));
    }

    @Override
    public byte[] readBytes(RelFile file) throws IOException {
        return wrapFSAccess(() -> getDelegateFS().readBytes(file));
    }

    @Override
    public byte[] readBytes(String path) throws IOException {
        return wrapFSAccess(() -> getDelegateFS().readBytes(path));
    }

    @Override
    public <T> T readObjectUnsafe(RelFile file, Class<T> clazz) throws IOException {
        return wrapFSAccess(() -> getDelegateFS().readObjectUnsafe(file, clazz));
    }

    @Override
    public CompressedFileData readCompressedBytesUnsafe(RelFile file) throws IOException {
        return wrapFSAccess(() -> getDelegateFS().readCompressedBytesUnsafe(file));
    }

    @Override
    public String readStringUTF8(RelFile file) throws IOException {
        return wrapFSAccess(() -> getDelegateFS().readStringUTF8(file));
    }

    @Override
    public RelFileInputStream readStream(RelFile file) throws IOException {
        // The stream is opened and passed through wrapFSInputStream inside one wrapped access, so
        // the wrapper covers the opening while the input hook covers later reads.
        return wrapFSAccess(() -> wrapFSInputStream(getDelegateFS().readStream(file)));
    }

    @Override
    public RelFileInputStream readStream(String path) throws IOException {
        return wrapFSAccess(() -> wrapFSInputStream(getDelegateFS().readStream(path)));
    }

    @Override
    public <T> T readObjectDefaultUnsafe(String path, Class<T> clazz) throws IOException {
        return wrapFSAccess(() -> getDelegateFS().readObjectDefaultUnsafe(path, clazz));
    }

    @Override
    public <T> T readObjectDefaultUnsafe(RelFile file, Class<T> clazz) throws IOException {
        return wrapFSAccess(() -> getDelegateFS().readObjectDefaultUnsafe(file, clazz));
    }

    @Override
    public RelFileAttribute getAttributes(RelFile file) throws IOException {
        return wrapFSAccess(() -> getDelegateFS().getAttributes(file));
    }

    @Override
    public byte[] getHash(RelFile file) throws IOException {
        return wrapFSAccess(() -> getDelegateFS().getHash(file));
    }

    @Override
    public byte[] getHash(String path) throws IOException {
        return wrapFSAccess(() -> getDelegateFS().getHash(path));
    }
}
