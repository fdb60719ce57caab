/*
 * Presents one directory of another filesystem as a filesystem of its own, with that directory as
 * its root. Each call maps its argument into the base with toBase and forwards it, and any path
 * that comes back is mapped out again with fromBase, so callers never see the base prefix. The
 * root of this view is the base directory itself, so it cannot be read, written or deleted here,
 * and its attributes are built locally. Reads work on any ReadOnlyFS, while each write casts the
 * base to ReadWriteFS, so a base that is not one fails those calls with ClassCastException.
 */
package com.daltetra.dip.transactions.fs;

import com.daltetra.dip.transactions.fs.ifaces.ReadOnlyFS;
import com.daltetra.dip.transactions.fs.ifaces.ReadWriteFS;
import com.daltetra.dip.transactions.fs.ifaces.RelFileAttribute;
import com.daltetra.dip.transactions.fs.ifaces.RelFileOutputStream;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

public class SubReadWriteFS extends ReadWriteFSBase{
    private final ReadOnlyFS base;
    private final RelFile pathInBase;

    /**
     * The directory is checked only here, at construction.
     */
    public SubReadWriteFS(ReadOnlyFS base, RelFile pathInBase) throws IOException {
        super(FileContentFactory.DEFAULT);
        if (!base.isDirectory(pathInBase)){
            throw new IOException("Not a directory: "+pathInBase);
        } else {
            this.base = base;
            this.pathInBase = pathInBase;
        }
    }

    private RelFile toBase(RelFile file){
        // Adds the base directory as a prefix: with pathInBase /data/x, /a/b becomes /data/x/a/b
        // and the root becomes /data/x itself.
        return pathInBase.append(file.getElements());
    }

    private RelFile fromBase(RelFile file){
        // Reverses toBase: /data/x/a/b becomes /a/b and /data/x becomes the root. A path outside
        // the base directory throws RuntimeException.
        if (file.isChildOf(pathInBase)){
            return file.skipHead(pathInBase.length());
        } else {
            throw new RuntimeException("Invalid path "+file);
        }
    }

    @Override
    public List<RelFile> listFilesUnordered(RelFile directory) throws IOException {
        // Each listed path is converted back, so the entries are relative to this view's root.
        return base.listFilesUnordered(toBase(directory)).stream().map(this::fromBase).collect(Collectors.toList());
    }

    @Override
    public FileContent readContentUnsafe(RelFile file) throws IOException {
        // The root is the base directory, so it has no content to read.
        if (file.isRoot()){
            throw new IOException("Not a file: "+file);
        } else {
            return base.readContentUnsafe(toBase(file));
        }
    }

    @Override
    public RelFileAttribute getAttributes(RelFile file) throws IOException {
        if (file.isRoot()){
            // The root is reported as a directory without asking the base, and -1 is passed for
            // both numeric arguments.
            return new ConcreteRelFileAttribute(file, RelFileAttribute.FileType.DIRECTORY, -1, -1);
        } else {
            // When the base returns null, null is passed through unchanged.
            RelFileAttribute attrs = base.getAttributes(toBase(file));
            if (attrs == null){
                return null;
            } else {
                // Converted once, so a path outside the base directory fails here rather than on a
                // later getFile call. The other three values are read from the base attributes on
                // every call.
                RelFile fileFromAttrs = fromBase(attrs.getFile());
                return new RelFileAttribute() {

                    @Override
                    public RelFile getFile() {
                        return fileFromAttrs;
                    }

                    @Override
                    public FileType getFileType() {
                        return attrs.getFileType();
                    }

                    @Override
                    public long getLastModified() {
                        return attrs.getLastModified();
                    }

                    @Override
                    public long getLength() {
                        return attrs.getLength();
                    }
                };
            }
        }
    }

    @Override
    public boolean deleteFile(RelFile file) throws IOException {
        if (file.isRoot()){
            // Deleting the root would remove the base directory behind this view, so the call
            // returns false instead.
            return false;
        } else {
            return ((ReadWriteFS)base).deleteFile(toBase(file));
        }
    }

    @Override
    public boolean deleteDirectory(RelFile directory) throws IOException {
        if (directory.isRoot()){
            return false;
        } else {
            return ((ReadWriteFS)base).deleteDirectory(toBase(directory));
        }
    }

    @Override
    public boolean makeDirectory(RelFile directory) throws IOException {
        if (directory.isRoot()){
            // The constructor already confirmed that the root is a directory, so nothing is
            // forwarded.
            return true;
        } else {
            return ((ReadWriteFS)base).makeDirectory(toBase(directory));
        }
    }

    @Override
    public void writeContentUnsafeNoMkdir(RelFile file, FileContent content) throws IOException {
        if (file.isRoot()){
            throw new IOException("Not a file: "+file);
        } else {
            ((ReadWriteFS)base).writeContentUnsafeNoMkdir(toBase(file), content);
        }
    }

    @Override
    public RelFileOutputStream writeStreamNoMkdir(RelFile file) throws IOException {
        if (file.isRoot()){
            throw new IOException("Not a file: "+file);
        } else {
            // The base stream is wrapped in a new RelFileOutputStream that carries the path
            // relative to this view.
            RelFileOutputStream os = ((ReadWriteFS)base).writeStreamNoMkdir(toBase(file));
            RelFile fileFromOs = fromBase(os.file);
            return new RelFileOutputStream(fileFromOs, os);
        }
    }

    @Override
    public void writeBytes(RelFile file, byte[] bytes) throws IOException {
        if (file.isRoot()){
            throw new IOException("Not a file: "+file);
        } else {
            ((ReadWriteFS)base).writeBytes(toBase(file), bytes);
        }
    }

    @Override
    public void	writeStringUTF8NoMkdir(RelFile file, String content) throws IOException {
        if (file.isRoot()){
            throw new IOException("Not a file: "+file);
        } else {
            ((ReadWriteFS)base).writeStringUTF8NoMkdir(toBase(file), content);
        }
    }

    @Override
    public <T> void writeObjectUnsafeNoMkdir(RelFile file, T obj) throws IOException {
        if (file.isRoot()){
            throw new IOException("Not a file: "+file);
        } else {
            ((ReadWriteFS)base).writeObjectUnsafeNoMkdir(toBase(file), obj);
        }
    }

    @Override
    public void	writeCompressedBytesUnsafeNoMkdir(RelFile file, ReadOnlyFS.CompressedFileData compressedFileData) throws IOException {
        if (file.isRoot()){
            throw new IOException("Not a file: "+file);
        } else {
            ((ReadWriteFS)base).writeCompressedBytesUnsafeNoMkdir(toBase(file), compressedFileData);
        }
    }
}
