/*
 * Adds write, copy, move and delete calls on top of the read-only base, building every stored
 * FileContent with the injected FileContentFactory and storing it through
 * writeContentUnsafeNoMkdir. Plain variants first create the parent directory with makeDirectory,
 * when the RelFile has a parent, and then call the matching NoMkdir variant, which expects the
 * parent to exist. Each String-path overload converts with RelFile.fromPath. Copying reads the
 * source FileContent and writes that same object to the target, and a move is a copy followed by a
 * delete.
 */
package com.daltetra.dip.transactions.fs;

import com.daltetra.dip.transactions.fs.ifaces.ReadWriteFS;
import com.daltetra.dip.transactions.fs.ifaces.RelFileOutputStream;
import com.daltetra.dip.utils.JSON;

import java.io.IOException;
import java.io.OutputStream;

public abstract class ReadWriteFSBase extends ReadOnlyFSBase implements ReadWriteFS {
    /**
     * Turns bytes, strings, objects, compressed data and output streams into FileContent for
     * storage.
     */
    protected final FileContentFactory fileContentFactory;

    public ReadWriteFSBase(FileContentFactory fileContentFactory) {
        this.fileContentFactory = fileContentFactory;
    }

    @Override
    public boolean makeDirectory(String relPath) throws IOException {
        return makeDirectory(RelFile.fromPath(relPath));
    }

    @Override
    public boolean deleteFile(String relPath) throws IOException {
        return deleteFile(RelFile.fromPath(relPath));
    }

    @Override
    public void writeCompressedBytesUnsafeNoMkdir(RelFile relFile, CompressedFileData compressedFileData) throws IOException {
        // Passes the data, uncompressed length and compressor of CompressedFileData to the factory
        // unchanged.
        writeContentUnsafeNoMkdir(relFile, fileContentFactory.fromCompressedBytes(compressedFileData.data, compressedFileData.uncompressedLength, compressedFileData.compressor));
    }

    @Override
    public boolean deleteDirectory(String relPath) throws IOException {
        return deleteDirectory(RelFile.fromPath(relPath));
    }

    @Override
    public void writeStringUTF8(String relPath, String str) throws IOException {
        writeStringUTF8(RelFile.fromPath(relPath), str);
    }

    @Override
    public void writeStringUTF8(RelFile relFile, String str) throws IOException {
        // The parent is created only when one exists, and the boolean result of makeDirectory is
        // ignored.
        if (relFile.getParent() != null) {
            makeDirectory(relFile.getParent());
        }
        writeStringUTF8NoMkdir(relFile, str);
    }

    @Override
    public void writeBytes(String relPath, byte[] bytes) throws IOException {
        writeBytes(RelFile.fromPath(relPath), bytes);
    }

    @Override
    public void writeBytes(RelFile relFile, byte[] bytes) throws IOException {
        if (relFile.getParent() != null) {
            makeDirectory(relFile.getParent());
        }
        writeContentUnsafeNoMkdir(relFile, fileContentFactory.fromUncompressedBytes(bytes));
    }

    @Override
    public void writeStringUTF8NoMkdir(RelFile relFile, String str) throws IOException {
        writeContentUnsafeNoMkdir(relFile, fileContentFactory.fromString(str));
    }

    @Override
    public void writeStringUTF8NoMkdir(String relPath, String content) throws IOException {
        writeStringUTF8NoMkdir(RelFile.fromPath(relPath), content);
    }

    @Override
    public <T> void writeObjectUnsafeNoMkdir(RelFile relFile, T object) throws IOException {
        writeContentUnsafeNoMkdir(relFile, fileContentFactory.fromObject(object));
    }

    @Override
    public <T> void writeObjectUnsafeNoMkdir(String relPath, T object) throws IOException {
        writeObjectUnsafeNoMkdir(RelFile.fromPath(relPath), object);
    }

    /**
     * Writes pretty JSON through writeStreamNoMkdir, unlike writeObjectUnsafeNoMkdir, which uses
     * fileContentFactory.fromObject. The try-with-resources close ends the stream built by
     * writeStreamNoMkdir.
     */
    @Override
    public <T> void writeObjectNoMkdir(RelFile relFile, T object) throws IOException {
        try (final OutputStream os = writeStreamNoMkdir(relFile)) {
            JSON.prettyToStreamAsFile(object, os);
        }
    }

    @Override
    public <T> void writeObjectNoMkdir(String relPath, T object) throws IOException {
        writeObjectNoMkdir(RelFile.fromPath(relPath), object);
    }

    @Override
    public <T> void writeObject(RelFile relFile, T object) throws IOException {
        if (relFile.getParent() != null) {
            makeDirectory(relFile.getParent());
        }
        writeObjectNoMkdir(relFile, object);
    }

    @Override
    public <T> void writeObject(String relPath, T object) throws IOException {
        writeObject(RelFile.fromPath(relPath), object);
    }

    /**
     * Checks run in order: the source must be a file, the target must not be root, and then the
     * target's parent is created. The parent is created even when source and target are equal, in
     * which case nothing else is written.
     */
    @Override
    public void copyFile(RelFile src, RelFile dst) throws IOException {
        if (!isFile(src)) {
            throw new IOException(src + " is not a file");
        }
        if (dst.isRoot()) { // Avoid writing to root
            throw new IOException("/ is not a valid destination filename");
        }
        if (dst.getParent() != null) {
            makeDirectory(dst.getParent());
        }
        if (!src.equals(dst)) {
            FileContent dataBlock = readContentUnsafe(src);
            writeContentUnsafeNoMkdir(dst, dataBlock);
        }
    }

    /**
     * Anything isFile rejects takes the directory branch. Each child path is rebuilt by leaf name
     * under the copy. Example: for directory d holding d/x, this makes the copy directory and then
     * calls copyRelFile(d/x, copy/x).
     */
    @Override
    public void copyRelFile(RelFile orig, RelFile copy) throws IOException {
        if (isFile(orig)) {
            copyFile(orig, copy);
        } else { // directory
            makeDirectory(copy);
            for (RelFile o : listFiles(orig)) {
                RelFile c = new RelFile(copy, o.getLeafName());
                copyRelFile(o, c);
            }
        }
    }

    @Override
    public void moveFile(String srcPath, String dstPath) throws IOException {
        moveFile(RelFile.fromPath(srcPath), RelFile.fromPath(dstPath));
    }

    /**
     * Equal paths return before any check on the source. Because copyFile demands a file, only
     * files can be moved. If deleteFile fails after the copy, both copies remain.
     */
    @Override
    public void moveFile(RelFile src, RelFile dst) throws IOException {
        if (src == null)
            throw new IOException("src is null");

        if (dst == null)
            throw new IOException("dst is null");

        if (src.equals(dst))
            return;

        // Rejects a target inside the source before anything is copied.
        if (dst.isStrictChildOf(src)) {
            throw new IOException("Cannot move '" + src + "' to '" + dst + "' because cannot copy directory in subdirectory");
        }

        copyFile(src, dst);
        deleteFile(src);
    }

    @Override
    public RelFileOutputStream writeStream(String relativePath) throws IOException {
        return writeStream(RelFile.fromPath(relativePath));
    }

    @Override
    public RelFileOutputStream writeStream(RelFile relFile) throws IOException {
        if (relFile.getParent() != null) {
            makeDirectory(relFile.getParent());
        }
        return writeStreamNoMkdir(relFile);
    }

    @Override
    public RelFileOutputStream writeStreamNoMkdir(RelFile relFile) throws IOException {
        // Refuses a target that is itself a directory, and a target whose parent is not an
        // existing directory.
        if (isDirectory(relFile)) {
            throw new IOException("Cannot write file " + relFile);
        }
        if (relFile.getParent() != null && !isDirectory(relFile.getParent())) {
            throw new IOException("Cannot write file " + relFile);
        }
        // The stream's content reaches storage only through this callback, which calls
        // writeContentUnsafeNoMkdir for the same RelFile.
        return new RelFileOutputStream(relFile, fileContentFactory.fromOutputStream((c) -> writeContentUnsafeNoMkdir(relFile, c)));
    }

    @Override
    public ZipWriteFS writeZip(RelFile relFile) throws IOException {
        // Goes through writeStream, so the zip file's parent directory is created first.
        return new ZipWriteFS(writeStream(relFile));
    }

}
